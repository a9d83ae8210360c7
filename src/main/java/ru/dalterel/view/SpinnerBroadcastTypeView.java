/*
 * Spinner row for one BroadcastType. It shows the type's name and keeps the item so callers can
 * read it back through getItem; the item must not be null, since its name is read in the
 * constructor.
 */
package ru.dalterel.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.dalterel.R;
import ru.dalterel.dao.BroadcastType;

public class SpinnerBroadcastTypeView extends LinearLayout
    {
        private final TextView mTvProgramName;
        
        private BroadcastType mItem;
        
        public SpinnerBroadcastTypeView(Context context, BroadcastType item)
        {
            super(context);
            inflate(context, R.layout.view_spinner_broadcast_type, this);
            this.mItem = item;
            mTvProgramName = (TextView)findViewById(R.id.tvProgramName);
            mTvProgramName.setText(mItem.getName());
        }
        
        public BroadcastType getItem()
        {
            return mItem;
        }
        
    }
