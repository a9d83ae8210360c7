/*
 * Base class for row views backed by a Cursor. Subclasses implement bindCursor, and getId reads
 * the _id column from mCursor, returning -1 while mCursor is null.
 */
package ru.dalterel.view;

import android.content.Context;
import android.database.Cursor;
import android.widget.LinearLayout;

import ru.dalterel.system.Utils;

public abstract class CursorView extends LinearLayout {
	protected Cursor mCursor;
	@SuppressWarnings("UnusedDeclaration")
	public CursorView(Context context) {
		super(context);
	}

	public abstract void bindCursor(Cursor cursor);

	/**
	 * Reads _id from the cursor's current position, so the cursor must still be positioned on this
	 * view's row when getId is called.
	 */
	@Override
	public int getId() {
		return mCursor != null ? Utils.getIntFromCursor(mCursor,
				"_id") : -1;
	}
}
