package app.component;

import android.content.Context;

import injection.Definition;
import injection.Dependency;

public class ContextComponentFactory {

    /**
     * Registers a fixed key/value pair into the ComponentInfo set.
     */
    public static Definition<?> forValues(String key, String value) {
        return Definition.intoSet(ComponentInfo.of(key, value), ComponentInfo.class);
    }

    /**
     * Resolves the value from the injected Context when the set is built, not when this definition
     * is created.
     */
    public static Definition<?> forContext(final String key, final Resolver<Context> resolver) {
        return Definition.intoSetBuilder(ComponentInfo.class)
                .add(Dependency.required(Context.class))
                .factory(c -> create(key, resolver, c))
                .build();
    }

    private static ComponentInfo create(final String key, Resolver<Context> resolver, injection.Container container) {
        final ComponentInfo component = ComponentInfo.of(key, resolver.resolve(container.get(Context.class)));
        return component;
    }

    public interface Resolver<T> {

        String resolve(T value);

    }

}
