/*
 * A dialog preference that stores a whole number chosen with a NumberPicker, bounded by the
 * minValue and maxValue XML attributes. The platform calls onSetInitialValue to load
 * mSelectedValue. It calls onPrepareDialogBuilder to build a fresh picker set to that value each
 * time the dialog opens, and onDialogClosed to persist the pick on confirm. The summary shows the
 * stored number after loading and after each saved pick.
 */
package net.ixbedor.android.accessories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import net.ixbedor.android.yDash_gt.R;

public class VNTNumberPickerPreference extends DialogPreference
{
	private final int mMaxValue;
	private final int mMinValue;
	public int mSelectedValue;

	private static final int MIN_VALUE = 0;
	private static final int MAX_VALUE = 100;

	private NumberPicker mNumberPicker;

	public VNTNumberPickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VNTNumberPickerPreference);

		// Bounds are read once from XML and fall back to MIN_VALUE and MAX_VALUE, 0 and 100, when
		// the attributes are absent.
		mMinValue = attributes.getInt(R.styleable.VNTNumberPickerPreference_minValue, MIN_VALUE);
		mMaxValue = attributes.getInt(R.styleable.VNTNumberPickerPreference_maxValue, MAX_VALUE);

		attributes.recycle();
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		// On restore the saved int is read, or 0 when none is stored; otherwise the default that
		// onGetDefaultValue parsed from the XML is used.
		mSelectedValue = restore ? getPersistedInt(0) : (Integer) defaultValue;

		updateSummary();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray attributes, int index)
	{
		return attributes.getInteger(index, 0);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		mNumberPicker = new NumberPicker(getContext());

		mNumberPicker.setMinValue(mMinValue);
		mNumberPicker.setMaxValue(mMaxValue);
		mNumberPicker.setValue(mSelectedValue);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mNumberPicker.setLayoutParams(params);

		LinearLayout ll = new LinearLayout(getContext());
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(params2);

		ll.setGravity(Gravity.CENTER);
		ll.addView(mNumberPicker);

		builder.setView(ll);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// A cancelled dialog, or a preference that does not persist, keeps the old value and drops
		// the picker's choice.
		if (positiveResult && shouldPersist())
		{
			mSelectedValue = mNumberPicker.getValue();
			persistInt(mSelectedValue);

			updateSummary();
		}
	}

	private void updateSummary()
	{
		// Appending a space turns the int into text, e.g. 42 becomes "42 ".
		super.setSummary(mSelectedValue + " ");
	}

	@Override
	public void setSummary(int summaryReference)
	{
		super.setSummary(summaryReference + " ");
	}


    /**
     * Changes only the in-memory value: nothing is persisted and the summary is not refreshed, but
     * the next dialog opens on this value.
     */
    public void setValue(int value) {
        mSelectedValue = value;
    }

}
