/*
 * Runs the whole module over real HTTP: a started SupportBundleServer on a free port, real log and
 * conf files in a temporary directory, and java.net.http requests. One server is built in
 * @BeforeAll and shared by the tests; the refusal test also starts a SaaS-flagged server on the
 * same directories and stops it itself. Responses are checked for status, headers and the unzipped
 * bundle entries. The last test calls StreamingOutputFactory directly, without a server.
 */
package org.jalrenor.mc.support.bundle.api.pub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jalrenor.mc.support.bundle.SupportBundleServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportResourceTest {
    /**
     * Matches admin.user and admin.password in start(boolean); put Base64-encodes it into a Basic
     * header.
     */
    private static final String ADMIN = "admin:pw";
    /**
     * Sent in the service-id header, not the server's own service.id; the entry prefix comes from
     * it.
     */
    private static final String SERVICE_ID = "jfrt@art1";
    /**
     * Expected prefix of every entry: "jfrt", SERVICE_ID, node.id and service.name from
     * start(boolean).
     */
    private static final String PREFIX = "jfrt/jfrt@art1/node-1/mc/";
    /**
     * The body id is empty while the URL names b1, yet the manifest must say b1. The logs range
     * starts and ends on the day of the test log, and one thread dump is asked for with no wait.
     */
    private static final String BODY = "{\"id\":\"\",\"name\":\"nightly\",\"parameters\":{\"system\":true,\"configuration\":true,"
            + "\"logs\":{\"include\":true,\"start_date\":\"2026-01-15\",\"end_date\":\"2026-01-15\"},"
            + "\"thread_dump\":{\"count\":1,\"interval\":0}}}";

    @TempDir
    static Path dir;
    private static HttpServer server;

    @BeforeAll
    static void start() throws IOException {
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/app.yaml"), "db:\n  password: s3cret\n");
        // Dated at noon UTC of the requested day, so the logs date filter keeps it.
        Path log = Files.writeString(Files.createDirectories(dir.resolve("logs")).resolve("console.log"), "started");
        Files.setLastModifiedTime(log, FileTime.from(Instant.parse("2026-01-15T12:00:00Z")));
        // Port 0 takes a free port; put reads the real one back from the server.
        server = start(false);
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    @Test
    void adminGetsBundleZipAndBundleFileIsDeleted() throws Exception {
        HttpResponse<byte[]> response = put(server, ADMIN, SERVICE_ID, BODY);

        assertEquals(200, response.statusCode());
        assertEquals("application/zip", response.headers().firstValue("Content-Type").orElseThrow());
        // The file name comes from the id in the URL.
        assertEquals("attachment; filename=\"b1.zip\"", response.headers().firstValue("Content-Disposition").orElseThrow());
        Map<String, String> zip = read(response.body());
        assertTrue(zip.get(PREFIX + "node_manifest.json").contains("\"id\":\"b1\""), zip.get(PREFIX + "node_manifest.json"));
        assertTrue(zip.containsKey(PREFIX + "system/system_info.json"), zip.keySet().toString());
        assertTrue(zip.containsKey(PREFIX + "thread_dumps/dump-1.txt"), zip.keySet().toString());
        assertEquals("started", zip.get(PREFIX + "logs/console.log"));
        // The password line is masked and the trailing newline dropped, while the log is copied
        // unchanged.
        assertEquals("db:\n  #OBFUSCATED-password", zip.get(PREFIX + "conf/app.yaml"));
        // The bundle file must be gone once the response body has been read.
        assertFalse(Files.exists(dir.resolve("bundles/b1.zip")));
    }

    @Test
    void refusedRequestsGetTheirStatus() throws Exception {
        HttpServer saasServer = start(true);
        try {
            // A SaaS-flagged server refuses even valid admin credentials.
            assertEquals(403, put(saasServer, ADMIN, SERVICE_ID, BODY).statusCode());
        } finally {
            saasServer.stop(0);
        }
        // A wrong password leaves the security context empty, so the admin check throws
        // ForbiddenException: 403, not 401.
        assertEquals(403, put(server, "admin:wrong", SERVICE_ID, BODY).statusCode());
        // Malformed JSON, logs included without dates, and a service id without '@' each give 400.
        assertEquals(400, put(server, ADMIN, SERVICE_ID, "{\"parameters\":").statusCode());
        assertEquals(400, put(server, ADMIN, SERVICE_ID, "{\"parameters\":{\"logs\":{\"include\":true}}}").statusCode());
        assertEquals(400, put(server, ADMIN, "jfrt-art1", BODY).statusCode());
    }

    @Test
    void streamingOutputCopiesAndClosesBothStreams() throws IOException {
        // Index 0 records the input's close and index 1 the output's; the overrides only record,
        // since byte-array streams hold no resources.
        boolean[] closed = new boolean[2];
        InputStream input = new ByteArrayInputStream("bundle".getBytes(UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[1] = true;
            }
        };

        // Must copy every byte and then close both streams.
        StreamingOutputFactory.getStreamingOutput(input).write(output);

        assertEquals("bundle", output.toString(UTF_8));
        assertTrue(closed[0] && closed[1]);
    }

    private static HttpServer start(boolean saas) {
        Properties settings = new Properties();
        // Map.of takes at most ten pairs and these are ten, so the password is set on its own
        // below.
        settings.putAll(Map.of("port", "0", "saas", String.valueOf(saas), "service.id", "jfmc@mc1", "node.id", "node-1",
                "service.name", "mc", "service.version", "1.0", "logs.dir", dir.resolve("logs").toString(),
                "conf.dir", dir.resolve("conf").toString(), "bundles.dir", dir.resolve("bundles").toString(), "admin.user", "admin"));
        settings.setProperty("admin.password", "pw");
        return SupportBundleServer.start(settings);
    }

    private static HttpResponse<byte[]> put(HttpServer target, String credentials, String serviceId, String body) throws Exception {
        // PUT on the bundle path with id b1, which names both the zip file and the manifest id.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + target.getAddress().getPort() + "/v1/system/support/bundle/b1"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)))
                .header("Content-Type", "application/json")
                .header("X-JFrog-Service-Id", serviceId)
                .PUT(HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static Map<String, String> read(byte[] zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // A ZipInputStream read ends at the current entry's end, so readAllBytes returns only
            // that entry's text.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), UTF_8));
            }
        }
        return entries;
    }
}
