// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform;

import com.quemb.qmbform.descriptor.FormItemDescriptor;

public interface OnFormRowClickListener
{
	void onFormRowClick(FormItemDescriptor itemDescriptor);
}
