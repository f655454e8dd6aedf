package provider;

/**
 * Hands out an instance on demand; null where it is not available.
 */
public interface Provider<T> {
    T get();
}
