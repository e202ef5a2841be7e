// Stand-in for the Broker's admin client, not the real API: one Broker in memory, with event types
// and client groups, each group with the event types it can publish and subscribe to.
package COM.activesw.api.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BrokerAdminClient
{
	private final HashSet eventTypes = new HashSet();
	private final LinkedHashMap canPublish = new LinkedHashMap();
	private final LinkedHashMap canSubscribe = new LinkedHashMap();

	public void createEventType(String eventTypeName)
	{
		eventTypes.add(eventTypeName);
	}

	/** Fails for an event type the Broker lacks. */
	public String getEventAdminTypeDef(String eventTypeName) throws Exception
	{
		if (!eventTypes.contains(eventTypeName)) throw new Exception("Unknown event type: " + eventTypeName);
		return eventTypeName;
	}

	public void destroyEventType(String eventTypeName, boolean force)
	{
		eventTypes.remove(eventTypeName);
	}

	public String[] getClientGroupsWhichCanPublish(String eventTypeName)
	{
		return groupsHolding(canPublish, eventTypeName);
	}

	public String[] getClientGroupsWhichCanSubscribe(String eventTypeName)
	{
		return groupsHolding(canSubscribe, eventTypeName);
	}

	public String[] getClientGroupCanPublishList(String clientGroup)
	{
		return (String[]) canPublish.getOrDefault(clientGroup, new String[0]);
	}

	public String[] getClientGroupCanSubscribeList(String clientGroup)
	{
		return (String[]) canSubscribe.getOrDefault(clientGroup, new String[0]);
	}

	/** Creates the client group when it is new. */
	public void setClientGroupCanPublishList(String clientGroup, String[] eventTypeNames)
	{
		canPublish.put(clientGroup, eventTypeNames);
	}

	public void setClientGroupCanSubscribeList(String clientGroup, String[] eventTypeNames)
	{
		canSubscribe.put(clientGroup, eventTypeNames);
	}

	private static String[] groupsHolding(Map lists, String eventTypeName)
	{
		ArrayList groups = new ArrayList();
		for (Iterator i = lists.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			if (Arrays.asList((String[]) e.getValue()).contains(eventTypeName)) groups.add(e.getKey());
		}
		return (String[]) groups.toArray(new String[groups.size()]);
	}
}
