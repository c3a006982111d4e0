/*
 * A callback that yields one untyped value each time get is called.
 */
package common;

public interface ValueSupplier {
    Object get();
}
