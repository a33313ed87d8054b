/*
 * Checks a Spring Security authentication for the admin authority and refuses by throwing, which a
 * JAX-RS server maps to a 403 response.
 */
package org.jalrenor.mc.serversecurity.service;

import jakarta.ws.rs.ForbiddenException;

import org.springframework.security.core.Authentication;

public class AuthorizationService {
    private static final String ADMIN_AUTHORITY = "ROLE_ADMIN";

    /**
     * @throws ForbiddenException unless the authentication is authenticated and holds ROLE_ADMIN
     */
    public void assertAdmin(Authentication authentication) {
        // A null or unauthenticated value fails before getAuthorities is called, and an
        // authentication with no authorities fails too.
        if (authentication == null || !authentication.isAuthenticated()
                || authentication.getAuthorities().stream().noneMatch(authority -> ADMIN_AUTHORITY.equals(authority.getAuthority()))) {
            throw new ForbiddenException("Admin permission is required");
        }
    }
}
