/*
 * Shows a date picker dialog opened on a given day and passes the picked day to a listener. The
 * starting day travels in the fragment's arguments, which the system keeps when it re-creates the
 * fragment. The listener is a plain field and is not kept.
 */
package ru.dalterel.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * A date dialog opened on the given day; the month is zero-based, as in Calendar.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DateDialogListener {
        void onDateSet(int year, int month, int day);
    }

    private static final String EXTRA_YEAR = "year", EXTRA_MONTH = "month", EXTRA_DAY = "day";

    private DateDialogListener mListener;

    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_YEAR, year);
        args.putInt(EXTRA_MONTH, month);
        args.putInt(EXTRA_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DateDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new DatePickerDialog(getActivity(), this, args.getInt(EXTRA_YEAR),
                args.getInt(EXTRA_MONTH), args.getInt(EXTRA_DAY));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (mListener != null) {
            // The month is passed on zero-based, as the dialog reports it, so 0 is January; with
            // no listener set, the picked date goes nowhere.
            mListener.onDateSet(year, month, day);
        }
    }
}
