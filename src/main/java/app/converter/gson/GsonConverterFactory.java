/*
 * Builds Gson-backed converters for request and response bodies. Each call to c or d asks the one
 * Gson held here for a TypeAdapter matching the requested type, then wraps Gson and adapter in a
 * new converter. Every converter made by one factory therefore shares that Gson's configuration.
 */
package app.converter.gson;

import ca.c0_2;
import ca.e0_2;

import cc.d0_2;
import cc.h_2;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class GsonConverterFactory extends h_2.a_2 {
    private final Gson gson;

    public static GsonConverterFactory createDefault() {
        return create(new Gson());
    }

    public static GsonConverterFactory create(Gson gson) {
        // Both factory methods end here, and the constructor is private, so a factory never holds
        // a null Gson.
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory(gson);
    }

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override public h_2<?, c0_2> c(Type type,
            Annotation[] parameterAnnotations, Annotation[] methodAnnotations, d0_2 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(e5.a_2.b(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    @Override public h_2<e0_2, ?> d(Type type,
            Annotation[] annotations, d0_2 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(e5.a_2.b(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
