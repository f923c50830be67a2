// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

import com.quemb.qmbform.OnFormRowClickListener;

/** Common part of sections and rows: a tag, a title and an own click listener. */
public abstract class FormItemDescriptor
{
	private String mTag;
	private String mTitle;
	private OnFormRowClickListener mOnFormRowClickListener;

	FormItemDescriptor(String tag, String title)
	{
		mTag = tag;
		mTitle = title;
	}

	public String getTag()
	{
		return mTag;
	}

	public void setTag(String tag)
	{
		mTag = tag;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public OnFormRowClickListener getOnFormRowClickListener()
	{
		return mOnFormRowClickListener;
	}

	public void setOnFormRowClickListener(OnFormRowClickListener listener)
	{
		mOnFormRowClickListener = listener;
	}
}
