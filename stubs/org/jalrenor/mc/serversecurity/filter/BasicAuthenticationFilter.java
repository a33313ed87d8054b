/*
 * Stand-in for the sign-in service, which this module does not rebuild. HTTP Basic credentials equal
 * to the configured admin's put an authenticated ROLE_ADMIN token into Spring's
 * SecurityContextHolder; anything else leaves it empty. The context is set or cleared on every
 * request, since the server's threads are reused.
 */
package org.jalrenor.mc.serversecurity.filter;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.HttpHeaders;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

@AllArgsConstructor
public class BasicAuthenticationFilter implements ContainerRequestFilter {
    private static final String BASIC_PREFIX = "Basic ";

    private final String adminUser;
    private final String adminPassword;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        SecurityContextHolder.clearContext();
        String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (authorization != null && authorization.startsWith(BASIC_PREFIX)
                && (adminUser + ":" + adminPassword).equals(decode(authorization.substring(BASIC_PREFIX.length())))) {
            SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                    adminUser, null, List.of(new SimpleGrantedAuthority("ROLE_ADMIN"))));
        }
    }

    private static String decode(String credentials) {
        try {
            return new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
