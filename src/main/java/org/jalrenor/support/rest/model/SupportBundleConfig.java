package org.jalrenor.support.rest.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * Body of a bundle request; its JSON Schema is SupportBundleConfig.json beside this class.
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SupportBundleConfig {
    private String id;
    private String name;
    private String description;
    private String created;
    private SupportBundleParameters parameters;
}
