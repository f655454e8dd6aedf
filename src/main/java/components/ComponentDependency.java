package components;

/**
 * A type that a component needs from the lookup that it is made from.
 */
public class ComponentDependency {
    private final Class<?> type;

    private ComponentDependency(Class<?> type) {
        this.type = type;
    }

    /**
     * A dependency on every registered component of the type.
     */
    public static ComponentDependency setOf(Class<?> type) {
        return new ComponentDependency(type);
    }

    Class<?> getType() {
        return type;
    }
}
