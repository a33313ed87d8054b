/*
 * Builds one node's support bundle as <bundles dir>/<bundle id>.zip through the collectors, then
 * hands back a stream on the finished file.
 */
package org.jalrenor.mc.support.bundle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipOutputStream;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.api.pub.SupportBundleService;
import org.jalrenor.mc.support.bundle.collector.ConfigurationBundleCollector;
import org.jalrenor.mc.support.bundle.collector.DefaultMxBeansProvider;
import org.jalrenor.mc.support.bundle.collector.LogsBundleCollector;
import org.jalrenor.mc.support.bundle.collector.ManifestBundleCollector;
import org.jalrenor.mc.support.bundle.collector.MxBeansProvider;
import org.jalrenor.mc.support.bundle.collector.PathItem;
import org.jalrenor.mc.support.bundle.collector.SystemInfoBundleCollector;
import org.jalrenor.mc.support.bundle.collector.SystemPropertiesBundleCollector;
import org.jalrenor.mc.support.bundle.collector.ThreadDumpBundleCollector;
import org.jalrenor.mc.support.bundle.collector.obfuscator.YamlObfuscator;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
@Builder
public class DefaultSupportBundleService implements SupportBundleService {
    /**
     * Keys handed to the YAML masker for configuration files; a "password:" line under conf comes
     * out masked.
     */
    private static final List<String> KEYS_TO_OBFUSCATE = List.of("password", "secret", "token");
    /**
     * One provider is shared by every instance and passed to both collectors that need MX beans.
     */
    private static final MxBeansProvider MX_BEANS_PROVIDER = new DefaultMxBeansProvider();

    private final ServiceId serviceId;
    private final NodeId nodeId;
    private final String serviceName;
    private final String serviceVersion;
    private final Path logsDir;
    private final Path confDir;
    /**
     * Each bundle is one zip here, named after its bundle id.
     */
    private final Path bundlesDir;
    /**
     * Only reported through isSaas; a SaaS-flagged server refuses bundle requests.
     */
    private final boolean saas;

    @Override
    public InputStream generateBundle(SupportBundleConfig supportBundleConfig, ServiceId artifactoryServiceId) throws IOException {
        // Joins the caller's artifactory service id with this node's own ids; the collectors use
        // it to build every entry's path prefix.
        NodeIdentifier nodeIdentifier = NodeIdentifier.builder()
                .artifactoryServiceId(artifactoryServiceId)
                .serviceId(serviceId)
                .mcService(serviceName)
                .mcVersion(serviceVersion)
                .nodeId(nodeId)
                .build();
        SupportBundleParameters parameters = supportBundleConfig.getParameters();
        // The id is used as given, so "b1" becomes <bundlesDir>/b1.zip.
        Path bundle = getBundlePath(supportBundleConfig.getId());
        // Runs before the file is opened, because newOutputStream fails when the parent directory
        // is missing; an existing directory is left as it is.
        Files.createDirectories(bundlesDir);
        log.info("Generating support bundle {}", bundle);
        // The zip must be closed, which writes its central directory, before the file is reopened
        // below; otherwise the reader would get an incomplete archive.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(bundle))) {
            // Only the manifest collector gets the whole config; the others read just the
            // parameters. Collectors run in this order, which is also the order of entries in the
            // zip.
            new ManifestBundleCollector().collect(nodeIdentifier, zipOutputStream, supportBundleConfig);
            new SystemInfoBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters, MX_BEANS_PROVIDER);
            new SystemPropertiesBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters);
            new ThreadDumpBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters, MX_BEANS_PROVIDER);
            // An empty item name puts files straight under logs, such as logs/console.log.
            new LogsBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                    List.of(PathItem.builder().name("").path(logsDir).build()));
            // Only this item gets a masker, so only configuration files are masked; log files are
            // copied unchanged.
            new ConfigurationBundleCollector().collect(nodeIdentifier, zipOutputStream, parameters,
                    List.of(PathItem.builder().name("").path(confDir).obfuscator(new YamlObfuscator(KEYS_TO_OBFUSCATE)).build()));
        }
        // The file stays on disk after this returns; the caller must close the stream and call
        // delete to remove it.
        return Files.newInputStream(bundle);
    }

    @Override
    public void delete(String bundleId) throws IOException {
        // An absent file is not an error, so deleting twice is harmless.
        Files.deleteIfExists(getBundlePath(bundleId));
    }

    @Override
    public boolean isSaas() {
        return saas;
    }

    private Path getBundlePath(String bundleId) {
        return bundlesDir.resolve(bundleId + ".zip");
    }
}
