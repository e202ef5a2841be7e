package demo;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.pkg.art.ns.AdapterServiceNode;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Does the server's part, and no more, so that the QA package can be tried without a server:
 * installs QA under target/server/packages, runs its startup service, adds a package "Demo" to
 * check, then invokes the service named by the first argument with the key=value inputs that
 * follow and prints the output pipeline. For example:
 * demo.Start QA.QAServices:ListPackageDependency packageName=Demo
 */
public class Start
{
	public static void main(String[] args) throws Exception
	{
		System.setProperty("server.packages", "target/server/packages");
		// The config files are copied once, so that a later run sees what saveProperties wrote.
		File config = ServerAPI.getPackageConfigDir("QA");
		config.mkdirs();
		File[] files = new File("config").listFiles();
		for (int i = 0; i < files.length; i++)
		{
			File installed = new File(config, files[i].getName());
			if (!installed.exists()) Files.copy(files[i].toPath(), installed.toPath());
		}
		Namespace.current().addPackage("QA", new Values("version", "1.0"));
		Service.doInvoke("QA.QAInit", "startup", new Values());

		addDemo();

		Values input = new Values();
		for (int i = 1; i < args.length; i++)
			input.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		String service = args[0];
		System.out.println(Service.doInvoke(service.substring(0, service.indexOf(':')), service.substring(service.indexOf(':') + 1), input));
	}

	/**
	 * Demo stands for the server's other packages; WmPublic holds pub.flow:debugLog, as the
	 * server's own packages do; the Broker holds the event type of Demo's document.
	 */
	private static void addDemo() throws Exception
	{
		Namespace.current().addPackage("WmPublic", new Values("version", "1.0"))
			.addNode(new JavaService("pub.flow:debugLog", new Values()));

		Package demo = Namespace.current().addPackage("Demo",
			new Values("version", "1.0", "successors", new String[] {"WmPublic;1.0", "DemoOld;2.0"}));
		demo.addNode(new JavaService("demo.Greeting:hello", new Values("stateless", "true")));
		ServerAPI.getPackageConfigDir("Demo").mkdirs();
		File classFile = new File(ServerAPI.getPackageConfigDir("Demo"), "../code/classes/demo/Greeting.class");
		classFile.getParentFile().mkdirs();
		InputStream in = Start.class.getResourceAsStream("Greeting.class");
		Files.copy(in, classFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		in.close();

		Values order = new Values("field_name", "order", "rec_ref", NSName.create("demo.docs:Order"));
		NSSignature signature = new NSSignature(new Values(
			"sig_in", new NSRecord("sig_in", new Values("rec_fields", new Values[] {order})),
			"sig_out", new NSRecord("sig_out", new Values())));
		demo.addNode(new FlowSvcImpl("demo.flows:main", new Values("caching", "true", "sig_in", signature),
			new FlowElement("INVOKE", new Values("service", "pub.flow:debugLog")),
			new FlowElement("SEQUENCE", new Values(),
				new FlowElement("INVOKE", new Values("service", "demo.Greeting:hello")),
				new FlowElement("INVOKE", new Values("service", "demo.Greeting:hello", "disabled", "true"))),
			new FlowElement("MAP", new Values("rec_ref", NSName.create("demo.docs:Invoice")))));

		demo.addNode(new NSRecord("demo.docs:Order", new Values("eventDescription", new Values(
			"brokerEventTypeName", "Demo::Order", "timeToLive", "0", "storageType", "volatile"))));
		demo.addNode(new Trigger("demo.triggers:onOrder",
			new Values("trigger", new Values("maxRetries", "3", "serial", "false")), NSName.create("demo.docs:Order")));
		demo.addNode(new NSNode("demo.connections:db", "ConnectionData"));
		demo.addNode(new AdapterServiceNode("demo.adapters:selectOrders", new Values("stateless", "true"),
			"demo.connections:db", "DemoDbAdapterType", "DemoDbAdapter"));

		BrokerAdminClient broker = BrokerSynchronizer.current().getAdminClient();
		broker.createEventType("Demo::Order");
		broker.setClientGroupCanPublishList("demoPublishers", new String[] {"Demo::Order"});
		broker.setClientGroupCanSubscribeList("demoSubscribers", new String[] {"Demo::Order"});
	}
}
