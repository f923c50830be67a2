// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quemb.qmbform.descriptor.FormDescriptor;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Renders a FormDescriptor into a ListView: a header per section and one view per row, built once
 * in code and kept (not recycled), so edits and focus survive scrolling. User edits replace the
 * row's Value and are reported to the value-changed listener; updateRows() shows values and
 * disabled states set on the descriptors afterwards.
 */
public class FormManager
{
	private static final int SLIDER_MAX = 10;

	private Context mContext;
	private final List<FormItemDescriptor> mItems = new ArrayList<>();
	private final List<View> mViews = new ArrayList<>();
	private OnFormRowClickListener mOnFormRowClickListener;
	private OnFormRowValueChangedListener mOnFormRowValueChangedListener;
	private boolean mBinding;

	/** The views of one row: title, the shown value (pickers, date, time, slider) and the input. */
	private static class Cell
	{
		TextView title;
		TextView value;
		View control;
		ColorStateList valueColors;
	}

	public void setup(FormDescriptor formDescriptor, ListView listView, Context context)
	{
		mContext = context;
		mItems.clear();
		mViews.clear();
		for (SectionDescriptor section : formDescriptor.getSections())
		{
			mItems.add(section);
			mViews.add(createSectionView(section));
			for (RowDescriptor row : section.getRows())
			{
				mItems.add(row);
				mViews.add(createRowView(row));
			}
		}
		updateRows();

		listView.setItemsCanFocus(true);
		listView.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return mItems.size();
			}

