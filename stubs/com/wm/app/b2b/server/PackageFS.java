// Stand-in for the Integration Server's package file store, not the real API.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

public class PackageFS
{
	public PackageFS(String packageName)
	{
	}

	/** Stores the "record" values as the values of the named document. */
	public void updateDescription(NSName name, Values values)
	{
		((NSRecord) Namespace.current().getNode(name.getFullName())).setValues((Values) values.get("record"));
	}
}
