package org.jalrenor.mc.servercommon.api.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.jalrenor.support.rest.model.utils.JsonUtils;

@AllArgsConstructor
public class JsonSchemaValidator {
    private final String schemaPath;
    private final DefaultJsonSchemaInputStreamProvider schemaInputStreamProvider;

    /**
     * Checks a JSON text against the schema.
     *
     * @throws JsonProcessingException when the text is not JSON or does not match the schema
     * @throws IOException             when the schema cannot be read
     */
    public void matches(String json) throws IOException {
        JsonSchema schema;
        try (InputStream schemaStream = schemaInputStreamProvider.getInputStream(schemaPath)) {
            schema = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7).getSchema(schemaStream);
        }
        Set<ValidationMessage> errors = schema.validate(JsonUtils.getDefaultObjectMapper().readTree(json));
        if (!errors.isEmpty()) {
            throw new JsonMappingException(null, "JSON does not match " + schemaPath + ": " + errors);
        }
    }
}
