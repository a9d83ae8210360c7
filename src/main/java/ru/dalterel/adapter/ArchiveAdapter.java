/*
 * Shows each broadcast in the inherited list as an ArchiveItemView row. It binds the item at the
 * requested position on every call.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.dalterel.view.ArchiveItemView;

public class ArchiveAdapter extends BaseBroadcastsAdapter {

    public ArchiveAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArchiveItemView archiveItem;
        // A recycled view is reused and rebound, so it must not keep state from its earlier item.
        if (convertView == null) {
            archiveItem = new ArchiveItemView(mContext);
        } else {
            archiveItem = (ArchiveItemView) convertView;
        }
        archiveItem.setData(mItems.get(position));
        return archiveItem;
    }
}
