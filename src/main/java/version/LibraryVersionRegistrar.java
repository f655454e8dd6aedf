/*
 * Component that reports registered libraries as one version string. The factory collects every
 * LibraryInfo from the container and formats each as "name/version", joined by spaces, once at
 * construction. getVersion appends the current DependencyStore entries in the same format on every
 * call.
 */
package version;

import java.util.Iterator;
import java.util.Set;

import components.ComponentDependency;
import components.ComponentLookup;
import components.ComponentSpec;

public class LibraryVersionRegistrar implements VersionProvider {
  private final String libraryName;
  private final DependencyStore dependencies;

  LibraryVersionRegistrar(Set<LibraryInfo> libraries, DependencyStore libDeps) {
    this.libraryName = formatLibraries(libraries);
    this.dependencies = libDeps;
  }

  public static ComponentSpec<VersionProvider> getComponents() {
    return ComponentSpec.builder(VersionProvider.class).add(ComponentDependency.setOf(LibraryInfo.class))
            .factory(LibraryVersionRegistrar::createComponent)
            .build();
  }

  private static VersionProvider createComponent(ComponentLookup container) {
      return new LibraryVersionRegistrar(container.getAll(LibraryInfo.class), DependencyStore.getInstance());
  }

  /**
   * Spaces go only between items, so {a/1, b/2} gives "a/1 b/2" and an empty set gives "". The
   * order follows the set's iterator.
   */
  private static String formatLibraries(Set<LibraryInfo> libraries) {
    StringBuilder formatted = new StringBuilder();
    Iterator<LibraryInfo> iterator = libraries.iterator();

    while(iterator.hasNext()) {
      LibraryInfo lib = iterator.next();
      formatted.append(lib.getName());
      formatted.append('/');
      formatted.append(lib.getVersion());
      if (iterator.hasNext()) {
        formatted.append(' ');
      }
    }

    return formatted.toString();
  }

  @Override
  public String getVersion() {
    // With no stored dependencies the result has no trailing space.
    if (this.dependencies.getDependencies().isEmpty()) {
      return this.libraryName;
    }
    return this.libraryName + ' ' + formatLibraries(this.dependencies.getDependencies());
  }
}
