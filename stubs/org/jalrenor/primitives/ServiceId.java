/*
 * Stand-in for the maker's common library, which is not served: a service ID written as
 * "<type prefix>@<id>".
 */
package org.jalrenor.primitives;

import java.util.Arrays;

import lombok.Value;

@Value
public class ServiceId {
    private static final String SEPARATOR = "@";

    ServiceType serviceType;
    String id;

    /**
     * @throws IllegalArgumentException when the text is null, blank, not "<prefix>@<id>" or names an
     *                                  unknown service type
     */
    public static ServiceId of(String formattedServiceId) {
        if (formattedServiceId == null || formattedServiceId.isBlank()) {
            throw new IllegalArgumentException("Service ID must not be blank");
        }
        int separatorIndex = formattedServiceId.indexOf(SEPARATOR);
        if (separatorIndex <= 0 || separatorIndex == formattedServiceId.length() - 1) {
            throw new IllegalArgumentException("Malformed service ID: " + formattedServiceId);
        }
        String prefix = formattedServiceId.substring(0, separatorIndex);
        ServiceType serviceType = Arrays.stream(ServiceType.values())
                .filter(type -> type.getServiceIdPrefix().equals(prefix))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown service type: " + prefix));
        return new ServiceId(serviceType, formattedServiceId.substring(separatorIndex + 1));
    }

    public String getFormattedString() {
        return serviceType.getServiceIdPrefix() + SEPARATOR + id;
    }
}
