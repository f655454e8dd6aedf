/*
 * A singleton, synchronized, insertion-ordered set of library entries. Readers get a read-only
 * copy taken under the lock, so later additions leave a set already returned unchanged.
 */
package version;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DependencyStore {
    private static final DependencyStore instance = new DependencyStore();
    /**
     * LibraryInfo does not override equals, so only the very same object is dropped as a
     * duplicate.
     */
    private final Set<LibraryInfo> dependencies = new LinkedHashSet<>();

    public static DependencyStore getInstance() {
        return instance;
    }

    public synchronized void addDependency(LibraryInfo dependency) {
        dependencies.add(dependency);
    }

    public synchronized Set<LibraryInfo> getDependencies() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(dependencies));
    }
}
