/*
 * Writes sets of Properties into a support-bundle zip, one entry per file name, for subclasses
 * that decide through isEnabled whether to write anything. doCollect takes a
 * file-name-to-Properties map from a supplier and hands each pair to includeProperties. That
 * method builds the entry name from the node's zip path prefix and the file name, using the format
 * given at construction, then stores the properties into the new entry. Write failures are logged,
 * not thrown, so later entries are still attempted.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
public abstract class PropertiesBundleCollector {
    private static final String PROPERTIES_EXTENSION = ".properties";
    private final String zipEntryNameFormat;

    protected PropertiesBundleCollector(String zipEntryNameFormat) {
        this.zipEntryNameFormat = zipEntryNameFormat;
    }

    protected void doCollect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream,
                             SupportBundleParameters parameters, Supplier<Map<String, Properties>> propertiesMapSupplier) {
        // isEnabled is checked first, so the supplier is never called when the collector is
        // disabled; a null supplier means nothing is written.
        if (isEnabled(parameters) && propertiesMapSupplier != null) {
            propertiesMapSupplier.get().forEach((fileName, properties) -> includeProperties(zipOutputStream, nodeIdentifier, fileName, properties));
        }
    }

    /**
     * Decides whether this collector is enabled or not.
     *
     * @param parameters - Support bundle parameters
     * @return TRUE if this collector is enabled
     */
    protected abstract boolean isEnabled(SupportBundleParameters parameters);

    /**
     * Includes given properties.
     *
     * @param zipOutputStream   - Zip output stream
     * @param nodeIdentifier    - Node identifier
     * @param filename          - Filename
     * @param properties        - Properties
     */
    protected void includeProperties(ZipOutputStream zipOutputStream, NodeIdentifier nodeIdentifier, String filename, Properties properties) {
        String zipEntryName = getZipEntryName(nodeIdentifier.toZipPathPrefix(), filename);
        try {
            zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
            // With a null comment, store writes only its date header line; the entry stays open
            // until the next putNextEntry closes it.
            properties.store(zipOutputStream, null);
        } catch (IOException e) {
            log.warn("Error when including System Properties {}: {}", zipEntryName, e.getMessage(), e);
        }
    }

    protected String getZipEntryName(String pathPrefix, String filename) {
        // Example: "system" becomes "system.properties", while "app.properties" is left unchanged.
        if (!filename.endsWith(PROPERTIES_EXTENSION)) {
            filename = filename + PROPERTIES_EXTENSION;
        }
        return MessageFormat.format(zipEntryNameFormat, pathPrefix, filename);
    }
}
