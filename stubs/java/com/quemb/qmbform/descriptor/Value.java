// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

public class Value<T>
{
	private final T mValue;

	public Value(T value)
	{
		mValue = value;
	}

	public T getValue()
	{
		return mValue;
	}
}
