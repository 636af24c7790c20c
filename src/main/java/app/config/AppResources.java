package app.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/** Resource look-ups of the app by name or id, on the Application's context. */
public final class AppResources {

    /** The string resource of that name, or null. */
    public static String getString(String name) {
        Context context = AppGlobals.getApplication();
        if (context == null || name == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /** The drawable of that id; with needConversion, drawn into a bitmap drawable. */
    public static Drawable getDrawable(int id, boolean needConversion) {
        Context context = AppGlobals.getApplication();
        Drawable drawable = context != null ? ContextCompat.getDrawable(context, id) : null;
        if (!needConversion || drawable == null || drawable instanceof BitmapDrawable) {
            return drawable;
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The color of that name: a color resource, else the theme attribute; null when neither. */
    public static Integer getColor(String name) {
        Context context = AppGlobals.getApplication();
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        if (id != 0) {
            return ContextCompat.getColor(context, id);
        }
        int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedValue value = new TypedValue();
        if (attr != 0 && context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return null;
    }
}
