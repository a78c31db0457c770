/*
 * Supplies a single long value on demand through getValue.
 */
package app.menu;

public interface ValueSupplier {

    long getValue();
}
