/*
 * Supplies a newly built, empty ExtractorConfig each time get or createConfig is called, and keeps
 * no config of its own.
 */
package app.extractor;

import common.ValueSupplier;

public final class ConfigFactory implements ValueSupplier {

    public static ConfigFactory getInstance() {
        return ConfigFactoryHolder.instance;
    }

    public static ExtractorConfig createConfig() {
        return new ExtractorConfig();
    }

    @Override
    public final Object get() {
        return createConfig();
    }
}
