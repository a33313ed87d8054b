/*
 * Wraps an InputStream in a JAX-RS StreamingOutput that copies the whole stream to the response
 * body when the container writes it, then closes both streams.
 */
package org.jalrenor.mc.support.bundle.api.pub;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
@UtilityClass
public class StreamingOutputFactory {

    public static StreamingOutput getStreamingOutput(InputStream inputStream) {
        // Nothing is read until the container calls this lambda, so the input stream stays open
        // until then.
        return output -> {
            try {
                // Commons IO returns -1 here when more than Integer.MAX_VALUE bytes were copied,
                // so the log can show -1.
                int bytesCopied = IOUtils.copy(inputStream, output);
                output.flush();
                log.debug("Sent {} bytes", bytesCopied);
            } finally {
                closeQuietly(output);
                closeQuietly(inputStream);
            }
        };
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.warn("Something going wrong. Exception {}", e.getMessage(), e);
            }
        }
    }
}
