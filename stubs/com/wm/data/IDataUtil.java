// Stand-in for the Integration Server's IDataUtil, not the real API. A lookup finds the first pair
// with the key and leaves the cursor on it.
package com.wm.data;

public class IDataUtil
{
	public static Object get(IDataCursor cursor, String key)
	{
		return cursor.first(key) ? cursor.getValue() : null;
	}

	public static String getString(IDataCursor cursor, String key)
	{
		return (String) get(cursor, key);
	}

	public static String[] getStringArray(IDataCursor cursor, String key)
	{
		return (String[]) get(cursor, key);
	}

	public static IData getIData(IDataCursor cursor, String key)
	{
		return (IData) get(cursor, key);
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key)
	{
		return (IData[]) get(cursor, key);
	}

	/** Replaces the value of the first pair with the key, or appends a pair. */
	public static void put(IDataCursor cursor, String key, Object value)
	{
		if (cursor.first(key))
		{
			cursor.setValue(value);
			return;
		}
		while (cursor.next());
		cursor.insertAfter(key, value);
	}

	/** Deletes the first pair with the key. */
	public static void remove(IDataCursor cursor, String key)
	{
		if (cursor.first(key)) cursor.delete();
	}
}
