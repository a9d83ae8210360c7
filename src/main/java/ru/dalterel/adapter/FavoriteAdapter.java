/*
 * Lists favourites through BaseCursorAdapter, with a FavoriteItemView per row. Each row view gets
 * this adapter as its menu listener. A menu click is passed on, with the clicked view, to the
 * OnMenuClickListenerAdapter given to the constructor.
 */
package ru.dalterel.adapter;

import android.content.Context;
import android.view.View;

import ru.dalterel.view.FavoriteItemView;

public class FavoriteAdapter extends BaseCursorAdapter<FavoriteItemView>
        implements FavoriteItemView.OnMenuClickListener {

    private FavoriteAdapter.OnMenuClickListenerAdapter mListenerAdapter;

    public FavoriteAdapter(Context context, FavoriteAdapter.OnMenuClickListenerAdapter listenerAdapter) {
        super(context, null, true);
        mListenerAdapter = listenerAdapter;
    }

    @Override
    protected FavoriteItemView createView(Context context) {
        return new FavoriteItemView(context, this);
    }

    @Override
    public void setOnMenuClick(View v) {
        // With a null listener, menu clicks do nothing.
        if (mListenerAdapter != null) {
            mListenerAdapter.setOnMenuClickAdapter(v);
        }
    }

    /**
     * Lets the owner of the list handle a row's menu click without implementing FavoriteItemView's
     * listener itself.
     */
    public interface OnMenuClickListenerAdapter {
        void setOnMenuClickAdapter(View v);
    }
}
