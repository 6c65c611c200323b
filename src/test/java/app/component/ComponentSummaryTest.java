/*
 * Builds a Firebase ComponentRuntime with the app Context, two ContextComponentFactory components
 * and ComponentSummary. It then checks that SummaryProvider lists the injected name/version pairs,
 * followed by entries registered later in ComponentRegistry.
 */
package app.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ComponentSummaryTest {

    @Test
    public void summaryListsInjectedThenRegisteredComponents() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs the runtime's work on the test thread.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(ctx, Context.class))
                .addComponent(ContextComponentFactory.forValues("sdk", "1.0"))
                .addComponent(ContextComponentFactory.forContext("pkg", Context::getPackageName))
                .addComponent(ComponentSummary.definition())
                .build();
        SummaryProvider provider = runtime.get(SummaryProvider.class);
        String summary = provider.summarize();
        // The entries are compared as sets, so the order of the first two space-separated entries
        // is not checked.
        assertEquals(new HashSet<>(Arrays.asList("sdk/1.0", "pkg/" + ctx.getPackageName())),
                new HashSet<>(Arrays.asList(summary.split(" "))));

        // The entry is registered after the first summary, so the provider must read the registry
        // on each call. The test expects VersionInfo.getVersion() to match
        // kotlin.KotlinVersion.CURRENT as text.
        ComponentRegistry.getInstance().register("runtime", VersionInfo.getVersion());
        assertEquals(summary + " runtime/" + kotlin.KotlinVersion.CURRENT, provider.summarize());
    }
}
