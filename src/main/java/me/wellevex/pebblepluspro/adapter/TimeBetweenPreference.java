/*
 * Edits a quiet-time range as two "HH:mm" strings in a preference dialog. onBindDialogView loads
 * the stored start and end times into two buttons. A click stores the button id in ButtonId and
 * opens a TimePickerDialog, whose listener writes the chosen time back to that same button. On a
 * positive close both strings are committed to shared preferences and the summary is rebuilt.
 * nextDay() compares the two times to choose the "next day" wording for the summary and the end
 * label.
 */
package me.wellevex.pebblepluspro.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.common.Constants;

public class TimeBetweenPreference extends DialogPreference {
	private String Tag=getClass().getSimpleName();
	Button startTimeButton;
	Button endTimeButton;
	TextView endTimeTextView;
	Context context;
	int ButtonId;
	TimePickerDialog timePickerDialog;
	public TimeBetweenPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.customdatelayout);
		this.context=context;
	}
	
	/**
	 * Takes the text before the first colon, so "22:00" gives 22; without a colon the whole text
	 * is parsed, and getMinute then throws.
	 */
	public static int getHour(String time) {
		return Integer.parseInt(time.split(":")[0]);
	}
	
	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}
	
	View.OnClickListener timeOnClick=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Shared with mTimeSetListener so that the picked time goes back to the clicked
			// button; any id other than the start button counts as the end button.
			ButtonId=v.getId();
			String time=null;
			if(ButtonId==R.id.startTimeButton)
			{
				time=startTimeButton.getText().toString();
			}
			else
				time=endTimeButton.getText().toString();
			// Opens at the button's current time, in 12-hour mode because the last argument is
			// false.
			timePickerDialog=new TimePickerDialog(getContext(),mTimeSetListener,getHour(time),getMinute(time),false);
	        timePickerDialog.show();
		}
		
	};
	
    private TimePickerDialog.OnTimeSetListener mTimeSetListener=
		new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	// Zero-padded to match the stored format, e.g. 7 and 5 give "07:05".
        	String time=String.format("%02d:%02d", hourOfDay,minute);
        	switch(ButtonId)
			{
			case R.id.startTimeButton:
				startTimeButton.setText(time);
				Log.d(Tag, String.format("Choose start time %s", time));
				break;
			case R.id.endTimeButton:
				endTimeButton.setText(time);
				Log.d(Tag, String.format("Choose end time %s", time));
				break;
			}
        	if(nextDay())
			{
				endTimeTextView.setText(R.string.nextDay);
			}
			else {
				endTimeTextView.setText(R.string.endTime);
			}
        }
    };
	
	@Override
	public void onBindView(View view) {
		// The times come from stored preferences, so the summary shows what was last committed.
		String summary=String.format(context.getString(nextDay()?R.string.cfg_quiet_time_next_summary : R.string.cfg_quiet_time_summary),
				getSharedPreferences().getString(context.getString(R.string.key_start_time), Constants.DEFAULT_START_TIME),
				getSharedPreferences().getString(context.getString(R.string.key_end_time), Constants.DEFAULT_END_TIME));
		
		setSummary(summary);
		super.onBindView(view);
	}
	
	@Override
	public void onBindDialogView(View view) {
		super.onBindDialogView(view);
	
		startTimeButton=(Button) view.findViewById(R.id.startTimeButton);
		endTimeButton=(Button) view.findViewById(R.id.endTimeButton);
		
		String startTime=getSharedPreferences().getString(context.getString(R.string.key_start_time), Constants.DEFAULT_START_TIME);
		String endTime=getSharedPreferences().getString(context.getString(R.string.key_end_time), Constants.DEFAULT_END_TIME);
		
		startTimeButton.setText(startTime);
		endTimeButton.setText(endTime);
		startTimeButton.setOnClickListener(timeOnClick);
		endTimeButton.setOnClickListener(timeOnClick);
		endTimeTextView=(TextView) view.findViewById(R.id.endTimeTextView);
		// Only the next-day text is set here; otherwise the label keeps the text from the layout.
		if(nextDay())
		{
			endTimeTextView.setText(R.string.nextDay);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Nothing is written on a negative result, so cancelling discards the times picked in
			// the dialog.
			getEditor().putString(context.getString(R.string.key_start_time), startTimeButton.getText().toString()).commit();
			getEditor().putString(context.getString(R.string.key_end_time), endTimeButton.getText().toString()).commit();
			String summary=String.format(context.getString(nextDay()?R.string.cfg_quiet_time_next_summary
					: R.string.cfg_quiet_time_summary),
					startTimeButton.getText().toString(), endTimeButton.getText().toString());
			setSummary(summary);
		}
	}
	
	private boolean nextDay() {
		String startTime=Constants.DEFAULT_START_TIME;
		String endTime=Constants.DEFAULT_END_TIME;
		// Before the dialog is bound the button fields are null, so this throws and the stored
		// values are used instead.
		try {
			startTime=startTimeButton.getText().toString();
			endTime=endTimeButton.getText().toString();
		}
		catch (Exception e) {
			startTime=getSharedPreferences().getString(context.getString(R.string.key_start_time), startTime);
			endTime=getSharedPreferences().getString(context.getString(R.string.key_end_time), endTime);
		}
		
		// Both dates use the same dummy day, so only hour and minute decide the order. For
		// example, with start 22:00 and end 08:00 the end is before the start, so the result is
		// true; equal times give false.
		Date quietStart = new Date(0, 0, 0, getHour(startTime), getMinute(startTime));
		Date quietEnd = new Date(0, 0, 0, getHour(endTime), getMinute(endTime));

		return quietEnd.before(quietStart);
	}
}
