/*
 * A BaseCursorAdapter that builds an InterviewItemView for each row. Every view is handed the
 * click listener that was given to the constructor.
 */
package ru.dalterel.adapter;

import android.content.Context;

import ru.dalterel.view.InterviewItemView;

public class InterviewsAdapter extends BaseCursorAdapter<InterviewItemView> {

    private InterviewItemView.OnInterviewClickListener mListenerAdapter;

    public InterviewsAdapter(final Context context, final InterviewItemView.OnInterviewClickListener listenerAdapter) {
        super(context, null, true);
        mListenerAdapter = listenerAdapter;
    }

    @Override
    protected InterviewItemView createView(final Context context) {
        // The same listener instance is shared by every row view.
        return new InterviewItemView(context, mListenerAdapter);
    }
}
