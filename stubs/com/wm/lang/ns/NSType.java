// Stand-in for the Integration Server's node type, not the real API: "service", "record",
// "webMethods/trigger" and so on.
package com.wm.lang.ns;

public class NSType
{
	private final String value;

	public NSType(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
