/*
 * Shows the broadcasts parsed by BaseBroadcastsAdapter as TodayBroadcastsItemView rows. It reuses
 * a recycled view when one is passed, where the base getView always creates a new view.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.dalterel.view.TodayBroadcastsItemView;

public class TodayBroadcastsAdapter extends BaseBroadcastsAdapter {

    public TodayBroadcastsAdapter(final Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        TodayBroadcastsItemView todayBroadcastsItemView;
        if (convertView == null) {
            todayBroadcastsItemView = new TodayBroadcastsItemView(mContext);
        } else {
            // The cast relies on the adapter having one row type, so any recycled view is a
            // TodayBroadcastsItemView it made.
            todayBroadcastsItemView = (TodayBroadcastsItemView) convertView;
        }
        todayBroadcastsItemView.setData(mItems.get(position));
        return todayBroadcastsItemView;
    }
}
