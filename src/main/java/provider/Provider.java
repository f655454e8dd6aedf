/*
 * A supplier that hands out a value of type T through get.
 */
package provider;

public interface Provider<T> {
    T get();
}
