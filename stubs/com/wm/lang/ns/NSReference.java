// Stand-in for the Integration Server's NSReference, not the real API: a node that another node
// depends on.
package com.wm.lang.ns;

public class NSReference
{
	private final NSName reference;

	public NSReference(NSName reference)
	{
		this.reference = reference;
	}

	public NSName getReference()
	{
		return reference;
	}
}
