// Stand-in for the Integration Server's FlowElement, not the real API: a flow step (INVOKE,
// SEQUENCE, MAP...) with its values and child steps. An INVOKE's values hold "service", and a
// disabled step's hold "disabled" = "true".
package com.wm.lang.flow;

import com.wm.util.Values;

public class FlowElement
{
	private final String flowType;
	private final Values values;
	private final FlowElement[] nodes;

	public FlowElement(String flowType, Values values, FlowElement... nodes)
	{
		this.flowType = flowType;
		this.values = values;
		this.nodes = nodes;
	}

	public String getFlowType()
	{
		return flowType;
	}

	public Values getValues()
	{
		return values;
	}

	public int getNodeCount()
	{
		return nodes.length;
	}

	public FlowElement getNodeAt(int i)
	{
		return nodes[i];
	}
}
