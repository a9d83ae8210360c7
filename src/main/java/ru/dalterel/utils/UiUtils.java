/*
 * Converts dp to pixels through Utils.setDpAsPixels, rounding to the nearest pixel.
 */
package ru.dalterel.utils;

import android.content.Context;

import ru.dalterel.system.Utils;

public class UiUtils {

    public static int convertDip2Pixels(Context context, int dip) {
        return Utils.setDpAsPixels(dip, context);
    }
}
