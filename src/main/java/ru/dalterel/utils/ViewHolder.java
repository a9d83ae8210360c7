/*
 * Caches a row's child views by id, so repeated lookups skip findViewById. An id that is not found
 * is not cached and is searched again on every call.
 */
package ru.dalterel.utils;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewHolder {
    private Map<Integer, View> localViewCache = new HashMap<Integer, View>();
    private View mRow;

    public ViewHolder(View row)
    {
        mRow = row;
    }

    public View getViewUsingId(int id)
    {
        View view = localViewCache.get(id);
        if (view == null)
        {
            view = mRow.findViewById(id);
            if(view != null)
                localViewCache.put(id, view);
        }

        return view;
    }
}
