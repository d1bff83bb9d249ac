/*
 * Resolves resource ids by name at run time through Resources.getIdentifier, searching the
 * context's own package; each public helper only fixes the resource type.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package; 0 (or "") when there is none.
 */
public class ResUtil {

    public static int getId(Context ctx, String name) {
        return getIdentifier(ctx, name, "id");
    }

    public static int getDrawableId(Context ctx, String name) {
        return getIdentifier(ctx, name, "drawable");
    }

    public static int getLayoutId(Context ctx, String name) {
        return getIdentifier(ctx, name, "layout");
    }

    public static String getString(Context ctx, String name) {
        int id = getIdentifier(ctx, name, "string");
        // Zero means no such string, so it is never handed to getString, which would throw for it.
        return id == 0 ? "" : ctx.getString(id);
    }

    private static int getIdentifier(Context ctx, String name, String type) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
