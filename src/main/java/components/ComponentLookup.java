package components;

import java.util.Set;

/**
 * Finds the registered components of a type. The caller hands in the implementation.
 */
public interface ComponentLookup {
    <T> Set<T> getAll(Class<T> type);
}
