/*
 * Joins the host and path resources as they are, then appends each map entry as key=value. The
 * first entry gets '?' and the rest '&', in the map's iteration order.
 */
package net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds a search URL from the host and path string resources and the query parameters,
 * each encoded.
 */
public class ImageSearchUrlBuilder {
    public String build(Context context, int hostRes, int pathRes, Map<String, String> query) {
        StringBuilder url = new StringBuilder(context.getString(hostRes)).append(context.getString(pathRes));
        char separator = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            // Keys and values are both encoded, for example {q: "a b"} gives host + path +
            // "?q=a+b".
            url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding turns spaces into '+'. Every Java platform must support UTF-8, so the
            // exception only wraps a case the runtime cannot produce.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
