// Stand-in for the Integration Server's namespace, not the real API: the packages of one server in
// memory, which the host adds.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class Namespace
{
	private static final Namespace current = new Namespace();
	private final LinkedHashMap packages = new LinkedHashMap();

	public static Namespace current()
	{
		return current;
	}

	/** Adds a package, in place of any package of the same name. */
	public Package addPackage(String name, Values manifest)
	{
		Package pkg = new Package(name, manifest);
		packages.put(name, pkg);
		return pkg;
	}

	public Package getPackage(String name)
	{
		return (Package) packages.get(name);
	}

	public NSPackage[] getAllPackages()
	{
		return (NSPackage[]) packages.values().toArray(new NSPackage[packages.size()]);
	}

	public Vector getNodes(NSPackage pkg)
	{
		Package p = getPackage(pkg.getName());
		return p == null ? new Vector() : new Vector(p.getNodes());
	}

	/** The node of that full name in any package, or null. */
	public NSNode getNode(String name)
	{
		for (Iterator i = packages.values().iterator(); i.hasNext(); )
		{
			for (Iterator n = ((Package) i.next()).getNodes().iterator(); n.hasNext(); )
			{
				NSNode node = (NSNode) n.next();
				if (node.getNSName().getFullName().equals(name)) return node;
			}
		}
		return null;
	}
}
