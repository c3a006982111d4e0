/*
 * Holds extractor settings in a map that is filled from Bundles; both methods are synchronized on
 * the instance.
 */
package app.extractor;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class ExtractorConfig {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Values already present win: a key is copied only when it has no non-null value yet and the
     * incoming value is not null. After two merges, the first bundle's value stays.
     */
    public final synchronized void mergeMissing(Bundle source) {
        for (String key : source.keySet()) {
            Object value = source.get(key);
            if (values.get(key) == null && value != null) {
                values.put(key, value);
            }
        }
    }

    public final synchronized boolean isUsingExtractorStream() {
        Object value = values.get("usingExtractorStream");
        // Returns false when the key is missing or its value is not a Boolean.
        return value instanceof Boolean ? (boolean) value : false;
    }
}
