// Stand-in for the Integration Server's NSName, not the real API: a node's full name, such as
// "folder.sub:node".
package com.wm.lang.ns;

public class NSName
{
	private final String name;

	private NSName(String name)
	{
		this.name = name;
	}

	public static NSName create(String name)
	{
		return new NSName(name);
	}

	public String getValue()
	{
		return name;
	}

	public String getFullName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
