/*
 * Builds a text summary of registered components as space-separated key/value pairs. definition()
 * declares a Firebase component that needs every ComponentInfo in the container; its factory
 * collects that set, and the constructor renders it once into summary. summarize() then appends
 * whatever the ComponentRegistry instance holds at call time.
 */
package app.component;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class ComponentSummary implements SummaryProvider {

    private final String summary;
    private final ComponentRegistry registry;

    ComponentSummary(Set<ComponentInfo> components, ComponentRegistry registry) {
        summary = describe(components);
        this.registry = registry;
    }

    public static Component<SummaryProvider> definition() {
        return Component.builder(SummaryProvider.class)
                .add(Dependency.setOf(ComponentInfo.class))
                .factory(container -> create(container))
                .build();
    }

    private static SummaryProvider create(ComponentContainer container) {
        final Set<ComponentInfo> components = container.setOf(ComponentInfo.class);
        return new ComponentSummary(components, ComponentRegistry.getInstance());
    }

    /**
     * Joins entries as key/value with single spaces and no trailing separator, for example
     * {(a,1),(b,2)} gives "a/1 b/2"; an empty set gives an empty string.
     */
    private static String describe(Set<ComponentInfo> components) {
        final StringBuilder describedComponents = new StringBuilder();
        for (Iterator<ComponentInfo> iterator = components.iterator(); iterator.hasNext(); ) {
            final ComponentInfo component = iterator.next();
            describedComponents.append(component.getKey()).append('/').append(component.getValue());
            if (iterator.hasNext()) {
                describedComponents.append(' ');
            }
        }
        return describedComponents.toString();
    }

    @Override
    public String summarize() {
        // The registry is read on each call, so entries added after construction show up; the
        // extra space is added only when the registry has entries.
        return registry.getComponents().isEmpty() ? summary : summary + " " + describe(registry.getComponents());
    }
}
