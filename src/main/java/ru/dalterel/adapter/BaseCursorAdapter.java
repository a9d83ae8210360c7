/*
 * Lets a list adapter be written by supplying only the row view. newView delegates creation to
 * createView, and bindView hands each recycled row the cursor, positioned on that row, through
 * CursorView.bindCursor. Every view that createView returns must therefore be a CursorView.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import ru.dalterel.view.CursorView;

/**
 * A cursor adapter whose rows are CursorViews made by createView and bound through bindCursor.
 */
public abstract class BaseCursorAdapter<T extends CursorView> extends CursorAdapter {

    public BaseCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
    }

    protected abstract T createView(Context context);

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createView(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((CursorView) view).bindCursor(cursor);
    }
}
