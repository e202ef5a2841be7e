/*
 * Builds the server each QA test runs against. setUpServer runs before every test method: it wipes
 * the packages folder, installs config/ as QA's config directory, copies sample.Sample's class
 * files into Pkg and registers the packages and nodes the services inspect. invoke runs a service
 * and returns its pipeline for assertions, and serverLog captures System.out for the duration of
 * one step.
 */
package QA;

import QA.mng.PropManager;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.Before;

/**
 * A fresh server folder under target/ with the repo's config/ installed as QA's, and a namespace
 * with the package "Pkg" to check, the packages it uses, and sample.Sample's class files.
 */
public abstract class QATestCase
{
	/**
	 * A relative path, so tests must run from the project root, where config/ and
	 * target/test-classes/ also live.
	 */
	protected File packages = new File("target/test-server/packages");

	@Before
	public void setUpServer() throws Exception
	{
		// Walks in reverse order so children are deleted before their parents, since a directory
		// can only be removed once empty. Files left by the previous test would otherwise change
		// results.
		if (packages.exists()) Files.walk(packages.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		System.setProperty("server.packages", packages.getPath());
		File config = ServerAPI.getPackageConfigDir("QA");
		config.mkdirs();
		// Files.copy fails if the target already exists; the wipe above prevents that.
		for (File f : new File("config").listFiles()) Files.copy(f.toPath(), new File(config, f.getName()).toPath());
		// Drops whatever PropManager read in the previous test, so it reads this fresh copy.
		PropManager.reset();

		ServerAPI.getPackageConfigDir("Pkg").mkdirs();
		File classes = new File(packages, "Pkg/code/classes/sample");
		classes.mkdirs();
		// The nested classes' files are copied too, because QAAnalyzeTest expects Sample$Unused to
		// be reported.
		for (String c : new String[] {"Sample", "Sample$Used", "Sample$Unused"})
			Files.copy(new File("target/test-classes/sample/" + c + ".class").toPath(), new File(classes, c + ".class").toPath());

		Namespace ns = Namespace.current();
		ns.addPackage("WmPublic", new Values("version", "1.0")).addNode(new JavaService("pub.flow:debugLog", new Values()));
		ns.addPackage("Shared", new Values()).addNode(new NSRecord("shared.docs:Common", new Values()))
			.addNode(new NSNode("shared.conn:db", "ConnectionData"));
		// Of the three signature fields, doc refers to a document of another name and
		// pkg.docs:Missing refers to a node that is never added. QAAnalyzeTest expects one message
		// for each of these two.
		NSSignature signature = new NSSignature(new Values(
			"sig_in", new NSRecord("in", new Values("rec_fields", new Values[] {
				new Values("field_name", "doc", "rec_ref", NSName.create("pkg.docs:Order")),
				new Values("field_name", "pkg.docs:Missing", "rec_ref", NSName.create("pkg.docs:Missing")),
				new Values("field_name", "plain")})),
			"sig_out", new NSRecord("out", new Values())));
		// Pkg differs from package.conf in version and startup service and declares Gone;1.0
		// without using it. Several of its nodes point at nodes that do not exist: gone.svc:x,
		// pkg.docs:Missing, pkg.docs:Nope and pkg.conn:none.
		ns.addPackage("Pkg", new Values("version", "2.0", "startup_services", "pkg.x:init",
				"successors", new String[] {"WmPublic;1.0", "Shared;1.0", "Gone;1.0"}))
			.addNode(new JavaService("sample.Sample:run", new Values("stateless", "true")))
			.addNode(new JavaService("sample.Sample:empty", new Values("stateless", "false")))
			.addNode(new JavaService("sample.Missing:svc", new Values()))
			.addNode(new JavaService("QA.QAHidden:svc", new Values()))
			.addNode(new FlowSvcImpl("pkg.flows:main", new Values("caching", "true", "sig_in", signature),
				new FlowElement("INVOKE", new Values("service", "sample.Sample:run", "disabled", "true")),
				new FlowElement("SEQUENCE", new Values(), new FlowElement("INVOKE", new Values("service", "pub.flow:debugLog"))),
				new FlowElement("INVOKE", new Values("service", "gone.svc:x")),
				new FlowElement("MAP", new Values("rec_ref", NSName.create("pkg.docs:Missing")))))
			.addNode(new NSRecord("pkg.docs:Order", new Values("eventDescription",
				new Values("brokerEventTypeName", "Pkg::OldOrder", "timeToLive", "0", "storageType", "volatile"))))
			.addNode(new Trigger("pkg.triggers:onDoc", new Values("trigger", new Values("maxRetries", "3", "serial", "false")),
				NSName.create("shared.docs:Common"), NSName.create("pkg.docs:Nope")))
			.addNode(new AdapterServiceNode("pkg.adapters:select", new Values(), "shared.conn:db", "DbType", "PkgAdapter"))
			.addNode(new AdapterServiceNode("pkg.adapters:broken", new Values(), "pkg.conn:none", "DbType", null));
	}

	/** Invokes "ifc:svc" as the server does, on a pipeline of the given pairs, and returns it. */
	protected static Values invoke(String service, Object... pairs) throws Exception
	{
		// The pairs alternate key and value; the service writes its output into this same
		// pipeline.
		Values pipeline = new Values(pairs);
		// Splits at the first colon into interface and service name; a name without a colon makes
		// substring throw.
		Service.doInvoke(service.substring(0, service.indexOf(':')), service.substring(service.indexOf(':') + 1), pipeline);
		return pipeline;
	}

	/**
	 * Unlike Runnable, lets a step throw checked exceptions.
	 */
	protected interface Step
	{
		void run() throws Exception;
	}

	/** What the step wrote to the server log. */
	protected static String serverLog(Step step) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			step.run();
		} finally {
			// Restored in finally, so a failing step does not leave System.out captured for later
			// tests.
			System.setOut(out);
		}
		return log.toString();
	}
}
