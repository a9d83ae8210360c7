/*
 * Backs a dropdown of BroadcastType entries held in mItems. The list is filled from a cursor
 * through BroadcastType.getAllFromCursor or set directly, and each change notifies the view.
 * getView inflates the row layout only when no recycled view is passed. It shows the first entry
 * in bold and the others in normal weight.
 */
package ru.dalterel.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dalterel.R;
import ru.dalterel.dao.BroadcastType;

public class ProgrammPopupAdapter extends ArrayAdapter<BroadcastType> {

    private Context mContext;

    private List<BroadcastType> mItems;

    /**
     * Stored by select; getView does not read it.
     */
    private int selected = 0;

    public ProgrammPopupAdapter(Context context) {
        super(context, R.layout.view_spinner_broadcast_type);
        mItems = new ArrayList<>();
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast requires the adapter to be built with an Activity context.
            convertView = ((Activity) mContext).getLayoutInflater()
                    .inflate(R.layout.view_archive_spinner_dropdown,
                            parent, false);
        }
        TextView tvProgramName = (TextView) convertView.findViewById(R.id.tvProgramName);
        // Each bind sets the weight both ways, because a recycled row may have been bold at
        // position 0.
        if (position == 0) {
             tvProgramName.setTypeface(null, Typeface.BOLD);
        } else {
             tvProgramName.setTypeface(null, Typeface.NORMAL);

        }
        tvProgramName.setText(mItems.get(position).getName());
        return convertView;
    }

    @Override
    public int getCount() {
        // Overridden together with getItem, so counts and items come from mItems rather than from
        // the ArrayAdapter's own storage.
        return mItems.size();
    }

    @Override
    public BroadcastType getItem(int position) {
        return mItems.get(position);
    }

    public void changeCursor(Cursor cursor) {
        // Replaces the whole list, so a cursor with no rows empties the dropdown.
        mItems = BroadcastType.getAllFromCursor(cursor);
        notifyDataSetChanged();
    }

    public void changeData(List<BroadcastType> data){
        // Keeps the caller's list by reference.
        mItems = data;
        notifyDataSetChanged();
    }

    public void select(int position) {
        selected = position;
    }
}
