// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

import java.util.ArrayList;

public interface DataSourceListener
{
	void onDataSourceLoaded(ArrayList<String> items);
}
