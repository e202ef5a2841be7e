// Stand-in for the Integration Server's flow service, not the real API: a service made of steps.
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowElement;
import com.wm.util.Values;

public class FlowSvcImpl extends BaseService
{
	private final FlowElement[] steps;

	public FlowSvcImpl(String name, Values nodeValues, FlowElement... steps)
	{
		super(name, nodeValues);
		this.steps = steps;
	}

	/** The top-level steps. */
	public FlowElement[] getSteps()
	{
		return steps;
	}
}
