package com.cyrivia.cyrivia.extras;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog for the report forms. It opens on today, or on the day given to
 * selectedDayPreviously, and reports exactly one date per opening to its delegate: it has no
 * cancel button, because the forms count openings and selections to decide when to open it.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String MILLIS = "MILLIS";

    public DatePickerSelectionInterface delegate;

    public DatePickerFragment() {
    }

    public static DatePickerFragment selectedDayPreviously(long millis) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(MILLIS, millis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        if (getArguments() != null)
            calendar.setTimeInMillis(getArguments().getLong(MILLIS));
        if (delegate == null && getActivity() instanceof DatePickerSelectionInterface)
            delegate = (DatePickerSelectionInterface) getActivity();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                ((DatePickerDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            }
        });
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (delegate != null) {
            DatePickerSelectionInterface selected = delegate;
            delegate = null;
            selected.onDateSelected(day, month, year);
        }
    }
}
