/*
 * Writes one or more thread dumps of the running JVM into the support bundle zip, one text entry
 * per dump under the node's path prefix. collect reads the dump count and calls collectThreadDump
 * for indices 1 to count. Each call captures every thread, writes the result, and then sleeps for
 * the configured interval unless it is the last dump. A failure in one dump is logged, and the
 * loop goes on to the next.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Bundle collector for thread dumps.
 */
@Slf4j
public class ThreadDumpBundleCollector {
    /**
     * With prefix node1 and index 2 this yields node1/thread_dumps/dump-2.txt. MessageFormat
     * formats the index with locale grouping, so index 1000 can become dump-1,000.txt.
     */
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/thread_dumps/dump-{1}.txt";

    private static final byte[] EMPTY_FILE_CONTENT = new byte[0];

    /**
     * Collect thread dumps (as specified in the {@link SupportBundleParameters}) and writes them to the archive.
     *
     * @param nodeIdentifier container identifying the node for which we're collecting the info
     * @param zipOutputStream where to write to
     * @param parameters including the thread dump settings
     * @param mxBeansProvider providing thread bean
     */
    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleParameters parameters, MxBeansProvider mxBeansProvider) {
        // Null parameters, missing settings or a count of zero or below all result in nothing
        // being written.
        Optional<SupportBundleParameters.ThreadDump> threadDumpSettings = Optional.ofNullable(parameters).map(SupportBundleParameters::getThreadDump);

        if (threadDumpSettings.isPresent()) {
            SupportBundleParameters.ThreadDump threadDumpParameters = threadDumpSettings.get();
            int dumpsCount = threadDumpParameters.getCount();

            if (dumpsCount > 0) {
                log.info("Generating thread {} dumps", dumpsCount);

                // range excludes its end, so a count of 3 gives indices 1, 2 and 3.
                IntStream.range(1, dumpsCount + 1).forEach(dumpIndex -> collectThreadDump(nodeIdentifier, mxBeansProvider.getThreadBean(), zipOutputStream, threadDumpParameters, dumpIndex));
            }
        }
    }

    private void collectThreadDump(NodeIdentifier nodeIdentifier, ThreadMXBean threadMxBean, ZipOutputStream zipOutputStream, SupportBundleParameters.ThreadDump threadDumpSettings, int dumpIndex) {
        String fileName = getZipEntryName(nodeIdentifier.toZipPathPrefix(), dumpIndex);
        try {
            log.debug("Generating thread dump: {}/{}", dumpIndex, threadDumpSettings.getCount());
            zipOutputStream.putNextEntry(new ZipEntry(fileName));

            StringBuilder dump = new StringBuilder();
            // Both flags request locked monitors and ownable synchronizers, and the ThreadInfo
            // texts are joined directly.
            Arrays.asList(threadMxBean.dumpAllThreads(true, true)).forEach(threadInfo -> dump.append(threadInfo.toString()));

            byte[] content = getBytes(dump.toString());
            zipOutputStream.write(content);

            log.debug("Thread dump generated: {}", fileName);

            // With a count of 3 and an interval of 500 ms, the method sleeps after dumps 1 and 2,
            // so the run takes at least a second.
            if (threadDumpSettings.getCount() > 1 && dumpIndex < threadDumpSettings.getCount()) {
                // no need to wait before the last dump
                long interval = threadDumpSettings.getInterval();
                log.debug("Now waiting {} ms before next dump", interval);

                Thread.sleep(interval);
            }
        } catch (IOException e) {
            log.warn("Thread dump generation failed: {}", e.getMessage(), e);
        } catch (InterruptedException e) {
            log.warn("Thread dump generation interrupted: {}", e.getMessage(), e);
            // Because the interrupt flag is restored, each later dump is still written, but its
            // sleep throws at once, so the remaining dumps are taken back to back.
            Thread.currentThread().interrupt();
        }
    }

    private String getZipEntryName(String pathPrefix, int dumpIndex) {
        return MessageFormat.format(ZIP_ENTRY_NAME_FORMAT, pathPrefix, dumpIndex);
    }

    /**
     * The dump always comes from a StringBuilder, so only the empty check can match, and an empty
     * dump writes a zero-length entry.
     */
    private byte[] getBytes(String dump) {
        if (dump == null || dump.isEmpty()) {
            return EMPTY_FILE_CONTENT;
        }
        return dump.getBytes(StandardCharsets.UTF_8);
    }
}
