// Stand-in for the Integration Server's NSSignature, not the real API: its values hold the
// "sig_in" and "sig_out" records of a service.
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSSignature
{
	private final Values values;

	public NSSignature(Values values)
	{
		this.values = values;
	}

	public Values getValues()
	{
		return values;
	}
}
