// Stand-in for the Integration Server's service invoker, not the real API. It answers the few
// server services that the QA package calls; any other "a.b.C" + "svc" is a Java service, the
// static method svc(IData) of class a.b.C. The server log is standard output.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Unlike the Integration Server, which looks a service up in its namespace and runs it there, this
 * stub answers from a switch on the names or from a reflective call. Its packageReload only writes
 * a log line, where the server reloads the package.
 */
public class Service
{
	public static IData doInvoke(String ifc, String svc, IData input) throws Exception
	{
		IDataCursor in = input == null ? null : input.getCursor();
		Values out = new Values();
		switch (ifc + ":" + svc)
		{
		case "wm.server.ns:getNode":
			NSNode node = Namespace.current().getNode(IDataUtil.getString(in, "name"));
			if (node != null) out.put("node", node);
			out.put("LOCK_STATUS", "0");
			return out;
		case "wm.server.ns:buildClass":
			log("buildClass " + IDataUtil.getString(in, "service"));
			return out;
		case "wm.server.packages:packageReload":
			log("packageReload " + IDataUtil.getString(in, "package"));
			return out;
		case "wm.server.packages:packageInfo":
			return Namespace.current().getPackage(IDataUtil.getString(in, "package")).getManifest();
		case "wm.server.query:getSettings":
			for (Iterator i = System.getProperties().stringPropertyNames().iterator(); i.hasNext(); )
			{
				String key = (String) i.next();
				out.put(key, System.getProperty(key));
			}
			return out;
		case "wm.server.ns.dependency:validateFlowMapPath":
			ArrayList references = new ArrayList();
			NSNode flow = Namespace.current().getNode(IDataUtil.getString(in, "flow"));
			FlowElement[] steps = flow instanceof FlowSvcImpl ? ((FlowSvcImpl) flow).getSteps() : new FlowElement[0];
			for (int i = 0; i < steps.length; i++) unresolvedReferences(steps[i], references);
			if (references.size() > 0) out.put("invalidMapPath", new Values("reference", references.toArray(new IData[references.size()])));
			return out;
		case "wm.server.ui:addSolution":
			String callback = IDataUtil.getString(in, "callback");
			Values entry = (Values) doInvoke(callback.substring(0, callback.indexOf(':')), callback.substring(callback.indexOf(':') + 1), new Values());
			log("addSolution " + new Values("name", entry.get("name"), "text", entry.get("text"), "url", entry.get("url"), "target", entry.get("target")));
			return out;
		case "pub.flow:debugLog":
			log("debugLog " + input);
			return out;
		}
		try
		{
			Class.forName(ifc).getMethod(svc, IData.class).invoke(null, input);
			return input;
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause() instanceof ServiceException ? (ServiceException) e.getCause() : new ServiceException(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new ServiceException(e);
		}
	}

	/** Each step, at any depth, whose rec_ref names a document that no node holds. */
	private static void unresolvedReferences(FlowElement step, ArrayList references)
	{
		Object ref = step.getValues().get("rec_ref");
		if (ref instanceof NSName && Namespace.current().getNode(((NSName) ref).getFullName()) == null)
			references.add(new Values("name", ((NSName) ref).getFullName()));
		for (int i = 0; i < step.getNodeCount(); i++) unresolvedReferences(step.getNodeAt(i), references);
	}

	private static void log(String line)
	{
		System.out.println("[server log] " + line);
	}
}
