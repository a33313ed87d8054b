/*
 * Writes maps of Properties into the node's conf folder, gated by the configuration flag, by
 * delegating to the inherited doCollect. The map supplier is passed through unchanged, and the
 * formatting and entry writing happen in the parent class.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
public class ConfigurationPropertiesBundleCollector extends PropertiesBundleCollector {
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/conf/{1}";

    public ConfigurationPropertiesBundleCollector() {
        super(ZIP_ENTRY_NAME_FORMAT);
    }

    @Override
    protected boolean isEnabled(SupportBundleParameters parameters) {
        return parameters.isConfiguration();
    }

    /**
     * Public entry point that only forwards to doCollect. Whether anything is written is decided
     * there together with isEnabled.
     */
    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleParameters parameters,
                        Supplier<Map<String, Properties>> propertiesMapSupplier) {

        doCollect(nodeIdentifier, zipOutputStream, parameters, propertiesMapSupplier);
    }
}
