/*
 * Parses a UTF-8 JSON stream into an instance of the given class with one shared Gson. The caller
 * closes the stream.
 */
package app.http;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON (UTF-8) into objects with Gson.
 */
public final class JsonHttp {
    private static final Gson gson = new Gson();

    private JsonHttp() {
    }

    public static <T> T parse(InputStream inputStream, Class<T> type) {
        return gson.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), type);
    }
}
