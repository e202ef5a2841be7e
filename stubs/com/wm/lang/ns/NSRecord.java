// Stand-in for the Integration Server's NSRecord, not the real API: a document type, or a
// signature record, with its values.
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSRecord extends NSNode
{
	private Values values;

	public NSRecord(String name, Values values)
	{
		super(name, "record");
		this.values = values;
	}

	public Values getValues()
	{
		return values;
	}

	public void setValues(Values values)
	{
		this.values = values;
	}
}
