/*
 * Caches Typefaces by font name in a process-wide static map. Each fonts/<name>.ttf asset is read
 * once, and later views share the same instance.
 */
package app.util.storage;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets typefaces from the assets folder fonts/, loading each font only once.
 */
public final class FontLoader {

    private static final Map<String, Typeface> fonts = new HashMap<>();

    private FontLoader() {
    }

    public static void applyFont(TextView view, String name, Context context) {
        Typeface typeface = fonts.get(name);
        // On a miss the font is loaded and cached; createFromAsset throws if the asset does not
        // exist.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, typeface);
        }
        view.setTypeface(typeface);
    }
}
