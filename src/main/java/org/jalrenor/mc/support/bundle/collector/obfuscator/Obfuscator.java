/*
 * Contract for filters that return a rewritten stream, or the given one, depending on the path.
 */
package org.jalrenor.mc.support.bundle.collector.obfuscator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public interface Obfuscator {
    InputStream obfuscateIfMatch(Path filePath, InputStream inputStream) throws IOException;
}
