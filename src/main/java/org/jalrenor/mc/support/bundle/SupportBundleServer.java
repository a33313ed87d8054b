/*
 * Starts the support-bundle module: reads the settings file (the first argument, or
 * support-bundle.properties in the working directory), creates the bundle service and serves
 * SupportResource on localhost until the process is stopped.
 */
package org.jalrenor.mc.support.bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jalrenor.mc.serversecurity.filter.BasicAuthenticationFilter;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.mc.support.bundle.api.pub.SupportResource;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;

@Slf4j
@UtilityClass
public class SupportBundleServer {
    /**
     * A relative name, resolved against the working directory.
     */
    private static final String DEFAULT_SETTINGS = "support-bundle.properties";

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        // The first argument wins when given; a missing file ends main with an IOException before
        // any server starts.
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : DEFAULT_SETTINGS))) {
            settings.load(reader);
        }
        // The server is already running when start returns.
        HttpServer server = start(settings);
        // The port is read back from the bound address, because a configured 0 is only resolved
        // once bound.
        log.info("Serving support bundles on http://localhost:{}/", server.getAddress().getPort());
    }

    /**
     * Serves SupportResource on the settings' port (0 takes a free one) and returns the started server.
     */
    public static HttpServer start(Properties settings) {
        // Every setting comes from getProperty, so a missing key gives null: Path.of then throws,
        // while Boolean.parseBoolean(null) is false, so a missing saas means not SaaS.
        DefaultSupportBundleService supportBundleService = DefaultSupportBundleService.builder()
                .serviceId(ServiceId.of(settings.getProperty("service.id")))
                .nodeId(new NodeId(settings.getProperty("node.id")))
                .serviceName(settings.getProperty("service.name"))
                .serviceVersion(settings.getProperty("service.version"))
                .logsDir(Path.of(settings.getProperty("logs.dir")))
                .confDir(Path.of(settings.getProperty("conf.dir")))
                .bundlesDir(Path.of(settings.getProperty("bundles.dir")))
                .saas(Boolean.parseBoolean(settings.getProperty("saas")))
                .build();
        // The filter runs on each request and fills the security context that the resource's
        // AuthorizationService checks.
        ResourceConfig application = new ResourceConfig()
                .register(new SupportResource(supportBundleService, new AuthorizationService()))
                .register(new BasicAuthenticationFilter(settings.getProperty("admin.user"), settings.getProperty("admin.password")));
        // Binds to localhost only, at the given port; Jersey creates and starts the JDK server
        // here.
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + settings.getProperty("port") + "/"), application);
    }
}
