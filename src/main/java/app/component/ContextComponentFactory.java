/*
 * Creates Firebase components that add ComponentInfo entries to the set that ComponentSummary
 * collects: forValues adds a fixed pair, while forContext derives the value from the container's
 * Context through a Resolver.
 */
package app.component;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class ContextComponentFactory {

    public static Component<?> forValues(String key, String value) {
        return Component.intoSet(ComponentInfo.of(key, value), ComponentInfo.class);
    }

    public static Component<?> forContext(final String key, final Resolver<Context> resolver) {
        return Component.intoSetBuilder(ComponentInfo.class)
                .add(Dependency.required(Context.class))
                .factory(container -> create(key, resolver, container))
                .build();
    }

    /**
     * Runs when the container instantiates the component, so the resolver sees the Context only
     * then.
     */
    private static ComponentInfo create(final String key, Resolver<Context> resolver, ComponentContainer container) {
        return ComponentInfo.of(key, resolver.resolve(container.get(Context.class)));
    }

    public interface Resolver<T> {

        String resolve(T value);

    }

}
