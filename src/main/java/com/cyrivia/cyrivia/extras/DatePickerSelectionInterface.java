package com.cyrivia.cyrivia.extras;

/**
 * Receives the day picked in a DatePickerFragment. The month is 0-based, as in Calendar.
 */
public interface DatePickerSelectionInterface {
    void onDateSelected(int day, int month, int year);
}
