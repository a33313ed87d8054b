/*
 * Builds path matchers from syntax-prefixed patterns such as "glob:...", using the default file
 * system.
 */
package org.jalrenor.mc.support.bundle.collector.pathmatcher;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MatchersFactory {

    public static PathMatcher includeMatcher(String includePattern) {
        return FileSystems.getDefault().getPathMatcher(includePattern);
    }
}
