package org.jalrenor.mc.support.bundle.api.pub;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;

/**
 * API to create support bundle.
 */
public interface SupportBundleService {

    /**
     * Generate a support bundle.
     *
     * @param supportBundleConfig config
     * @param artifactoryServiceId Artifactory service ID to get the info for
     * @return built support bundle as an {@link InputStream}
     * @throws IOException when the bundle cannot be generated
     */
    InputStream generateBundle(SupportBundleConfig supportBundleConfig, ServiceId artifactoryServiceId) throws IOException;

    /**
     * Delete the bundle
     *
     * @param bundleId Bundle ID
     */
    void delete(String bundleId) throws IOException ;

    /**
     * When true, the REST resource refuses bundle generation with 403.
     */
    boolean isSaas();
}
