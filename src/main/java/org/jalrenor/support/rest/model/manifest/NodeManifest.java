package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * Describes one node and the bundle it belongs to; written as node_manifest.json.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class NodeManifest {
    String serviceType;
    String serviceId;
    String microserviceName;
    String microserviceVersion;
    String nodeId;
    NodeManifestBundleInfo bundleInfo;
}
