/*
 * Exposes one PUT endpoint that builds a support bundle for the Artifactory service named in a
 * request header and returns it as a zip attachment. The steps run in order: admin check, refusal
 * under SaaS, JSON schema validation and parsing, then conversion of the header to a ServiceId.
 * Only then does the endpoint delegate to SupportBundleService. Once generation has been
 * attempted, the bundle is deleted through the service whether it succeeded or not.
 */
package org.jalrenor.mc.support.bundle.api.pub;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.util.StringUtils;
import org.jalrenor.mc.servercommon.api.json.DefaultJsonSchemaInputStreamProvider;
import org.jalrenor.mc.servercommon.api.json.JsonSchemaValidator;
import org.jalrenor.mc.serversecurity.service.AuthorizationService;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Mission Control Support resource class
 */
@Slf4j
@Produces(APPLICATION_JSON)
@Path("{version:v1}/system/support")
public class SupportResource {
    private static final String RESOURCE_NOT_AVAILABLE_MC_SAAS = "Resource is not available for Mission Control SaaS.";
    /**
     * {0} becomes the path bundle ID. For example, ID abc gives attachment; filename="abc.zip".
     */
    private static final String CONTENT_DISPOSITION = "attachment; filename=\"{0}.zip\"";
    private static final String ZIP_CONTENT_TYPE = "application/zip";

    private final SupportBundleService supportBundleService;
    private final AuthorizationService authorizationService;

    @Inject
    public SupportResource(SupportBundleService supportBundleService, AuthorizationService authorizationService) {
        this.supportBundleService = supportBundleService;
        this.authorizationService = authorizationService;
    }

    /**
     * Generate a support bundle and return it as a zip attachment
     */
    @PUT
    @Path("bundle/{id}")
    @Consumes(APPLICATION_JSON)
    public Response generateBundle(@PathParam("id") @NotBlank String bundleId,
                                   @NotNull String jsonBody,
                                   @HeaderParam("X-JFrog-Service-Id") @NotBlank String artifactoryServiceId) {

        // This runs before any parsing, so a rejected caller never triggers validation or bundle
        // work.
        authorizationService.assertAdmin(SecurityContextHolder.getContext().getAuthentication());
        forbidIfSaas();
        SupportBundleConfig bundleConfig;
        try {
            JsonSchemaValidator validator = new JsonSchemaValidator("/org/jalrenor/support/rest/model/SupportBundleConfig.json", new DefaultJsonSchemaInputStreamProvider());
            validator.matches(jsonBody);

            // Jackson signals bad JSON with JsonProcessingException, a subclass of IOException. It
            // must be caught first and becomes a 400, while any other IOException becomes a 500.
            bundleConfig = new ObjectMapper().readValue(jsonBody, SupportBundleConfig.class);
        } catch (JsonProcessingException e) {
            throw new BadRequestException("JSON error when parsing support bundle", e);
        } catch (IOException e) {
            throw new InternalServerErrorException(e);
        }
        log.debug("Configuration: {}, Bundle Id: {}, Artifactory ServiceId: {}", bundleConfig, bundleId, artifactoryServiceId);

        // A malformed header value ends the request here with a 400.
        ServiceId convertedArtifactoryServiceId = convertToServiceId(artifactoryServiceId);

        // An ID given in the body wins. The path ID is used only when the body's ID is blank, yet
        // the file name and the deletion always use the path ID.
        if (StringUtils.isBlank(bundleConfig.getId())) {
            bundleConfig.setId(bundleId);
        }

        try {
            InputStream supportBundle = supportBundleService.generateBundle(bundleConfig, convertedArtifactoryServiceId);
            // The entity is the InputStream itself, and JAX-RS writes it to the client after this
            // method returns.
            return Response
                    .ok(supportBundle)
                    .header(HttpHeaders.CONTENT_DISPOSITION, MessageFormat.format(CONTENT_DISPOSITION, bundleId))
                    .header(HttpHeaders.CONTENT_TYPE, ZIP_CONTENT_TYPE)
                    .build();
        } catch (IOException e) {
            // In MessageFormat a doubled single quote prints one quote, so ID abc gives: Error
            // creating Support Bundle 'abc'.
            throw new InternalServerErrorException(MessageFormat.format("Error creating Support Bundle ''{0}''", bundleId), e);
        } finally {
            deleteBundle(bundleId);
        }
    }

    /**
     * ServiceId.of reports a bad format with IllegalArgumentException, which is turned into a 400
     * carrying that message.
     */
    private ServiceId convertToServiceId(String serviceId) {
        try {
            return ServiceId.of(serviceId);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    private void forbidIfSaas() {
        if (supportBundleService.isSaas()) {
            throw new ForbiddenException(RESOURCE_NOT_AVAILABLE_MC_SAAS);
        }
    }

    /**
     * A failed deletion is only logged, so it cannot replace the response or the exception already
     * being thrown.
     */
    private void deleteBundle(String bundleId) {
        try {
            supportBundleService.delete(bundleId);
        } catch (IOException e) {
            log.warn("Unable to delete support bundle {}", bundleId, e);
        }
    }

}
