/*
 * Base for collectors that copy files from disk into the support bundle zip. For each path item,
 * collect checks the root exists and lets a subclass adjust the item in configureItem. It then
 * walks the root's real path with a visitor that copies every regular file accepted by matches.
 * Subclasses supply isEnabled and the entry name pattern, and may override configureItem or
 * matches. Failures are logged per item or per file, and the walk moves on instead of aborting the
 * bundle.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.mc.support.bundle.collector.obfuscator.Obfuscator;
import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
public abstract class CopyFilesBundleCollector {
    /**
     * Used as the debug message for stack traces, so full traces only appear when debug logging is
     * on.
     */
    static final String EXCEPTION = "Exception: ";
    /**
     * A MessageFormat pattern where {0} is the node's zip prefix and {1} is the file's relative
     * path.
     */
    protected final String zipOutputPathFormat;

    protected CopyFilesBundleCollector(String zipOutputPathFormat) {
        this.zipOutputPathFormat = zipOutputPathFormat;
    }

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream,
                        SupportBundleParameters parameters, Collection<PathItem> pathItems) {
        // When disabled, nothing is written. An empty item list is only warned about.
        if (isEnabled(parameters)) {
            if (pathItems.isEmpty()) {
                log.warn("No paths were given.");
            }
            // Items are processed independently, so a failure in one does not stop the others.
            pathItems.forEach(pathItem -> includeFileItem(nodeIdentifier, zipOutputStream, parameters, pathItem));
        }
    }

    /**
     * Includes the files that matches with path item configurations (path, include/exclude expression, etc.) in the
     * zip stream
     *
     * @param nodeIdentifier  {@link NodeIdentifier} of the current service
     * @param zipOutputStream the zip stream that is being created
     * @param parameters      configuration of the support bundle
     * @param pathItem        configurations that are used to determine whether the matching files should be included
     *                        in the zip
     */
    protected void includeFileItem(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream,
                                   SupportBundleParameters parameters, PathItem pathItem) {
        if (exists(pathItem)) {
            // Runs before the walk so a subclass can install a default matcher, as the logs
            // collector does.
            configureItem(parameters, pathItem);
            try {
                // toRealPath follows links in the root itself, so a root given as a symlink is
                // walked at its target.
                Path resolvedRootPath = resolveSymbolicLinkIfNeeded(pathItem);
                walkPathWithoutFollowingSymbolicLinks(nodeIdentifier, zipOutputStream, parameters, pathItem,
                        resolvedRootPath);
            } catch (UncheckedIOException | IOException e) {
                // Failures while resolving or walking the root are logged at warn level, and the
                // full trace goes to debug.
                log.warn("Error while looking for files in: {}, {}", pathItem.getPath(), e.getMessage());
                log.debug(EXCEPTION, e);
            }

        } else {
            log.warn("Given root path does not exist: {}", pathItem.getPath());
        }
    }

    private boolean exists(PathItem pathItem) {
        return Files.exists(pathItem.getPath());
    }

    private Path resolveSymbolicLinkIfNeeded(PathItem pathItem) throws IOException {
        return pathItem.getPath().toRealPath();
    }

    protected void walkPathWithoutFollowingSymbolicLinks(NodeIdentifier nodeIdentifier,
                                                         ZipOutputStream zipOutputStream,
                                                         SupportBundleParameters parameters, PathItem pathItem,
                                                         Path resolvedRootPath) throws IOException {

        // walkFileTree is called without FOLLOW_LINKS, so linked directories inside the tree are
        // not descended into.
        Files.walkFileTree(resolvedRootPath,
                new RobustPathFileVisitor(parameters, pathItem,
                        zipOutputStream, nodeIdentifier));
    }

    /**
     * Applies additional configuration for path item (such as adding matchers if needed)
     *
     * @param parameters system and support bundle parameters
     * @param pathItem   path item configuration
     */
    protected void configureItem(SupportBundleParameters parameters, PathItem pathItem) {
        // No operation by default
    }

    /**
     * Gives the relative path from root to current file in the zip file
     *
     * @param rootName        the identifier name for the root directory (this will be used as prefix for the file or if it
     *                        is empty string it won't be used)
     * @param rootPath        root directory path
     * @param currentFilePath current file path that is being copied
     * @return relative path name (including the root name as prefix)
     * @throws IOException possible I/O exceptions
     */
    protected String getFileRelativePath(String rootName, Path rootPath, Path currentFilePath) throws IOException {
        // Example: rootName "app", real root /var/conf and file /var/conf/sub/a.xml give
        // "app/sub/a.xml". An empty rootName gives "sub/a.xml". A file equal to the root, when the
        // root is a single file, gives just "app".
        String fileRelativePath = rootName;
        // The root is re-resolved because walked paths descend from the real root. Relativizing
        // against an unresolved symlinked root would produce ".." segments.
        Path rootRealPath = rootPath.toRealPath();
        if (!currentFilePath.equals(rootRealPath)) {
            if (!fileRelativePath.isEmpty()) {
                fileRelativePath = fileRelativePath + "/";
            }
            fileRelativePath = fileRelativePath + rootRealPath.relativize(currentFilePath).toString();
        }
        return fileRelativePath;
    }

    protected abstract boolean isEnabled(SupportBundleParameters parameters);

    protected boolean matches(SupportBundleParameters parameters, PathItem pathItem, Path path) {
        // With no matcher every regular file is included.
        if (pathItem.getPathMatcher() == null) {
            return true;
        }

        return pathItem.getPathMatcher().matches(path);
    }

    protected void includeFile(ZipOutputStream zipOutputStream, NodeIdentifier nodeIdentifier,
                               SupportBundleParameters parameters, PathItem pathItem, Path path) {
        log.debug("Matching file: {}", path);
        try {
            // Passes the unresolved item path. getFileRelativePath resolves it before
            // relativizing.
            String fileRelativePath = getFileRelativePath(pathItem.getName(), pathItem.getPath(), path);
            log.info("Copy file {} to {}", path, fileRelativePath);
            zipOutputStream.putNextEntry(new ZipEntry(getZipEntryName(nodeIdentifier.toZipPathPrefix(), fileRelativePath)));
            try (InputStream inputStream = Files.newInputStream(path)) {
                Obfuscator obfuscator = pathItem.getObfuscator();
                if (obfuscator == null) { // obfuscation is disabled
                    IOUtils.copy(inputStream, zipOutputStream);
                } else { // obfuscation is enabled
                    // Both the source stream and the returned stream are closed by
                    // try-with-resources, while the zip stream stays open for later entries.
                    try (InputStream obfuscated = obfuscator.obfuscateIfMatch(path, inputStream)) {
                        IOUtils.copy(obfuscated, zipOutputStream);
                    }
                }
            }
        } catch (IOException e) {
            // A failing file is logged and skipped, and its entry may already be open with partial
            // content.
            log.warn("Error while including {} : {}", path, e.getMessage());
            log.debug(EXCEPTION, e);
        }
    }

    protected String getZipEntryName(String pathPrefix, String fileRelativePath) {
        return MessageFormat.format(zipOutputPathFormat, pathPrefix, fileRelativePath);
    }

    /**
     * Non-static inner class, so its calls to matches and includeFile reach the collector's
     * possibly overridden methods.
     */
    @AllArgsConstructor
    private class RobustPathFileVisitor implements FileVisitor<Path> {

        private final SupportBundleParameters parameters;
        private final PathItem pathItem;
        private final ZipOutputStream zipOutputStream;
        private final NodeIdentifier nodeIdentifier;

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Files.isRegularFile follows links, so a link to a regular file inside the tree
            // passes and its target's content is copied.
            if (isRegularFile(file)) {
                if (matches(parameters, pathItem, file)) {
                    includeFile(zipOutputStream, nodeIdentifier, parameters, pathItem, file);
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            log.warn("Error while getting file: {}, {}", file, exc.getMessage());
            log.debug(EXCEPTION, exc);
            // The failure is logged and the walk goes on with the remaining entries instead of
            // throwing out of walkFileTree.
            return FileVisitResult.SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        private boolean isRegularFile(Path path) {
            return Files.isRegularFile(path);
        }
    }
}
