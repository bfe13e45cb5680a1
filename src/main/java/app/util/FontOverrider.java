/*
 * Loads the font from assets, then uses reflection to make the named static Typeface field
 * accessible and overwrite it. Only code that reads that field afterwards gets the new font.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static fonts (e.g. "SERIF") with a font from the app's assets, so
 * that views asking for that family get the app's font.
 */
public class FontOverrider {

    public static void overrideSystemFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface customFont = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // null as the target works because the field is static. A wrong field name is only
            // logged, but createFromAsset runs outside the try, so a missing asset throws to the
            // caller.
            field.set(null, customFont);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("FontOverrider", "Can not set font " + staticTypefaceFieldName, e);
        }
    }
}
