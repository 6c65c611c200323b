/*
 * Loads the bundled font file from assets as a Typeface, creating a new one on each call.
 */
package app.settings;

import android.content.Context;
import android.graphics.Typeface;

public enum Fonts {
	;
	
	public static Typeface getTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "font/SukhumvitSet.ttc");
	}

}
