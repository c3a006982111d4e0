/*
 * Serializes a value to JSON through the Gson adapter into an in-memory okio Buffer, encoding text
 * as UTF-8. It wraps the resulting bytes in a request body tagged with the JSON media type.
 */
package app.converter.gson;

import ca.c0_2;
import ca.x_2;

import cc.h_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okio.Buffer;

final class GsonRequestBodyConverter<T> implements h_2<T, c0_2> {
    private static final x_2 MEDIA_TYPE = x_2.d("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public c0_2 a(T value) throws IOException {
        Buffer buffer = new Buffer();
        Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing the writer flushes characters still held by the OutputStreamWriter into the
        // buffer. Reading the buffer before this step could lose the tail of the JSON.
        jsonWriter.close();
        return c0_2.c(MEDIA_TYPE, buffer.z());
    }
}