			@Override
			public Object getItem(int position)
			{
				return mItems.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public int getItemViewType(int position)
			{
				return AdapterView.ITEM_VIEW_TYPE_IGNORE;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return mViews.get(position);
			}
		});
	}

	public void setOnFormRowClickListener(OnFormRowClickListener listener)
	{
		mOnFormRowClickListener = listener;
	}

	public void setOnFormRowValueChangedListener(OnFormRowValueChangedListener listener)
	{
		mOnFormRowValueChangedListener = listener;
	}

	/** Shows every row's current value and disabled state again. */
	public void updateRows()
	{
		for (int i = 0; i < mItems.size(); i++)
		{
			if (mItems.get(i) instanceof RowDescriptor)
			{
				bind((RowDescriptor) mItems.get(i), mViews.get(i));
			}
		}
	}

	private int dp(int value)
	{
		return Math.round(value * mContext.getResources().getDisplayMetrics().density);
	}

	private View createSectionView(SectionDescriptor section)
	{
		TextView header = new TextView(mContext);
		header.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setPadding(dp(16), dp(12), dp(16), dp(4));
		if (section.getTitle() != null)
		{
			header.setText(section.getTitle());
		}
		return header;
	}

	private View createRowView(final RowDescriptor row)
	{
		final LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(dp(16), dp(8), dp(16), dp(8));
		layout.setMinimumHeight(dp(48));

		final Cell cell = new Cell();
		cell.title = new TextView(mContext);
		cell.title.setText(row.getTitle());
		cell.title.setVisibility(row.getTitle() == null ? View.GONE : View.VISIBLE);
		layout.addView(cell.title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		String type = row.getRowType() == null ? "" : row.getRowType();
		switch (type)
		{
		case "booleanSwitch":
		case "booleanCheck":
			CompoundButton check = type.equals("booleanSwitch") ? new Switch(mContext) : new CheckBox(mContext);
			check.setOnCheckedChangeListener((button, checked) -> changeValue(row, new Value<>(checked)));
			cell.control = check;
			layout.addView(check);
			break;
		case "button":
			Button button = new Button(mContext);
			button.setText(row.getTitle());
			button.setOnClickListener(v -> onRowClick(row));
			cell.title.setVisibility(View.GONE);
			cell.control = button;
			layout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			break;
		case "integerSlider":
			SeekBar slider = new SeekBar(mContext);
			slider.setMax(SLIDER_MAX);
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						changeValue(row, new Value<>(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			cell.control = slider;
			layout.addView(slider, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			cell.value = new TextView(mContext);
			cell.value.setPadding(dp(8), 0, 0, 0);
			layout.addView(cell.value);
			break;
		case "selectorPickerDialog":
		case "date":
		case "time":
			cell.value = new TextView(mContext);
			cell.value.setGravity(Gravity.END);
			cell.value.setHint(row.getHint());
			layout.addView(cell.value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			break;
		default:
			EditText editText = new EditText(mContext);
			editText.setInputType(inputType(type));
			editText.setHint(row.getHint());
			editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					changeValue(row, new Value<>(s.toString()));
				}
			});
			cell.control = editText;
			layout.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
			break;
		}

		layout.setTag(cell);
		layout.setOnClickListener(v -> onRowClick(row));
		return layout;
	}

	/** Text rows: the input kind follows the row type's name ("password", "number", "TYPE_NUMBER", ...). */
	private static int inputType(String rowType)
	{
		String type = rowType.toLowerCase(Locale.US);
		if (type.contains("password"))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (type.contains("number") || type.contains("integer"))
			return InputType.TYPE_CLASS_NUMBER;
		if (type.contains("email"))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		if (type.contains("phone"))
			return InputType.TYPE_CLASS_PHONE;
		if (type.contains("url"))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		if (type.equals("textview") || type.contains("multiline"))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		return InputType.TYPE_CLASS_TEXT;
	}

	private void bind(RowDescriptor row, View view)
	{
		Cell cell = (Cell) view.getTag();
		Object value = row.getValue() == null ? null : row.getValue().getValue();
		boolean enabled = !row.isDisabled();

		mBinding = true;
		view.setEnabled(enabled);
		// A read-only row keeps its title in the normal text colour, and its value, the form's
		// content, in the secondary text colour rather than the faint disabled one.
		if (cell.control != null)
		{
			cell.control.setEnabled(enabled);
		}
		TextView shown = cell.control instanceof EditText ? (EditText) cell.control : cell.value;
		if (shown != null)
		{
			if (cell.valueColors == null)
			{
				cell.valueColors = shown.getTextColors();
			}
			shown.setTextColor(enabled ? cell.valueColors : ColorStateList.valueOf(secondaryTextColor()));
		}
		if (cell.control instanceof EditText)
		{
			String text = value == null ? "" : value.toString();
			EditText editText = (EditText) cell.control;
			if (!text.equals(editText.getText().toString()))
			{
				editText.setText(text);
			}
		}
		else if (cell.control instanceof CompoundButton)
		{
			((CompoundButton) cell.control).setChecked(Boolean.TRUE.equals(value));
		}
		else if (cell.control instanceof SeekBar)
		{
			int progress = value instanceof Integer ? (Integer) value : 0;
			((SeekBar) cell.control).setProgress(progress);
			cell.value.setText(String.valueOf(progress));
		}
		else if (cell.value != null)
		{
			cell.value.setEnabled(enabled);
			cell.value.setText(format(row.getRowType(), value));
		}
		mBinding = false;
	}

	private int secondaryTextColor()
	{
		TypedArray attributes = mContext.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		int color = attributes.getColorStateList(0).getDefaultColor();
		attributes.recycle();
		return color;
	}

	private String format(String rowType, Object value)
	{
		if (value instanceof Date && "date".equals(rowType))
			return DateFormat.getDateFormat(mContext).format((Date) value);
		if (value instanceof Date && "time".equals(rowType))
			return DateFormat.getTimeFormat(mContext).format((Date) value);
		return value == null ? "" : value.toString();
	}

	/** A user edit: the row takes the new value, the listener hears old and new, the row is shown again. */
	private void changeValue(RowDescriptor row, Value<?> newValue)
	{
		if (mBinding)
		{
			return;
		}
		Value<?> oldValue = row.getValue() != null ? row.getValue() : new Value<>(null);
		row.setValue(newValue);
		if (mOnFormRowValueChangedListener != null)
		{
			mOnFormRowValueChangedListener.onValueChanged(row, oldValue, newValue);
		}
		bind(row, mViews.get(mItems.indexOf(row)));
	}

	private void onRowClick(final RowDescriptor row)
	{
		if ("selectorPickerDialog".equals(row.getRowType()) && row.getDataSource() != null)
		{
			row.getDataSource().loadData(items -> {
				final String[] names = items.toArray(new String[0]);
				new AlertDialog.Builder(mContext)
						.setTitle(row.getTitle())
						.setItems(names, (dialog, which) -> changeValue(row, new Value<>(names[which])))
						.show();
			});
		}
		else if ("date".equals(row.getRowType()))
		{
			final Calendar calendar = calendarOf(row);
			new DatePickerDialog(mContext, (picker, year, month, day) -> {
				calendar.set(year, month, day);
				changeValue(row, new Value<>(calendar.getTime()));
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		}
		else if ("time".equals(row.getRowType()))
		{
			// Only the time of day changes; the date of the row's value is kept.
			final Calendar calendar = calendarOf(row);
			new TimePickerDialog(mContext, (picker, hour, minute) -> {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				changeValue(row, new Value<>(calendar.getTime()));
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(mContext)).show();
		}

		if (row.getOnFormRowClickListener() != null)
		{
			row.getOnFormRowClickListener().onFormRowClick(row);
		}
		if (mOnFormRowClickListener != null)
		{
			mOnFormRowClickListener.onFormRowClick(row);
		}
	}

	private static Calendar calendarOf(RowDescriptor row)
	{
		Calendar calendar = Calendar.getInstance();
		if (row.getValue() != null && row.getValue().getValue() instanceof Date)
		{
			calendar.setTime((Date) row.getValue().getValue());
		}
		return calendar;
	}
}
