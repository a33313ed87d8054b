/*
 * Tests each bundle collector against an in-memory zip: zip(...) hands a real ZipOutputStream to
 * the collectors and reads the result back as a sorted map of entry name to text, so tests can
 * compare exact entry lists. Every entry is expected under the prefix built from NODE.
 * parameters(flags) builds the request settings, and writeLog dates files so the logs date range
 * can be checked. Each test gets its own fresh temporary directory.
 */
package org.jalrenor.mc.support.bundle.collector;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.mc.support.bundle.collector.obfuscator.YamlObfuscator;
import org.jalrenor.mc.support.bundle.collector.pathmatcher.MatchersFactory;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorsTest {
    /**
     * Made of "jfrt", NODE's artifactory service id, its node id and its mcService.
     */
    private static final String PREFIX = "jfrt/jfrt@art1/node-1/mc/";
    /**
     * The artifactory id and the node's own service id differ, so tests can tell which lands
     * where: the prefix uses the former, the manifest's service_id the latter.
     */
    private static final NodeIdentifier NODE = NodeIdentifier.builder()
            .artifactoryServiceId(ServiceId.of("jfrt@art1"))
            .serviceId(ServiceId.of("jfmc@mc1"))
            .mcService("mc")
            .mcVersion("1.0")
            .nodeId(new NodeId("node-1"))
            .build();
    /**
     * Both ends of the logs date range in parameters(...), and the day writeLog dates files to.
     */
    private static final LocalDate DAY = LocalDate.parse("2026-01-15");

    /**
     * An instance field, so each test starts with an empty directory.
     */
    @TempDir
    Path dir;

    @Test
    void manifestDescribesNodeAndBundle() throws IOException {
        // Only id and name are set and parameters stay null; the manifest collector still writes.
        SupportBundleConfig config = new SupportBundleConfig();
        config.setId("b1");
        config.setName("nightly");

        Map<String, String> zip = zip(out -> new ManifestBundleCollector().collect(NODE, out, config));

        // The manifest collector writes exactly one entry.
        assertEquals(List.of(PREFIX + "node_manifest.json"), List.copyOf(zip.keySet()));
        String manifest = zip.get(PREFIX + "node_manifest.json");
        assertTrue(manifest.contains("\"service_type\":\"jfrt\""), manifest);
        assertTrue(manifest.contains("\"service_id\":\"jfmc@mc1\""), manifest);
        assertTrue(manifest.contains("\"node_id\":\"node-1\""), manifest);
        // Adjacent id and name follow the field order of NodeManifestBundleInfo.
        assertTrue(manifest.contains("\"id\":\"b1\",\"name\":\"nightly\""), manifest);
        // SUCCESS, the only BundleCreationStatus value.
        assertTrue(manifest.contains("\"status\":\"SUCCESS\""), manifest);
    }

    @Test
    void systemInfoIsSnakeCaseJson() throws IOException {
        Map<String, String> zip = zip(out -> new SystemInfoBundleCollector().collect(NODE, out, parameters(true), new DefaultMxBeansProvider()));

        String systemInfo = zip.get(PREFIX + "system/system_info.json");
        // Keys come out in snake_case, and heap is the first field of jvm_memory.
        assertTrue(systemInfo.contains("\"jvm_memory\":{\"heap\":"), systemInfo);
        assertTrue(systemInfo.contains("\"up_time_millis\":"), systemInfo);
    }

    @Test
    void systemPropertiesWriteEnvironmentAndNamedSetsWithPropertiesSuffixOnce() throws IOException {
        Properties extra = new Properties();
        extra.setProperty("answer", "42");

        // A name without the .properties suffix gets it added and one that has it keeps it, so
        // other.properties does not become other.properties.properties.
        Map<String, String> zip = zip(out -> new SystemPropertiesBundleCollector().collect(NODE, out, parameters(true),
                () -> Map.of("extra", extra, "other.properties", extra)));

        // Holds the JVM's system properties, so java.version is among them.
        assertTrue(zip.get(PREFIX + "system/environment.properties").contains("java.version="));
        assertTrue(zip.get(PREFIX + "system/extra.properties").contains("answer=42"));
        assertTrue(zip.containsKey(PREFIX + "system/other.properties"), zip.keySet().toString());
    }

    @Test
    void flagsOffWriteNothing() throws IOException {
        // Only system and configuration are off; no collector called here writes logs or thread
        // dumps.
        SupportBundleParameters off = parameters(false);
        Files.writeString(dir.resolve("app.yaml"), "a: b");

        Map<String, String> zip = zip(out -> {
            new SystemInfoBundleCollector().collect(NODE, out, off, new DefaultMxBeansProvider());
            new SystemPropertiesBundleCollector().collect(NODE, out, off);
            // The directory holds a file, so an empty result comes from the flag, not from a
            // missing file.
            new ConfigurationBundleCollector().collect(NODE, out, off, List.of(PathItem.builder().name("").path(dir).build()));
            new ConfigurationPropertiesBundleCollector().collect(NODE, out, off, () -> Map.of("db", new Properties()));
            // The mapper is null; with the flag off the collector must return before it would use
            // it.
            new ConfigurationObjectCollectionBundleCollector<String>().collect(NODE, out, off, "users.json", () -> List.of("a"), null);
        });

        // zip(...) drops its own end entry, so an empty map means no collector wrote anything.
        assertEquals(Map.of(), zip);
    }

    @Test
    void threadDumpsAreNumberedFromOne() throws IOException {
        SupportBundleParameters parameters = parameters(true);
        // interval stays 0, so there is no wait between the two dumps.
        parameters.getThreadDump().setCount(2);

        Map<String, String> zip = zip(out -> new ThreadDumpBundleCollector().collect(NODE, out, parameters, new DefaultMxBeansProvider()));

        // Numbered from 1, not 0.
        assertEquals(List.of(PREFIX + "thread_dumps/dump-1.txt", PREFIX + "thread_dumps/dump-2.txt"), List.copyOf(zip.keySet()));
        // The dump must name the test's own thread in quotes.
        assertTrue(zip.get(PREFIX + "thread_dumps/dump-2.txt").contains('"' + Thread.currentThread().getName() + '"'));
    }

    @Test
    void logsKeepDefaultPatternWithinDates() throws IOException {
        Path logs = Files.createDirectories(dir.resolve("logs/sub"));
        // console.log matches and is in range, mc-app.log is one day past the range end, and
        // notes.txt is in range but misses the default pattern.
        writeLog(logs.resolve("console.log"), DAY);
        writeLog(logs.resolve("mc-app.log"), DAY.plusDays(1));
        writeLog(logs.resolve("notes.txt"), DAY);

        Map<String, String> zip = zip(out -> new LogsBundleCollector().collect(NODE, out, parameters(true),
                List.of(PathItem.builder().name("app").path(dir.resolve("logs")).build())));

        // Only console.log is kept, under logs, the item name app, then its path relative to the
        // item root.
        assertEquals(List.of(PREFIX + "logs/app/sub/console.log"), List.copyOf(zip.keySet()));
    }

    @Test
    void logsUseTheItemsOwnMatcherAndTheIncludeFlag() throws IOException {
        writeLog(dir.resolve("console.log"), DAY);
        writeLog(dir.resolve("notes.txt"), DAY);
        SupportBundleParameters parameters = parameters(true);

        Map<String, String> custom = zip(out -> new LogsBundleCollector().collect(NODE, out, parameters,
                List.of(PathItem.builder().name("").path(dir).pathMatcher(MatchersFactory.includeMatcher("glob:**.txt")).build())));
        // The three runs share parameters, and each zip call runs at once, so each sees the state
        // set just before it.
        parameters.getLogs().setInclude(false);
        Map<String, String> excluded = zip(out -> new LogsBundleCollector().collect(NODE, out, parameters,
                List.of(PathItem.builder().name("").path(dir).build())));
        parameters.setLogs(null);
        Map<String, String> noLogsSection = zip(out -> new LogsBundleCollector().collect(NODE, out, parameters,
                List.of(PathItem.builder().name("").path(dir).build())));

        // An empty item name adds no path level.
        assertEquals(List.of(PREFIX + "logs/notes.txt"), List.copyOf(custom.keySet()));
        // include false writes nothing.
        assertEquals(Map.of(), excluded);
        // A null logs section still collects, with the default pattern, so notes.txt is left out.
        assertEquals(List.of(PREFIX + "logs/console.log"), List.copyOf(noLogsSection.keySet()));
    }

    @Test
    void configurationFilesMaskKeysInYamlOnly() throws IOException {
        Files.writeString(dir.resolve("app.yaml"), "db:\n  user: me\n  password: s3cret\n");
        Files.writeString(dir.resolve("notes.txt"), "password: s3cret\n");

        Map<String, String> zip = zip(out -> new ConfigurationBundleCollector().collect(NODE, out, parameters(true),
                List.of(PathItem.builder().name("").path(dir).obfuscator(new YamlObfuscator(List.of("password"))).build())));

        // Only the password line changes: it becomes a marker comment at the same indent, user
        // stays, and the trailing newline is dropped.
        assertEquals("db:\n  user: me\n  #OBFUSCATED-password", zip.get(PREFIX + "conf/app.yaml"));
        // The .txt file passes through unchanged, newline included, though it holds the same key.
        assertEquals("password: s3cret\n", zip.get(PREFIX + "conf/notes.txt"));
    }

    @Test
    void configurationPropertiesGoToConf() throws IOException {
        Properties db = new Properties();
        db.setProperty("url", "jdbc:test");

        Map<String, String> zip = zip(out -> new ConfigurationPropertiesBundleCollector().collect(NODE, out, parameters(true), () -> Map.of("db", db)));

        // Properties.store escapes ':' in values, so url=jdbc:test is written as url=jdbc\:test.
        assertTrue(zip.get(PREFIX + "conf/db.properties").contains("url=jdbc\\:test"));
    }

    @Test
    void configurationObjectsAreOneArraySkippingNulls() throws IOException {
        Map<String, String> zip = zip(out -> new ConfigurationObjectCollectionBundleCollector<String>().collect(NODE, out, parameters(true),
                "users.json", () -> Arrays.asList("ann", null, "bob", "secret"), user -> user.equals("secret") ? null : user.toUpperCase()));

        // The source null and the mapped null are both dropped; ann and bob are upper-cased into
        // one JSON array with no spaces.
        assertEquals("[\"ANN\",\"BOB\"]", zip.get(PREFIX + "conf/users.json"));
    }

    private static void writeLog(Path file, LocalDate modified) throws IOException {
        Files.writeString(file, "line");
        // Noon UTC keeps the file on the same calendar day in any zone within twelve hours of UTC.
        Files.setLastModifiedTime(file, FileTime.from(Instant.parse(modified + "T12:00:00Z")));
    }

    /**
     * flags sets only system and configuration; logs are always included from DAY to DAY, and the
     * thread dump keeps count 0 and interval 0.
     */
    private static SupportBundleParameters parameters(boolean flags) {
        SupportBundleParameters.Logs logs = new SupportBundleParameters.Logs();
        logs.setInclude(true);
        logs.setStartDate(DAY);
        logs.setEndDate(DAY);
        SupportBundleParameters parameters = new SupportBundleParameters();
        parameters.setSystem(flags);
        parameters.setConfiguration(flags);
        parameters.setLogs(logs);
        parameters.setThreadDump(new SupportBundleParameters.ThreadDump());
        return parameters;
    }

    /**
     * Runs the collectors on a real zip stream and reads the zip back as entry name to text. A last
     * "end" entry keeps a zip that the collectors leave empty valid; it is not returned.
     */
    private static Map<String, String> zip(Consumer<ZipOutputStream> collectors) throws IOException {
        // The whole zip stays in memory; nothing touches the disk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            collectors.accept(out);
            out.putNextEntry(new ZipEntry("end"));
        }
        // A TreeMap sorts names, so List.copyOf(keySet()) has a fixed order that tests can compare
        // with an exact list.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), UTF_8));
            }
        }
        entries.remove("end");
        return entries;
    }
}
