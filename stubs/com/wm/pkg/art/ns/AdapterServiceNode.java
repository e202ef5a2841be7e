// Stand-in for the Integration Server's adapter service node, not the real API: a service that
// runs through a connection node of an adapter type, which an adapter package provides.
package com.wm.pkg.art.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.util.Values;

public class AdapterServiceNode extends BaseService
{
	private final String connectionName;
	private final String adapterTypeName;
	private final AdapterType adapterType;

	/** adapterPackageName null: the adapter type can't be found. */
	public AdapterServiceNode(String name, Values nodeValues, String connectionName, String adapterTypeName, String adapterPackageName)
	{
		super(name, nodeValues);
		this.connectionName = connectionName;
		this.adapterTypeName = adapterTypeName;
		this.adapterType = adapterPackageName == null ? null : new AdapterType(adapterPackageName);
	}

	public String getConnectionName()
	{
		return connectionName;
	}

	public String getAdapterTypeName()
	{
		return adapterTypeName;
	}

	public AdapterType getAdapterType()
	{
		return adapterType;
	}

	public static class AdapterType
	{
		private final String adapterPackageName;

		public AdapterType(String adapterPackageName)
		{
			this.adapterPackageName = adapterPackageName;
		}

		public String getAdapterPackageName()
		{
			return adapterPackageName;
		}
	}
}
