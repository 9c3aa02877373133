/*
 * Loads the three Lato typefaces from the app's assets on first request and caches them in static
 * fields, so later calls return the cached Typeface without reading the asset again. The context
 * is used only on that first load, for its assets.
 */
package fr.bramerel.id.idpro.utils;

import android.content.Context;
import android.graphics.Typeface;

public class APFonts {
	
	private static Typeface LatoRegular;
	private static Typeface LatoBold;
	private static Typeface LatoItalic;

	public static Typeface getLatoBold(Context context) {
		if (LatoBold == null) {
			LatoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
		}
		
		return LatoBold;
	}

	public static Typeface getLatoItalic(Context context) {
		if (LatoItalic == null) {
			LatoItalic = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Italic.ttf");
		}

		return LatoItalic;
	}

	public static Typeface getLatoRegular(Context context) {
		if (LatoRegular == null) {
			LatoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
		}
		
		return LatoRegular;
	}
}
