package demo;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The Java service demo.Greeting:hello of the Demo package that Start adds. Its class file is what
 * QA's checks read: shout is used by nothing, and hello calls printStackTrace.
 */
public final class Greeting
{
	public static final void hello(IData pipeline)
	{
		IDataCursor cursor = pipeline.getCursor();
		try {
			IDataUtil.put(cursor, "greeting", format(IDataUtil.getString(cursor, "name")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		cursor.destroy();
	}

	private static String format(String name)
	{
		return "Hello " + name;
	}

	private static String shout(String name)
	{
		return format(name).toUpperCase();
	}
}
