package app.component;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of components registered at run time, read by ComponentSummary.
 */
public final class ComponentRegistry {

    private static final ComponentRegistry INSTANCE = new ComponentRegistry();

    /**
     * Guarded by its own monitor. Every access synchronizes on this set.
     */
    private final Set<ComponentInfo> components = new HashSet<>();

    public static ComponentRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String key, String value) {
        synchronized (components) {
            // An identical key and value pair is kept once. The same key with another value adds a
            // second entry.
            components.add(ComponentInfo.of(key, value));
        }
    }

    /** A snapshot copy, so callers may iterate it while others register. */
    public Set<ComponentInfo> getComponents() {
        synchronized (components) {
            return Collections.unmodifiableSet(new HashSet<>(components));
        }
    }
}
