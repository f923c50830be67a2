// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;
import java.util.List;

public class FormDescriptor
{
	private final List<SectionDescriptor> mSections = new ArrayList<>();

	public static FormDescriptor newInstance()
	{
		return new FormDescriptor();
	}

	public void addSection(SectionDescriptor section)
	{
		mSections.add(section);
	}

	public List<SectionDescriptor> getSections()
	{
		return mSections;
	}
}
