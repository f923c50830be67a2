// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

/**
 * One form row. The row type names the view FormManager renders: "text", "textView", "password",
 * other text types, "booleanSwitch", "booleanCheck", "selectorPickerDialog", "date", "time",
 * "integerSlider" and "button".
 */
public class RowDescriptor extends FormItemDescriptor
{
	private final String mRowType;
	private final String mHint;
	private Value<?> mValue;
	private boolean mDisabled;
	private DataSource mDataSource;

	private RowDescriptor(String tag, String rowType, String title, String hint, Value<?> value)
	{
		super(tag, title);
		mRowType = rowType;
		mHint = hint;
		mValue = value;
	}

	public static RowDescriptor newInstance(String tag, String rowType, String title)
	{
		return new RowDescriptor(tag, rowType, title, null, null);
	}

	public static RowDescriptor newInstance(String tag, String rowType, String title, Value<?> value)
	{
		return new RowDescriptor(tag, rowType, title, null, value);
	}

	public static RowDescriptor newInstance(String tag, String rowType, String title, String hint, Value<?> value)
	{
		return new RowDescriptor(tag, rowType, title, hint, value);
	}

	public String getRowType()
	{
		return mRowType;
	}

	public String getHint()
	{
		return mHint;
	}

	public Value<?> getValue()
	{
		return mValue;
	}

	public void setValue(Value<?> value)
	{
		mValue = value;
	}

	public boolean isDisabled()
	{
		return mDisabled;
	}

	public void setDisabled(boolean disabled)
	{
		mDisabled = disabled;
	}

	public DataSource getDataSource()
	{
		return mDataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		mDataSource = dataSource;
	}
}
