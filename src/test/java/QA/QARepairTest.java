/*
 * Checks two QA.QARepair services on Pkg from QATestCase: one rebuilds a package's Java services,
 * the other moves a document's Broker event type. Broker state comes from
 * BrokerSynchronizer.current(), a static instance that setUpServer never resets, so event types
 * and client groups created here remain for later tests in the same JVM.
 */
package QA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.io.File;

import org.junit.Test;

public class QARepairTest extends QATestCase
{
	@Test
	public void rebuildPackageDeletesAndRebuildsJavaServices() throws Exception
	{
		// Creates an empty source file, so the test can see that a rebuild deletes Pkg's Java
		// sources.
		File source = new File(packages, "Pkg/code/source/sample/Sample.java");
		source.getParentFile().mkdirs();
		source.createNewFile();
		// WmPublic is expected to be left alone, with nothing logged.
		assertEquals("", serverLog(() -> invoke("QA.QARepair:RebuildPackage", "packageName", "WmPublic")));

		// One buildClass line is logged per rebuilt service, in the order the nodes were added.
		// QA.QAHidden:svc, though a Java service of Pkg, is not among them.
		String log = serverLog(() -> invoke("QA.QARepair:RebuildPackage", "packageName", "Pkg"));
		assertEquals("[server log] buildClass sample.Sample:run\n[server log] buildClass sample.Sample:empty\n"
			+ "[server log] buildClass sample.Missing:svc\n", log);
		// The sample sources and class files are deleted; the directory remains, empty.
		assertFalse(source.exists());
		assertArrayEquals(new String[0], new File(packages, "Pkg/code/classes/sample").list());
	}

	@Test
	public void repairBrokerDocumentMovesTheGroupsToTheNewEventType() throws Exception
	{
		BrokerAdminClient broker = BrokerSynchronizer.current().getAdminClient();
		broker.createEventType("Pkg::OldOrder");
		broker.setClientGroupCanPublishList("publishers", new String[] {"Pkg::OldOrder", "Pkg::Other"});
		broker.setClientGroupCanSubscribeList("subscribers", new String[] {"Pkg::OldOrder", "Pkg::Other"});
		// eventLog subscribes only to the old type, and its list is expected to stay unchanged
		// after the repair.
		broker.setClientGroupCanSubscribeList("eventLog", new String[] {"Pkg::OldOrder"});
		// With reload true, the package is reloaded once the document has its new event type name.
		assertEquals("[server log] packageReload Pkg\n", serverLog(() -> invoke("QA.QARepair:RepairBrokerDocument",
			"oldBrokerName", "Pkg::OldOrder", "newBrokerName", "Pkg::Order", "isDocument", "pkg.docs:Order", "package", "Pkg", "reload", "true")));

		Values doc = ((NSRecord) Namespace.current().getNode("pkg.docs:Order")).getValues();
		assertEquals("Pkg::Order", ((Values) doc.get("eventDescription")).get("brokerEventTypeName"));
		// In each moved group the old type is removed and the new one is appended after the
		// remaining types.
		assertArrayEquals(new String[] {"Pkg::Other", "Pkg::Order"}, broker.getClientGroupCanPublishList("publishers"));
		assertArrayEquals(new String[] {"Pkg::Other", "Pkg::Order"}, broker.getClientGroupCanSubscribeList("subscribers"));
		assertArrayEquals(new String[] {"Pkg::OldOrder"}, broker.getClientGroupCanSubscribeList("eventLog"));
		// The old event type is destroyed, so looking it up must throw.
		try {
			broker.getEventAdminTypeDef("Pkg::OldOrder");
			fail();
		} catch (Exception e) {
		}

		// Pkg::Lost was never created as an event type, and the repair is expected to leave the
		// publishers list unchanged.
		broker.setClientGroupCanPublishList("publishers", new String[] {"Pkg::Lost"});
		invoke("QA.QARepair:RepairBrokerDocument", "oldBrokerName", "Pkg::Lost", "newBrokerName", "Pkg::Order",
			"isDocument", "pkg.docs:Order", "package", "Pkg");
		assertArrayEquals(new String[] {"Pkg::Lost"}, broker.getClientGroupCanPublishList("publishers"));
	}
}
