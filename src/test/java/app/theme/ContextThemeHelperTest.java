/*
 * Checks under Robolectric that ContextThemeHelper.createThemedContext returns the given context
 * unchanged when the attribute set has no materialThemeOverlay. When the set names one, it must
 * return a ContextThemeWrapper whose theme resource is that overlay style.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextThemeHelperTest {

    @Test
    public void wrapsOnlyWhenAnOverlayIsGiven() {
        Context ctx = RuntimeEnvironment.getApplication();
        AttributeSet none = Robolectric.buildAttributeSet().build();
        // With no overlay attribute and both trailing arguments zero, the very same instance must
        // come back, hence assertSame rather than assertEquals.
        assertSame(ctx, ContextThemeHelper.createThemedContext(ctx, none, 0, 0));

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .build();
        Context themed = ContextThemeHelper.createThemedContext(ctx, attrs, 0, 0);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) themed).getThemeResId());
    }
}
