/*
 * Immutable value holding the identifiers of one node and handing them out as plain strings.
 * Lombok builds the getters and the builder, and its @NonNull rejects a null for any of the five
 * fields. toZipPathPrefix joins four of these strings into a slash-separated path.
 */
package org.jalrenor.mc.support.bundle;

import java.text.MessageFormat;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;

@Value
@Builder
public class NodeIdentifier {

    @NonNull
    private final ServiceId artifactoryServiceId;
    @NonNull
    private final ServiceId serviceId;
    @NonNull
    private final String mcService;
    @NonNull
    private final String mcVersion;
    @NonNull
    private final NodeId nodeId;

    /**
     * The result is the Artifactory service-type prefix, the formatted Artifactory service ID, the
     * node ID and mcService, in that order, joined by "/". The arguments are strings, so
     * MessageFormat inserts them unchanged.
     */
    public String toZipPathPrefix() {
        return MessageFormat.format("{0}/{1}/{2}/{3}",
                getArtifactoryServiceTypeAsString(),
                getArtifactoryServiceId(),
                getNodeIdAsString(),
                getMcService()
        );
    }

    /**
     * Lombok generates no getter with this name because one is declared here, so callers get the
     * formatted string rather than the ServiceId.
     */
    public String getArtifactoryServiceId() {
        return artifactoryServiceId.getFormattedString();
    }

    public String getArtifactoryServiceTypeAsString() {
        return artifactoryServiceId.getServiceType().getServiceIdPrefix();
    }

    public String getServiceTypeAsString() {
        return serviceId.getServiceType().getServiceIdPrefix();
    }

    public String getServiceIdAsString() {
        return serviceId.getFormattedString();
    }

    public String getNodeIdAsString() {
        return nodeId.getImpl();
    }
}
