/*
 * Copies configuration files into the bundle under each node's conf folder, using the inherited
 * file walk. It runs only when the bundle parameters ask for configuration.
 */
package org.jalrenor.mc.support.bundle.collector;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
public class ConfigurationBundleCollector extends CopyFilesBundleCollector {
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/conf/{1}";

    public ConfigurationBundleCollector() {
        super(ZIP_ENTRY_NAME_FORMAT);
    }

    @Override
    protected boolean isEnabled(SupportBundleParameters parameters) {
        return parameters.isConfiguration();
    }
}
