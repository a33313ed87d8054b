/*
 * Opens a schema as a resource of this class, so a name without a leading '/' is looked up in this
 * class's package. A missing resource becomes FileNotFoundException instead of a null stream.
 */
package org.jalrenor.mc.servercommon.api.json;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens JSON Schemas from the classpath.
 */
public class DefaultJsonSchemaInputStreamProvider {

    public InputStream getInputStream(String schemaPath) throws IOException {
        InputStream inputStream = getClass().getResourceAsStream(schemaPath);
        if (inputStream == null) {
            throw new FileNotFoundException("JSON Schema not found: " + schemaPath);
        }
        // The caller owns the returned stream and must close it.
        return inputStream;
    }
}
