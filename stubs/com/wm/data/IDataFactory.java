// Stand-in for the Integration Server's IDataFactory, not the real API.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory
{
	public static IData create()
	{
		return new Values();
	}
}
