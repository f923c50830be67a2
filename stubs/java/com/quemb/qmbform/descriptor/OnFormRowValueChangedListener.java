// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

public interface OnFormRowValueChangedListener
{
	void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue);
}
