/*
 * Holds one shared ConfigFactory, created when this class is first initialised.
 */
package app.extractor;

final class ConfigFactoryHolder {
    static final ConfigFactory instance = new ConfigFactory();
}
