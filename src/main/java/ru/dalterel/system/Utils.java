/*
 * Small static helpers: reading a named column from a cursor's current row, wiring one click
 * listener to several views, preparing text for HTML display, converting dp to pixels and
 * URL-encoding.
 */
package ru.dalterel.system;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    public static int getIntFromCursor(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    public static long getLongFromCursor(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public static String getStringFromCursor(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * Sets the listener on each of the views with the given ids below root.
     */
    public static void setOnClick(View root, View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            root.findViewById(id).setOnClickListener(listener);
        }
    }

    /**
     * Html.fromHtml drops plain line breaks, so they become <br> tags.
     */
    public static String changeHTMLFormat(String text) {
        // A CRLF pair is folded first so it becomes one <br>: "a\r\nb" gives "a<br>b"; a lone \r
        // stays.
        return text.replace("\r\n", "\n").replace("\n", "<br>");
    }

    public static int setDpAsPixels(int dp, Context context) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding, so a space becomes '+'.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
