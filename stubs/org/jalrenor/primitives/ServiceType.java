/*
 * Stand-in for the maker's common library, which is not served: the service types whose prefixes
 * start a formatted service ID such as "jfrt@01abc".
 */
package org.jalrenor.primitives;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ServiceType {
    ARTIFACTORY("jfrt"),
    MISSION_CONTROL("jfmc");

    private final String serviceIdPrefix;
}
