// Stand-in for the Integration Server's trigger node, not the real API.
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;
import com.wm.util.Values;

public class Trigger extends NSTrigger
{
	public Trigger(String name, Values values, NSName... dependencies)
	{
		super(name, values, dependencies);
	}
}
