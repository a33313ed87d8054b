/*
 * Writes one JSON snapshot of the running JVM and its host into the support bundle zip, under the
 * node's path prefix. collect checks the system flag, opens a zip entry, builds a SystemInfo tree
 * and serialises it with the shared object mapper into that entry. Each nested object copies its
 * values from one management bean when it is constructed. Field names are emitted in snake case,
 * so jvmMemory becomes jvm_memory and upTimeMillis becomes up_time_millis.
 */
package org.jalrenor.mc.support.bundle.collector;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.IOException;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;
import org.jalrenor.support.rest.model.utils.JsonUtils;

/**
 * Bundle collector for general system information.
 */
@Slf4j
public class SystemInfoBundleCollector {
    /**
     * {0} is replaced by the node's zip path prefix, so a prefix of node1 yields
     * node1/system/system_info.json.
     */
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/system/system_info.json";

    /**
     * Collect system information and writes it to the archive.
     *
     * @param nodeIdentifier container identifying the node for which we're collecting the info
     * @param zipOutputStream where to write to
     * @param parameters including "-system" flag
     * @param mxBeansProvider providing OS, RT and memory beans
     */
    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleParameters parameters, MxBeansProvider mxBeansProvider) {
        // When the system flag is off, nothing is written and the provider's beans are never
        // queried.
        if (parameters.isSystem()) {
            try {
                log.info("Generating system info");
                // The entry is opened first so that the JSON bytes go into system_info.json rather
                // than into whichever entry was open before.
                zipOutputStream.putNextEntry(new ZipEntry(getZipEntryName(nodeIdentifier.toZipPathPrefix())));
                SystemInfo systemInfo = new SystemInfo(mxBeansProvider);
                // Serialisation goes through the getters that Lombok's @Value generates, so every
                // field of the tree appears in the output.
                zipOutputStream.write(JsonUtils.getDefaultObjectMapper().writeValueAsBytes(systemInfo));
            } catch (IOException e) {
                // An IOException from opening the entry, serialising or writing is only logged and
                // is not rethrown to the caller.
                log.warn("Cannot write system info: {}", e.getMessage(), e);
            }
        }
    }

    private String getZipEntryName(String pathPrefix) {
        return MessageFormat.format(ZIP_ENTRY_NAME_FORMAT, pathPrefix);
    }

    /**
     * Object for collecting system information in JSON format.
     */
    @Value
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    private static class SystemInfo {
        /**
         * OS-related information.
         */
        Os os;

        /**
         * JVM memory-related information.
         */
        JvmMemory jvmMemory;

        /**
         * JVM runtime information.
         */
        Runtime runtime;

        /**
         * Each bean is read once here, so the snapshot is fixed at construction and serialising it
         * later does not query the beans again.
         */
        public SystemInfo(MxBeansProvider mxBeansProvider) {
            this.os = new Os(mxBeansProvider.getOperatingSystemMXBean());
            this.jvmMemory = new JvmMemory(mxBeansProvider.getMemoryMXBean());
            this.runtime = new Runtime(mxBeansProvider.getRuntimeMXBean());
        }

        @Value
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class Os {
            String name;
            String version;
            String arch;
            int cpus;
            double loadAverage;

            /**
             * The JDK reports the one-minute system load average as a negative value when the
             * platform cannot provide it; cpus is the processor count available to the JVM.
             */
            public Os(OperatingSystemMXBean operatingSystemMXBean) {
                this.name = operatingSystemMXBean.getName();
                this.version = operatingSystemMXBean.getVersion();
                this.arch = operatingSystemMXBean.getArch();
                this.cpus = operatingSystemMXBean.getAvailableProcessors();
                this.loadAverage = operatingSystemMXBean.getSystemLoadAverage();
            }
        }

        @Value
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class Runtime {
            String name;
            NameVersionVendor spec;
            NameVersionVendor impl;
            List<String> inputArguments;
            String startTime;
            long upTimeMillis;

            /**
             * spec holds the Java specification identity and impl holds the running VM's identity;
             * inputArguments holds the JVM launch arguments, not the arguments passed to main.
             */
            public Runtime(RuntimeMXBean runtimeMXBean) {
                this.name = runtimeMXBean.getName();
                this.spec = NameVersionVendor.builder().name(runtimeMXBean.getSpecName()).vendor(runtimeMXBean.getSpecVendor()).version(runtimeMXBean.getSpecVersion()).build();
                this.impl = NameVersionVendor.builder().name(runtimeMXBean.getVmName()).vendor(runtimeMXBean.getVmVendor()).version(runtimeMXBean.getVmVersion()).build();
                this.inputArguments = runtimeMXBean.getInputArguments();
                // The epoch-millisecond start time is rendered in UTC as an ISO-8601 string ending
                // in Z, while the uptime stays a raw millisecond count.
                this.startTime = Instant.ofEpochMilli(runtimeMXBean.getStartTime()).atZone(ZoneId.of("Z")).toString();
                this.upTimeMillis = runtimeMXBean.getUptime();
            }
        }

        @Builder
        @Value
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class NameVersionVendor {
            String name;
            String vendor;
            String version;
        }

        @Value
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class JvmMemory {
            JvmMemoryUsage heap;
            JvmMemoryUsage nonHeap;

            public JvmMemory(MemoryMXBean memoryMXBean) {
                this.heap = new JvmMemoryUsage(memoryMXBean.getHeapMemoryUsage());
                this.nonHeap = new JvmMemoryUsage(memoryMXBean.getNonHeapMemoryUsage());
            }
        }

        @Value
        @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
        public static class JvmMemoryUsage {
            long init;
            long used;
            long committed;
            long max;

            /**
             * All values are byte counts; the JDK reports init and max as -1 when they are
             * undefined.
             */
            public JvmMemoryUsage(MemoryUsage memoryUsage) {
                this.init = memoryUsage.getInit();
                this.used = memoryUsage.getUsed();
                this.committed = memoryUsage.getCommitted();
                this.max = memoryUsage.getMax();
            }
        }
    }
}
