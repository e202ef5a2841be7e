// Stand-in for the Integration Server's NSTrigger, not the real API: its values hold "trigger",
// the trigger's settings, and it depends on the documents it names.
package com.wm.lang.ns;

import com.wm.util.Values;

public class NSTrigger extends NSNode
{
	private final Values values;
	private final NSReference[] dependencies;

	public NSTrigger(String name, Values values, NSName... dependencies)
	{
		super(name, "webMethods/trigger");
		this.values = values;
		this.dependencies = new NSReference[dependencies.length];
		for (int i = 0; i < dependencies.length; i++) this.dependencies[i] = new NSReference(dependencies[i]);
	}

	public Values getValues()
	{
		return values;
	}

	public NSReference[] getDependencies()
	{
		return dependencies;
	}
}
