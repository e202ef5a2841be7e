// Stand-in for the Integration Server's NSPackage, not the real API.
package com.wm.lang.ns;

public class NSPackage
{
	private final String name;

	public NSPackage(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
