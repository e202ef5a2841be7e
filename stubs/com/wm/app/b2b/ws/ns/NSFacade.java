// Stand-in for the Integration Server's NSFacade, not the real API.
package com.wm.app.b2b.ws.ns;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Vector;

public class NSFacade
{
	/** "flow" holds "nodes", a Vector of the top-level steps, unless the flow has none. */
	public static Values valuesEncodeFlowSvcImpl(FlowSvcImpl flowService)
	{
		Values flow = new Values();
		if (flowService.getSteps().length > 0) flow.put("nodes", new Vector(Arrays.asList(flowService.getSteps())));
		return new Values("flow", flow);
	}
}
