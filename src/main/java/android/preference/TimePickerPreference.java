package android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.pelvitec.Z7.app.CustomDialogPreference;

/**
 * A time of day picked in a dialog, stored as a long: minutes after midnight.
 */
public class TimePickerPreference extends CustomDialogPreference {

    private int mMinutes;
    private TimePicker mTimePicker;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getHour() {
        return mMinutes / 60;
    }

    public int getMinute() {
        return mMinutes % 60;
    }

    private void setMinutes(int minutes) {
        mMinutes = minutes;
        persistLong(minutes);
        notifyChanged();
    }

    @Override
    protected View onCreateDialogView() {
        mTimePicker = new TimePicker(getContext());
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return mTimePicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mTimePicker.setCurrentHour(getHour());
        mTimePicker.setCurrentMinute(getMinute());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            mTimePicker.clearFocus();
            Long minutes = Long.valueOf(mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute());
            if (callChangeListener(minutes)) {
                setMinutes(minutes.intValue());
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Long.valueOf(a.getInt(index, 0));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setMinutes(restoreValue ? (int) getPersistedLong(mMinutes) : ((Long) defaultValue).intValue());
    }
}
