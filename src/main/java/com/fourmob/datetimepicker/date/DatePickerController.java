package com.fourmob.datetimepicker.date;

/**
 * Callbacks that the date picker views use to report selections and to read the allowed year
 * range, the selected day and the week start.
 */
interface DatePickerController {

	void onYearSelected(int year);

	void onDayOfMonthSelected(int year, int month, int day);

	void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

	void tryVibrate();

	public int getMaxYear();

	public int getMinYear();

	public SimpleMonthAdapter.CalendarDay getSelectedDay();

	public int getFirstDayOfWeek();

}
