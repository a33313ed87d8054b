/*
 * Writes one JSON manifest per node at the root of that node's folder in the bundle. The manifest
 * is built from the node identifier and the bundle config. I/O failures are logged rather than
 * thrown, so a missing manifest does not stop the rest of the bundle.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.primitives.ServiceType;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.jalrenor.support.rest.model.manifest.NodeManifestBundleInfo;
import org.jalrenor.support.rest.model.utils.JsonUtils;

@Slf4j
public class ManifestBundleCollector {

    /**
     * Sits directly under the node prefix, not under conf or logs.
     */
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/node_manifest.json";

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleConfig bundleConfig) {

        log.info("Generating manifest");
        try {
            zipOutputStream.putNextEntry(new ZipEntry(getZipEntryName(nodeIdentifier.toZipPathPrefix())));

            // The service type is always the Artifactory prefix, and the status is always SUCCESS,
            // whatever the node or the later outcome of the bundle.
            NodeManifest manifest = NodeManifest.builder()
                    .serviceType(ServiceType.ARTIFACTORY.getServiceIdPrefix())
                    .serviceId(nodeIdentifier.getServiceIdAsString())
                    .microserviceName(nodeIdentifier.getMcService())
                    .microserviceVersion(nodeIdentifier.getMcVersion())
                    .nodeId(nodeIdentifier.getNodeIdAsString())
                    .bundleInfo(NodeManifestBundleInfo.builder()
                            .id(bundleConfig.getId())
                            .name(bundleConfig.getName())
                            .description(bundleConfig.getDescription())
                            .created(bundleConfig.getCreated())
                            .status(BundleCreationStatus.SUCCESS.toString())
                            .build())
                    .build();

            // Serialized with the shared default mapper into the open entry. The entry is left
            // open, and the stream's next putNextEntry or finish closes it.
            zipOutputStream.write(JsonUtils.getDefaultObjectMapper().writeValueAsBytes(manifest));

        } catch (IOException e) {
            log.warn("Cannot write manifest: {}", e.getMessage(), e);
        }
    }

    private String getZipEntryName(String pathPrefix) {
        return MessageFormat.format(ZIP_ENTRY_NAME_FORMAT, pathPrefix);
    }
}
