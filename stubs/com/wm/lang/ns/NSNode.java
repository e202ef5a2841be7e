// Stand-in for the Integration Server's NSNode, not the real API: a named node of a given type,
// which belongs to the package it was added to.
package com.wm.lang.ns;

public class NSNode
{
	private final NSName name;
	private final NSType type;
	private NSPackage pkg;

	public NSNode(String name, String type)
	{
		this.name = NSName.create(name);
		this.type = new NSType(type);
	}

	public NSName getNSName()
	{
		return name;
	}

	public NSType getNodeTypeObj()
	{
		return type;
	}

	public NSPackage getPackage()
	{
		return pkg;
	}

	/** Set by the package the node is added to. */
	public void setPackage(NSPackage pkg)
	{
		this.pkg = pkg;
	}
}
