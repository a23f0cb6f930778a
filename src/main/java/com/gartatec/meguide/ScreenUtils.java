package com.gartatec.meguide;

import android.content.Context;

/**
 * Facts about the screen that layouts adapt to.
 */
final class ScreenUtils {
    /**
     * The smallest screen width, in dp, from which the screen shows several panes.
     */
    private static final int MULTI_PANE_MIN_WIDTH_DP = 600;

    /**
     * Whether the screen is large enough to show several panes side by side.
     *
     * @param context a Context of the screen
     * @return true when the screen's smallest width is 600 dp or more
     */
    static boolean isMultiPane(final Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= MULTI_PANE_MIN_WIDTH_DP;
    }

    /**
     * The width that content gets, in pixels: the screen's width.
     *
     * @param context a Context of the screen
     * @return the width in pixels
     */
    static int getContentWidthPx(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
