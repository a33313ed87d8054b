/*
 * Masks the values of chosen keys in text files picked by a path matcher, which defaults to paths
 * ending in .yaml. A matching file is read fully as UTF-8 lines, each line is rewritten on its
 * own, and the result comes back as a new stream. Any other file gets its original stream back
 * unread.
 */
package org.jalrenor.mc.support.bundle.collector.obfuscator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.mc.support.bundle.collector.pathmatcher.MatchersFactory;

@Slf4j
public class YamlObfuscator implements Obfuscator {
    static final String OBFUSCATED_VALUE = "#OBFUSCATED-";
    protected final PathMatcher pathMatcher;
    protected final Collection<String> keysToObfuscate;

    public YamlObfuscator(PathMatcher pathMatcher, Collection<String> keysToObfuscate) {
        this.pathMatcher = pathMatcher;
        this.keysToObfuscate = keysToObfuscate;
    }

    public YamlObfuscator(Collection<String> keysToObfuscate) {
        this(MatchersFactory.includeMatcher("glob:**.yaml"), keysToObfuscate);
    }

    @Override
    public InputStream obfuscateIfMatch(Path path, InputStream inputStream) throws IOException {
        if (matches(path)) {
            log.info("Obfuscating {}", path);
            List<String> originalLines = IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
            List<String> newLines = new ArrayList<>(originalLines.size());
            for (String line : originalLines) {
                newLines.add(obfuscateLine(line));
            }
            // Lines are rejoined with "\n" and no trailing newline, so CRLF endings become LF and
            // a final line break is lost.
            return IOUtils.toInputStream(String.join("\n", newLines), StandardCharsets.UTF_8);
        }
        log.debug("{} left intact", path);
        return inputStream;
    }


    private String obfuscateLine(String line) {
        for (String keyToObfuscate : keysToObfuscate) {
            // This is a plain substring test, so key "pass" also hits "db_pass:"; the first key in
            // iteration order wins.
            int indexOfObfuscation = line.indexOf(keyToObfuscate + ":");
            if (indexOfObfuscation < 0) {
                continue;
            }
            return line.substring(0, indexOfObfuscation) + OBFUSCATED_VALUE + keyToObfuscate;
        }
        return line;
    }

    protected boolean matches(Path path) {
        // A null matcher makes every path match.
        return pathMatcher == null || pathMatcher.matches(path);
    }
}
