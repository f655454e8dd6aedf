/*
 * A spec keeps the dependency types collected by its builder and a factory. create runs the
 * factory against a wrapping lookup that passes a request on only for a declared type. The class
 * given to builder only fixes T and is not stored.
 */
package components;

import java.util.HashSet;
import java.util.Set;

/**
 * How a component of type T is made from a lookup, and which types it may take from it.
 */
public class ComponentSpec<T> {
    public interface Factory<T> {
        T create(ComponentLookup lookup);
    }

    public static class Builder<T> {
        private final Set<Class<?>> dependencies = new HashSet<>();
        private Factory<T> factory;

        private Builder() {
        }

        public Builder<T> add(ComponentDependency dependency) {
            // Only the type is kept; adding the same type twice leaves one entry.
            dependencies.add(dependency.getType());
            return this;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public ComponentSpec<T> build() {
            // The spec takes the builder's own set, not a copy; with no factory set, create throws
            // NullPointerException.
            return new ComponentSpec<>(dependencies, factory);
        }
    }

    private final Set<Class<?>> dependencies;
    private final Factory<T> factory;

    private ComponentSpec(Set<Class<?>> dependencies, Factory<T> factory) {
        this.dependencies = dependencies;
        this.factory = factory;
    }

    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>();
    }

    public T create(final ComponentLookup lookup) {
        return factory.create(new ComponentLookup() {
            @Override
            public <D> Set<D> getAll(Class<D> type) {
                // Fails before the outer lookup is asked, e.g. a factory that declared only one
                // type and asks for another gets IllegalArgumentException.
                if (!dependencies.contains(type)) {
                    throw new IllegalArgumentException("Undeclared dependency on " + type.getName());
                }
                return lookup.getAll(type);
            }
        });
    }
}
