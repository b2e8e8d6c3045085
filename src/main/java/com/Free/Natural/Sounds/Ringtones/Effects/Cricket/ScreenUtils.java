package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.content.Context;

/**
 * Screen settings that ColumnGridLayoutManager reads from the app's resources.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.has_adaptive_columns);
    }

    /**
     * The width, in pixels, that the asked column count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
