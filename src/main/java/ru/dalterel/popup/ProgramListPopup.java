/*
 * Shows a list of programs from a supplied adapter in a focusable popup of caller-given width,
 * with one row preselected. The constructor stores the listener, adapter, width and position
 * before calling initPopup, which reads all four. Tapping a row passes the adapter item and its
 * index to the listener and dismisses the popup, while keyboard or focus selection only calls the
 * adapter's select. About 100 ms after setup, a posted task focuses the list and moves the
 * selection to the stored position.
 */
package ru.dalterel.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import ru.dalterel.R;
import ru.dalterel.activity.BaseActivity;
import ru.dalterel.adapter.ProgrammPopupAdapter;
import ru.dalterel.dao.BroadcastType;

/**
 * PopupWindow отображения списка программ
 */

public class ProgramListPopup extends PopupWindow {
    OnProgrammSet mOnProgrammSet;
    ProgrammPopupAdapter mProgrammPopupAdapter;
    View view;
    /**
     * Popup width in pixels, and the row selected when the popup opens.
     */
    private int width, position;

    public ProgramListPopup(Context context, ProgrammPopupAdapter programmPopupAdapter, OnProgrammSet onProgrammSet,
                            int width, int position) {
        super(context);

        mOnProgrammSet = onProgrammSet;
        mProgrammPopupAdapter = programmPopupAdapter;
        // Both are assigned before initPopup, which reads them.
        this.width = width;
        this.position = position;

        initPopup(context);
    }

    public void initPopup(Context context) {
        view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.program_list_archive, null);

        final ListView listView = (ListView) view.findViewById(R.id.list);

        listView.setAdapter(mProgrammPopupAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position here is the tapped row, which shadows the field.
                mOnProgrammSet.setDialogChoice(mProgrammPopupAdapter.getItem(position), position);
                dismiss();
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Keeps the adapter's highlighted row in step with the list selection, for example
                // when the selection is moved with a d-pad.
                mProgrammPopupAdapter.select(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((BaseActivity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);

        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable(context.getResources()
                .getColor(android.R.color.transparent)));
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // The width comes from the constructor argument, not from the screen.
        setWidth(width);

        this.setContentView(view);

        // The Handler binds to the calling thread, so that thread must have a Looper, which the UI
        // thread does.
        Handler h = new Handler();

        // Runs after initPopup returns and the content view is set; requestFocusFromTouch lets
        // setSelection highlight the row in touch mode, and position here is the field.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.requestFocusFromTouch();
                listView.setSelection(position);
            }
        }, 100);
    }

    public interface OnProgrammSet {
        void setDialogChoice(BroadcastType type, int position);
    }
}
