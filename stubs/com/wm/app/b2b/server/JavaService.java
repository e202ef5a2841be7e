// Stand-in for the Integration Server's JavaService, not the real API: a service "a.b.C:svc"
// whose code is the static method svc(IData) of class a.b.C.
package com.wm.app.b2b.server;

import com.wm.util.Values;

public class JavaService extends BaseService
{
	public JavaService(String name, Values nodeValues)
	{
		super(name, nodeValues);
	}
}
