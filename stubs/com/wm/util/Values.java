// Stand-in for the Integration Server's Values, not the real API: an ordered list of key/value
// pairs in which a key may repeat, and the only IData of the stand-in.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Arrays;

public class Values implements IData
{
	private final ArrayList keys = new ArrayList();
	private final ArrayList values = new ArrayList();

	/** Takes the first pairs as key, value, key, value... */
	public Values(Object... pairs)
	{
		for (int i = 0; i + 1 < pairs.length; i += 2) put((String) pairs[i], pairs[i + 1]);
	}

	public IDataCursor getCursor()
	{
		return new Cursor();
	}

	/** The value of the first pair with the key, or null. */
	public Object get(String key)
	{
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public Object getValue(String key)
	{
		return get(key);
	}

	/** Replaces the value of the first pair with the key, or appends a pair. */
	public void put(String key, Object value)
	{
		int i = keys.indexOf(key);
		if (i < 0)
		{
			keys.add(key);
			values.add(value);
		}
		else values.set(i, value);
	}

	public void setValue(String key, Object value)
	{
		put(key, value);
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer("{");
		for (int i = 0; i < keys.size(); i++)
		{
			Object v = values.get(i);
			b.append(i > 0 ? ", " : "").append(keys.get(i)).append('=');
			b.append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v);
		}
		return b.append('}').toString();
	}

	private class Cursor implements IDataCursor
	{
		private int pos = -1;

		public boolean next()
		{
			if (!hasMoreData()) return false;
			pos++;
			return true;
		}

		public boolean hasMoreData()
		{
			return pos + 1 < keys.size();
		}

		public String getKey()
		{
			return (String) keys.get(pos);
		}

		public Object getValue()
		{
			return values.get(pos);
		}

		public void setValue(Object value)
		{
			values.set(pos, value);
		}

		public void insertAfter(String key, Object value)
		{
			pos++;
			keys.add(pos, key);
			values.add(pos, value);
		}

		public boolean first(String key)
		{
			int i = keys.indexOf(key);
			if (i >= 0) pos = i;
			return i >= 0;
		}

		public void delete()
		{
			keys.remove(pos);
			values.remove(pos);
			pos--;
		}

		public void destroy()
		{
		}
	}
}
