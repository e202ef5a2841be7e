// Stand-in for the Integration Server's BaseService, not the real API: a service node whose node
// values hold its settings as strings and, when it has a signature, "sig_in", an NSSignature.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class BaseService extends NSNode
{
	private final Values nodeValues;

	public BaseService(String name, Values nodeValues)
	{
		super(name, "service");
		this.nodeValues = nodeValues;
	}

	public Values getNodeValues()
	{
		return nodeValues;
	}
}
