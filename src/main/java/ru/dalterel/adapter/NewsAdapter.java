/*
 * A BaseCursorAdapter that creates a NewsItemView per row, each holding the menu-click listener
 * passed to the constructor.
 */
package ru.dalterel.adapter;

import android.content.Context;

import ru.dalterel.view.NewsItemView;

public class NewsAdapter extends BaseCursorAdapter<NewsItemView>{

    private NewsItemView.OnNewsMenuClickListener mListenerAdapter;

    public NewsAdapter(Context context, NewsItemView.OnNewsMenuClickListener listenerAdapter) {
        super(context, null, true);
        mListenerAdapter = listenerAdapter;
    }

    @Override
    protected NewsItemView createView(Context context) {
        return new NewsItemView(context, mListenerAdapter);
    }
}
