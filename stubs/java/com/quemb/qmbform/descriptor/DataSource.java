// Stand-in for the QMBForm library (com.quemb.qmbform), not the real library: written from the
// app's calls, not recalled from the real library's source.
package com.quemb.qmbform.descriptor;

/** Supplies the options of a picker row; asked each time the picker opens. */
public interface DataSource
{
	void loadData(DataSourceListener listener);
}
