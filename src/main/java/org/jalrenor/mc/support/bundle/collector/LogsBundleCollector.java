/*
 * Collects log files into the node's logs folder. Files are filtered by name, either with a
 * default glob pattern or a matcher given with the path item. They are also filtered by last
 * modified time, which must fall within the start and end dates in the logs settings.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZoneOffset;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.collector.pathmatcher.MatchersFactory;
import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
public class LogsBundleCollector extends CopyFilesBundleCollector {
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/logs/{1}";
    /**
     * Accepts console.log, or files starting with mc-, ending in .log or .log.gz at any depth.
     */
    private static final String FILE_LOG_PATTERN = "glob:**/{console,mc-*}.{log,log.gz}";

    public LogsBundleCollector() {
        super(ZIP_ENTRY_NAME_FORMAT);
    }

    @Override
    protected void configureItem(SupportBundleParameters parameters, PathItem pathItem) {
        // The default pattern applies only when the path item brings no matcher of its own.
        if (pathItem.getPathMatcher() == null) {
            pathItem.setPathMatcher(MatchersFactory.includeMatcher(FILE_LOG_PATTERN));
        }
    }

    @Override
    protected boolean isEnabled(SupportBundleParameters parameters) {
        // Null parameters or a missing logs section count as enabled.
        return Optional.ofNullable(parameters)
                .map(SupportBundleParameters::getLogs)
                .map(SupportBundleParameters.Logs::isInclude)
                .orElse(true);
    }

    @Override
    protected boolean matches(SupportBundleParameters parameters, PathItem pathItem, Path path) {
        // Null parameters or a missing logs section set no date range; a logs section needs both
        // dates.
        if (super.matches(parameters, pathItem, path)) {
            if (parameters == null || parameters.getLogs() == null) {
                return true;
            }
            long fileModifiedTime = getFileModifiedTimeAsEpoch(path);
            long minTime = getMinTimeAsEpoch(parameters.getLogs());
            long maxTime = getMaxTimeAsEpoch(parameters.getLogs());
            return isDateBetween(fileModifiedTime, minTime, maxTime);
        }
        return false;
    }

    private boolean isDateBetween(long fileModifiedTime, long minTime, long maxTime) {
        // Both bounds are inclusive.
        return (fileModifiedTime >= minTime && fileModifiedTime <= maxTime);
    }

    private long getMaxTimeAsEpoch(SupportBundleParameters.Logs logsSettings) {
        // Converts the end date to 23:59:59 UTC in epoch milliseconds. The range therefore runs
        // from start date 00:00:00.000 to end date 23:59:59.000.
        return logsSettings.getEndDate().atTime(23, 59, 59).toEpochSecond(ZoneOffset.UTC) * 1000L;
    }

    private long getMinTimeAsEpoch(SupportBundleParameters.Logs logsSettings) {
        return logsSettings.getStartDate().atTime(0, 0, 0).toEpochSecond(ZoneOffset.UTC) * 1000L;
    }

    private long getFileModifiedTimeAsEpoch(Path path) {
        try {
            FileTime lastModifiedTime = Files.getLastModifiedTime(path);
            log.debug("File's last modified time: {}", lastModifiedTime);
            return lastModifiedTime.toMillis();
        } catch (IOException e) {
            log.warn("Cannot get file's last modified time: {}", e.getMessage(), e);
            // An unreadable time becomes 0, the epoch, so the file passes only if the start date
            // is the epoch day.
            return 0L;
        }
    }
}
