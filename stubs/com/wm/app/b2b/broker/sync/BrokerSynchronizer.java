// Stand-in for the Integration Server's Broker synchronizer, not the real API: it hands out the
// admin client of the one in-memory Broker.
package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;

public class BrokerSynchronizer
{
	private static final BrokerSynchronizer current = new BrokerSynchronizer();
	private final BrokerAdminClient adminClient = new BrokerAdminClient();

	public static BrokerSynchronizer current()
	{
		return current;
	}

	public BrokerAdminClient getAdminClient()
	{
		return adminClient;
	}
}
