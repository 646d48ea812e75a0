/*
 * Static helpers read values from a context's current theme, either a resource reference or a
 * colour, with a fallback when the theme does not define it. getThemedContext wraps a context in
 * another theme for views that need different styling.
 */
package com.mivorio.dev614087.app992430;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes for the screens' own colouring.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @return the resource the attribute refers to, such as a theme, or 0 when it is not set
     */
    static int resolveAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference attribute stays a reference and its resource id is
        // returned instead of being followed; an attribute holding a plain value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        // The primary colour has no fallback, so a theme without it yields 0, a fully transparent
        // colour.
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the theme's secondary text colour, or fallbackColor when the theme has none
     */
    static int getSecondaryTextColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * @return the colour the attribute holds, 0 when it holds none
     */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * @return the colour the attribute holds, fallbackColor when it holds none; a colour state
     *         list gives its default colour
     */
    static int resolveColor(Context context, int attr, int fallbackColor) {
        // The one-element array puts the attribute at index 0 of the result.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            // The TypedArray is recycled in finally so it is returned even when getColor throws.
            values.recycle();
        }
    }
}
