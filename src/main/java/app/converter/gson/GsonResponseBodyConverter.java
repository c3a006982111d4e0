/*
 * Parses a response body as a single JSON document through the Gson adapter, and closes the body
 * on every path.
 */
package app.converter.gson;

import ca.e0_2;

import cc.h_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.j_2;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

final class GsonResponseBodyConverter<T> implements h_2<e0_2, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public T a(e0_2 value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.b());
        try {
            T result = adapter.read(jsonReader);
            // Content left after the first value, e.g. an object followed by another object, makes
            // this peek see something other than END_DOCUMENT. The conversion then fails instead
            // of ignoring the rest.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new j_2("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            // Runs on success, on a parse error and on the trailing-content error alike.
            value.close();
        }
    }
}
