/*
 * Wraps one class as a dependency, whose type ComponentSpec.Builder.add records as allowed.
 */
package components;

public class ComponentDependency {
    private final Class<?> type;

    private ComponentDependency(Class<?> type) {
        this.type = type;
    }

    public static ComponentDependency setOf(Class<?> type) {
        return new ComponentDependency(type);
    }

    Class<?> getType() {
        return type;
    }
}
