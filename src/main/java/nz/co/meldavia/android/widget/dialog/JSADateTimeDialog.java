package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.R;

/** A simple Dialog that prompts for a Date/Time.
 */
public class JSADateTimeDialog extends JSADialog {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	
	/**
	 * Holds the Calendar given to setDate by reference, and picker changes write into it, so a
	 * caller's Calendar object is changed too.
	 */
	private Calendar mCalendar;
	private boolean mIncludeTime;
	private boolean mIncludeCalendar;

	protected JSADateTimeDialog(Context context) {
		super(context);
	}

	protected JSADateTimeDialog(final Context context, final int style) {
		super(context, style);
	}

	protected JSADateTimeDialog(Context context, boolean positiveButton,
			OnCancelListener onCancelListener) {
		super(context, positiveButton, onCancelListener);
	}

	protected JSADateTimeDialog(Context context, boolean positiveButton,
			OnCancelListener onCancelListener, DialogConfigurator configurator) {
		super(context, positiveButton, onCancelListener, configurator);
	}

	/** Create a Simple Date Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	public static JSADateTimeDialog create
			(final Context context, final int style, final String title) {
        JSADateTimeDialog dialog = new JSADateTimeDialog(context, style);
        dialog.setTitle(title);
        return dialog;
    }
	
	/** Create a Simple Date Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	public static JSADateTimeDialog create(final Context context, final String title) {
		return create(context, title, (Calendar) null);
	}
	
	/** Create a Simple Date/Time Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	@Deprecated
	public static JSADateTimeDialog create(final Context context, final String title, final Date date) {
		return create(context, title, date, true);
	}

	/** Create a Simple Date/Time Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	@Deprecated
	public static JSADateTimeDialog create(final Context context, final String title, final Date date,
			final boolean includeTime) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return create(context, title, calendar, includeTime);
	}
	
	/** Create a Simple Date/Time Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	public static JSADateTimeDialog create(final Context context, final String title, final Calendar calendar) {
		return create(context, title, calendar, true);
	}
	
	/** Create a Simple Date/Time Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	public static JSADateTimeDialog create(final Context context, final String title,
			final Calendar calendar, final boolean includeTime) {
		return create(context, title, calendar, includeTime, null);
	}
	
	/** Create a Simple Date/Time Selection Dialog.
	 * @param context The Context this Dialog is to be running in.
	 */
	public static JSADateTimeDialog create(final Context context, final String title,
			final Calendar calendar, final boolean includeTime, DialogConfigurator configurator) {
		JSADateTimeDialog dialog = new JSADateTimeDialog(context, true, null, configurator);
		dialog.setTitle(title);
		dialog.setDate(calendar != null ? calendar : new GregorianCalendar());
		dialog.setIncludeTime(includeTime);
		// The calendar view is shown only when JSADeviceUtil reports a large device. Otherwise the
		// spinners are used.
		dialog.setIncludeCalendar(JSADeviceUtil.isLarge(context));
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater
				.from(getContext())
				.inflate(R.layout.jsa__datetime_dialog, null);
		mDatePicker = (DatePicker) view.findViewById(R.id.datepicker);
		mTimePicker = (TimePicker) view.findViewById(R.id.timepicker);
        // A null mCalendar fails here, so a date must be set before the dialog is created.
        final Calendar calendar = mCalendar;
        
        if (JSADeviceUtil.isHoneycomb()) {
            Calendar minDate = Calendar.getInstance();
            // Only the year is set. Month, day and time come from the current moment, so the
            // minimum is that date in 1901.
            minDate.set(Calendar.YEAR, 1901);
			mDatePicker.setMinDate(minDate.getTime().getTime());
		}

        setView(view);
		mDatePicker.init(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					updateDate(year, monthOfYear, dayOfMonth);
				}
			}
		);
		
		// The time picker always uses 24-hour display, whatever the device setting.
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				updateTime(hourOfDay, minute);
			}
		});

		// The reflective tweaks run after super.onCreate, so they act on the pickers that are
		// actually in use.
		super.onCreate(savedInstanceState);

		correctShonkyDatePicker(mDatePicker);
		correctShonkyTimePicker(mTimePicker);
		
		// Applies the calendar-view and include-time flags. Setters called before onCreate only
		// stored them, because the pickers were still null.
		updateView();

	}
	
	/**
	 * Only the fields the picker reports are set. Seconds and milliseconds keep their earlier
	 * values.
	 */
	private void updateDate(int year, int monthOfYear, int dayOfMonth) {
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.MONTH, monthOfYear);
		mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	}

	private void updateTime(int hourOfDay, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
	}
	
	/**
	 * Each picker is null-checked because the setters call this before onCreate has inflated the
	 * views.
	 */
	private void updateView() {
		final Calendar calendar = mCalendar;
		
		if (mDatePicker != null) {
			mDatePicker.updateDate(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)
			);
		}

		if (mDatePicker != null && JSADeviceUtil.isHoneycomb()) {
			mDatePicker.setCalendarViewShown(mIncludeCalendar);
        }
		
		if (mTimePicker != null) {
			mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		}
		
		if (mTimePicker != null) {
			mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
		
		if (mTimePicker != null) {
			mTimePicker.setVisibility(mIncludeTime ? View.VISIBLE : View.GONE);
		}
		
	}
	
	/** Gets the {@link java.util.Date Date} currently set in this Dialog.
	 * @return The {@link java.util.Date Date} currently set in this Dialog.
	 */
	public Date getDate() {
		// On API 21 and above the date is read straight from the picker. When the time is
		// included, the picked hour and minute are read from the time picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int dayOfMonth = mDatePicker.getDayOfMonth();
            int month = mDatePicker.getMonth();
            int year = mDatePicker.getYear();

			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, dayOfMonth);
			if (mIncludeTime) {
				calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
				calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
			}

			return calendar.getTime();

		} else {
			// Below API 21 the date comes from mCalendar, which the picker listeners keep up to
			// date, including the picked hour and minute.
			return mCalendar.getTime();
        }
	}
	
	/** Gets the underlying DatePicker. */
	public DatePicker getDatePicker() {
		return mDatePicker;
	}
	
	/** Sets the {@link java.util.Date Date} set in this Dialog.
	 * @param newDate The {@link java.util.Date Date} to be set in this Dialog.  Must not be null.
	 */
	@Deprecated
	public void setDate(final Date newDate) {
		if (newDate == null) {
			throw new IllegalArgumentException();
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(newDate);
		setDate(calendar);
	}
	
	/** Sets the {@link java.util.Calendar Calendar} set in this Dialog.
	 * @param newCalendar The {@link java.util.Calendar Calendar} to be set in this Dialog.
	 * Must not be null.
	 */
	public void setDate(Calendar newCalendar) {
		if (newCalendar == null) {
			throw new IllegalArgumentException();
		}
		// An equal calendar is ignored, so the held object and views stay as they are.
		if (JSAObjectUtil.equals(newCalendar, mCalendar)) {
			return;
		}
		mCalendar = newCalendar;
		updateView();
	}
	
	/** Sets whether or not to prompt for the time in this Dialog.
	 * @param includeTime Whether or not to prompt for the time in this Dialog.
	 */
	public void setIncludeTime(final boolean includeTime) {
		if (includeTime == mIncludeTime) {
			return;
		}
		mIncludeTime = includeTime;
		updateView();
	}
	
	/** Sets whether or not to display a Calendar in this Dialog.
	 * @param includeCalendar Whether to display a Calendar in this Dialog {@code true} or
	 * a Spinner {@code false}.
	 */
	public void setIncludeCalendar(final boolean includeCalendar) {
		if (includeCalendar == mIncludeCalendar) {
			return;
		}
		mIncludeCalendar = includeCalendar;
		updateView();
	}
	
	/**
	 * Reaches hidden DatePicker fields by reflection. If any field or method is missing, the
	 * exception is logged and the rest of the tweaks are skipped, leaving the picker unchanged.
	 */
	private static void correctShonkyDatePicker(final DatePicker datePicker) {
		try {
			// Class.forName throws ClassNotFoundException rather than returning null, and the
			// catch below handles it.
			if (Class.forName("android.widget.NumberPicker") == null) {
				return;
			}

			final Field mDayPickerField = JSAObjectUtil.getDeclaredOrInheritedField(DatePicker.class, "mDayPicker", true);
			final NumberPicker mDayPicker = (NumberPicker) mDayPickerField.get(datePicker);

			final Field mMonthPickerField = JSAObjectUtil.getDeclaredOrInheritedField(DatePicker.class, "mMonthPicker", true);
			final NumberPicker mMonthPicker = (NumberPicker) mMonthPickerField.get(datePicker);

			final Field mYearPickerField = JSAObjectUtil.getDeclaredOrInheritedField(DatePicker.class, "mYearPicker", true);
			final NumberPicker mYearPicker = (NumberPicker) mYearPickerField.get(datePicker);

			((EditText) JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(mDayPicker)).setFocusable(false);
			((EditText) JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(mMonthPicker)).setFocusable(false);
			((EditText) JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(mYearPicker)).setFocusable(false);

			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", new Class[] {int.class}).invoke(mDayPicker, 50);
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", new Class[] {int.class}).invoke(mMonthPicker, 50);
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", new Class[] {int.class}).invoke(mYearPicker, 50);

		} catch (final Exception e) {
			JSALogUtil.d("error correcting shonky date picker", e);
		}
	}

	/**
	 * Works like correctShonkyDatePicker for the hour and minute spinners, with the same behaviour
	 * on failure.
	 */
	private static void correctShonkyTimePicker(final TimePicker timePicker) {
		try {
			if (Class.forName("android.widget.NumberPicker") == null) {
				return;
			}

			final Field mHourPickerField = JSAObjectUtil.getDeclaredOrInheritedField(TimePicker.class, "mHourPicker", true);
			final NumberPicker mHourPicker = (NumberPicker) mHourPickerField.get(timePicker);

			final Field mMinutePickerField = JSAObjectUtil.getDeclaredOrInheritedField(TimePicker.class, "mMinutePicker", true);
			final NumberPicker mMinutePicker = (NumberPicker) mMinutePickerField.get(timePicker);

			((EditText) JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(mHourPicker)).setFocusable(false);
			((EditText) JSAObjectUtil.getDeclaredOrInheritedField(NumberPicker.class, "mText", true).get(mMinutePicker)).setFocusable(false);

			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", new Class[] {int.class}).invoke(mHourPicker, 50);
			JSAObjectUtil.getDeclaredOrInheritedMethod(NumberPicker.class, "setSpeed", new Class[] {int.class}).invoke(mMinutePicker, 50);

		} catch (final Exception e) {
			JSALogUtil.d("error correcting shonky time picker", e);
		}
	}
	
	/**
	 * Keeps the title, calendar and include-time flag in fragment arguments, so the dialog can be
	 * rebuilt from them when the fragment is recreated.
	 */
	public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {
		private static final String CALENDAR = "calendar";
		private static final String INCLUDE_TIME = "include_time";

        public static DialogFragment create(final String title) {
			return create(title, new GregorianCalendar());
		}
		
		@Deprecated
		public static DialogFragment create(final String title, final Date date) {
			// A null Date becomes the current moment.
			final Date controlledDate = (date == null ? new Date() : date);
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(controlledDate);
			return create(title, calendar);
		}
		
		public static DialogFragment create(final String title, final Calendar calendar) {
			// This overload defaults includeTime to false, unlike JSADateTimeDialog.create, which
			// defaults it to true.
			return create(title, (calendar == null ? new GregorianCalendar() : calendar), false);
		}
		
		@Deprecated
		public static DialogFragment create(final String title, final Date date, final boolean includeTime) {
			final Date controlledDate = (date == null ? new Date() : date);
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(controlledDate);
			return create(title, calendar, includeTime);
		}
		
		public static DialogFragment create(final String title, final Calendar calendar, final boolean includeTime) {
			return create(title, (calendar == null ? new GregorianCalendar() : calendar), includeTime, null);
		}
		
		public static DialogFragment create(final String title, final Calendar calendar,
				 final boolean includeTime, final DialogConfigurator configurator) {
			final Calendar controlledCalendar = (calendar == null ? new GregorianCalendar() : calendar);

			DialogFragment fragment = new DialogFragment();
			fragment.putArgumentTitle(title);
			// The Calendar is stored as a Serializable argument, so a restored fragment works on a
			// copy rather than the caller's object.
			fragment.putArgumentSerializable(CALENDAR, controlledCalendar);
			fragment.putArgumentBoolean(INCLUDE_TIME, includeTime);
			return fragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {

            final JSADateTimeDialog dialog;

            int theme = getArgumentTheme();
            String title = getArgumentTitle();
            // May be null if the argument is absent. The null check below then keeps the date set
            // by create.
            Calendar calendar = (Calendar) getArgumentSerializable(CALENDAR);
            boolean includeTime = getArgumentBoolean(INCLUDE_TIME, false);

            // A theme of 0 means no theme argument was given, so the default constructor is used.
            if (theme != 0) {
                dialog = JSADateTimeDialog.create(getActivity(), theme, title);
            } else {
                // This path always sets a current date first, so the dialog has a calendar even if
                // the argument is missing.
                dialog = JSADateTimeDialog.create(getActivity(), title);
            }

			if (calendar != null) {
				dialog.setDate(calendar);
			}

			dialog.setIncludeTime(includeTime);

			return dialog;

		}

        @Override
        public JSADateTimeDialog getDialog() {
            return (JSADateTimeDialog) super.getDialog();
        }
    }

}
