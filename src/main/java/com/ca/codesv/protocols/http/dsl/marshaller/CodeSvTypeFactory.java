/*
 * Gives Gson an adapter for byte[] only, so a response body held as a JSON string is read into its
 * UTF-8 bytes and written back as UTF-8 text; Gson's own adapters handle every other type.
 */
package com.ca.codesv.protocols.http.dsl.marshaller;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Lets Gson build {@link com.ca.codesv.protocols.http.dsl.CodeSvDsl} from its JSON: a body is text
 * in the JSON and bytes in the object.
 */
public class CodeSvTypeFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type, so Gson tries the
        // next one.
        if (type.getRawType() != byte[].class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<byte[]>() {
            @Override
            public void write(JsonWriter out, byte[] value) throws IOException {
                out.value(new String(value, StandardCharsets.UTF_8));
            }

            @Override
            public byte[] read(JsonReader in) throws IOException {
                // For example the JSON string ok becomes the two bytes of its UTF-8 form; because
                // of nullSafe, a JSON null stays null instead of reaching nextString.
                return in.nextString().getBytes(StandardCharsets.UTF_8);
            }
        }.nullSafe();
    }
}
