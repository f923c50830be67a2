// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

/** A titled group of rows; the title may be null. */
public class SectionDescriptor extends FormItemDescriptor
{
	private final List<RowDescriptor> mRows = new ArrayList<>();
	private boolean mMultivalueSection;

	private SectionDescriptor(String tag, String title)
	{
		super(tag, title);
	}

	public static SectionDescriptor newInstance(String tag, String title)
	{
		return new SectionDescriptor(tag, title);
	}

	public void addRow(RowDescriptor row)
	{
		mRows.add(row);
	}

	public List<RowDescriptor> getRows()
	{
		return mRows;
	}

	/** Marks a section whose rows are several values of one field; it renders like any other. */
	public void setMultivalueSection(boolean multivalueSection)
	{
		mMultivalueSection = multivalueSection;
	}
}
