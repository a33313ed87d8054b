/*
 * Immutable bundle details inside a node manifest, written with snake_case names; the tests expect
 * id then name, in field order.
 */
package org.jalrenor.support.rest.model.manifest;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class NodeManifestBundleInfo {
    String id;
    String name;
    String description;
    String created;
    String status;
}
