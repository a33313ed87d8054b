package org.jalrenor.mc.support.bundle.collector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

/**
 * Bundle collector for system properties.
 */
@Slf4j
public class SystemPropertiesBundleCollector extends PropertiesBundleCollector {
    /**
     * Unlike the system_info format, the second placeholder lets several entries share the node's
     * system directory.
     */
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/system/{1}";

    public SystemPropertiesBundleCollector() {
        super(ZIP_ENTRY_NAME_FORMAT);
    }

    /**
     * Collect system properties and writes them to the archive.
     *
     * @param nodeIdentifier container identifying the node for which we're collecting the properties
     * @param zipOutputStream where to write to
     * @param parameters including "-system" flag
     */
    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleParameters parameters) {
        // A null supplier means only the JVM system properties are written.
        collect(nodeIdentifier, zipOutputStream, parameters, null);
    }

    /**
     * Collect system properties and writes them to the archive.
     *
     * @param nodeIdentifier container identifying the node for which we're collecting the properties
     * @param zipOutputStream where to write to
     * @param parameters including "-system" flag
     * @param otherNamedPropertiesSupplier additional named (name -> properties pairs) properties to be written to the archive
     */
    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleParameters parameters, Supplier<Map<String, Properties>> otherNamedPropertiesSupplier) {
        doCollect(nodeIdentifier, zipOutputStream, parameters, () -> {
            // Insertion order is kept: "environment" first, then the supplier's entries in their
            // own iteration order.
            Map<String, Properties> propertiesMap = new LinkedHashMap<>();

            // These are JVM system properties, not OS environment variables, despite the key name.
            Properties environmentProperties = System.getProperties();
            propertiesMap.put("environment", environmentProperties);

            // A null supplier or a null map adds nothing. The supplier runs only when doCollect
            // invokes this lambda. A supplied "environment" key replaces the system properties.
            Optional.ofNullable(otherNamedPropertiesSupplier).map(Supplier::get).ifPresent(propertiesMap::putAll);

            return propertiesMap;
        });
    }

    @Override
    protected boolean isEnabled(SupportBundleParameters parameters) {
        // Shares the system flag with SystemInfoBundleCollector.
        return parameters.isSystem();
    }
}
