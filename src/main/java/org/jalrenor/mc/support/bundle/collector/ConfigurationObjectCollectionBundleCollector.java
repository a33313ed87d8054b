/*
 * Writes a supplied collection of objects as one JSON array into its own zip entry under the
 * node's conf folder. collect opens the entry and builds a generator bound to the zip stream. It
 * then streams each element through printCollectionAsJson and printObjectAsJson, where the
 * optional transform is applied first. The protected steps let subclasses change how elements are
 * chosen or written. Nothing is written unless configuration is enabled in the bundle parameters.
 */
package org.jalrenor.mc.support.bundle.collector;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.support.bundle.NodeIdentifier;
import org.jalrenor.support.rest.model.SupportBundleParameters;

@Slf4j
public class ConfigurationObjectCollectionBundleCollector<T> {
    /**
     * {0} is the node's zip path prefix and {1} is the entry name given to collect. For a name of
     * users.json this gives <prefix>/conf/users.json.
     */
    private static final String ZIP_ENTRY_NAME_FORMAT = "{0}/conf/{1}";
    private final ObjectMapper objectMapper;

    public ConfigurationObjectCollectionBundleCollector(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ConfigurationObjectCollectionBundleCollector() {
        this(new ObjectMapper());
        // Only the no-argument constructor registers the Jackson modules found on the classpath; a
        // mapper passed in is used exactly as configured.
        objectMapper.findAndRegisterModules();
    }

    public void collect(NodeIdentifier nodeIdentifier, ZipOutputStream zipOutputStream, SupportBundleParameters parameters,
                        String name, Supplier<Iterable<? extends T>> collectionSupplier, UnaryOperator<T> obfuscator) {

        if (parameters.isConfiguration()) {
            log.info("Generating {}", name);
            try {
                // Opening a new entry closes any entry still open on the stream, so the JSON below
                // lands in this entry only.
                zipOutputStream.putNextEntry(new ZipEntry(getZipEntryName(nodeIdentifier, name)));
                JsonGenerator jsonGenerator = getJsonGenerator(zipOutputStream);
                jsonGenerator.writeStartArray();
                printCollectionAsJson(collectionSupplier, obfuscator, jsonGenerator);
                jsonGenerator.writeEndArray();
                // The generator is flushed but not closed, because closing a Jackson generator by
                // default also closes its target stream, which would end the whole zip.
                jsonGenerator.flush();

            } catch (IOException e) {
                // I/O failures are logged and swallowed so the rest of the bundle is still
                // produced, though this entry may hold a partial array. Runtime exceptions from
                // the supplier or transform are not caught.
                log.warn("Cannot write configuration data: {}", e.getMessage(), e);
            }
        }
    }

    protected void printCollectionAsJson(Supplier<Iterable<? extends T>> collectionSupplier,
                                         UnaryOperator<T> obfuscator,
                                         JsonGenerator jsonGenerator) throws IOException {
        // A null supplier or a supplier returning null both produce an empty array "[]".
        Iterable<? extends T> collection = Optional.ofNullable(collectionSupplier).map(Supplier::get).orElse(null);
        if (collection != null) {
            for (T object : collection) {
                printObjectAsJson(jsonGenerator, obfuscator, object);
            }
        }
    }

    protected void printObjectAsJson(JsonGenerator jsonGenerator, UnaryOperator<T> obfuscator, T object) throws IOException {

        // Elements that are null, or that the transform turns into null, are skipped rather than
        // written as JSON null.
        object = obfuscateIfNeeded(obfuscator, object);
        if (object != null) {
            jsonGenerator.writeObject(object);
        }
    }

    /**
     * Returns the object unchanged when no transform is given. The transform is never called with
     * null.
     */
    protected T obfuscateIfNeeded(UnaryOperator<T> obfuscator, T object) {
        if (obfuscator != null && object != null) {
            object = obfuscator.apply(object);
        }
        return object;
    }

    protected JsonGenerator getJsonGenerator(ZipOutputStream zipOutputStream) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        JsonGenerator jsonGenerator = jsonFactory.createGenerator(zipOutputStream, JsonEncoding.UTF8);
        // The codec is what lets writeObject serialize arbitrary objects through the mapper;
        // without it Jackson cannot write non-simple values.
        jsonGenerator.setCodec(objectMapper);
        return jsonGenerator;
    }

    private String getZipEntryName(NodeIdentifier nodeIdentifier, String name) {
        return MessageFormat.format(ZIP_ENTRY_NAME_FORMAT, nodeIdentifier.toZipPathPrefix(), name);
    }

}
