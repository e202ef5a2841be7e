// Stand-in for the Integration Server's Package, not the real API: a package with its manifest
// values and its nodes.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.util.Vector;

public class Package extends NSPackage
{
	private final Values manifest;
	private final Vector nodes = new Vector();

	public Package(String name)
	{
		this(name, new Values());
	}

	public Package(String name, Values manifest)
	{
		super(name);
		this.manifest = manifest;
	}

	public Values getManifest()
	{
		return manifest;
	}

	public Vector getNodes()
	{
		return nodes;
	}

	public Package addNode(NSNode node)
	{
		node.setPackage(this);
		nodes.add(node);
		return this;
	}
}
