package org.jalrenor.mc.support.bundle.collector;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

import lombok.Builder;
import lombok.Data;

import org.jalrenor.mc.support.bundle.collector.obfuscator.Obfuscator;

/**
 * Lombok generates getters, setters, equals/hashCode and a builder; fields left unset in the
 * builder stay null.
 */
@Data
@Builder
public class PathItem {
    private String name;
    private Path path;
    private PathMatcher pathMatcher;
    private Obfuscator obfuscator;
}
