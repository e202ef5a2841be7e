/*
 * Java services for the Integration Server that inspect the namespace of installed packages. Each
 * public service reads its input from the pipeline and walks the nodes of packages that pass
 * name-prefix filters. It fetches each node object through the wm.server.ns getNode service and
 * writes its result back into the same pipeline. The dependency service shares
 * getPackageForNodeName with the recursive flow walker to map a referenced node to its owning
 * package. The text service flattens nested IData into semicolon-separated rows through a
 * recursive helper.
 */
package QA;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSTrigger;
import com.wm.util.Values;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public final class QAServices
{
	/**
	 * Single instance, built once when the class loads through _newInstance.
	 */
	static final QAServices	_instance	= _newInstance();

	static QAServices _newInstance()
	{
		return new QAServices();
	}

	/**
	 * Unchecked cast: any argument that is not a QAServices throws ClassCastException.
	 */
	static QAServices _cast(Object o)
	{
		return (QAServices) o;
	}

	/**
	 * Optional packageName input: when it is null, every package that passes the prefix filter is
	 * scanned. Each record that carries an eventDescription adds another "package" key to the
	 * pipeline rather than replacing the previous one.
	 */
	public final static void ListAllDocument(IData pipeline) throws ServiceException
	{
		try
		{
			IDataCursor pipelineCursor = pipeline.getCursor();
			String packageName = IDataUtil.getString(pipelineCursor, "packageName");


			NSPackage[] packs = Namespace.current().getAllPackages();
			for (int i = 0; i < packs.length; i++)
			{
				String name = packs[i].getName();
				// Packages whose names start with SAP or Wm are always skipped. A non-null
				// packageName admits only the package with exactly that name.
				if (!name.startsWith("SAP") && !name.startsWith("Wm") && (packageName==null||name.equals(packageName)))
				{
					Enumeration e = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(name)).elements();
					while (e.hasMoreElements())
					{
						NSNode nsNode = (NSNode)e.nextElement();
						String nodeName = nsNode.getNSName().getValue();
						if (nsNode.getNodeTypeObj().getValue().equals("record"))
						{
							IData input2 = IDataFactory.create();
							input2.getCursor().insertAfter("name", nodeName);
							// getNode returns the full node object, which the NSNode from the
							// enumeration does not give here, along with its LOCK_STATUS.
							IData output2 = Service.doInvoke("wm.server.ns", "getNode", input2);
							IDataCursor cursor2 = output2.getCursor();

							String lockStatus = IDataUtil.getString(cursor2, "LOCK_STATUS");
							Object node = IDataUtil.get(cursor2, "node");
							cursor2.destroy();

							if (node instanceof NSRecord)
							{
								// Only records whose values hold an eventDescription are reported;
								// other records are passed over.
								Values v = (Values)((NSRecord)node).getValues().getValue("eventDescription");
								if (v != null)
								{
									String brokerEventType = (String)v.getValue("brokerEventTypeName");
									// The parsed value is discarded. A missing or non-numeric
									// timeToLive still throws, and the outer catch turns that into
									// a ServiceException that ends the whole listing.
									Integer.parseInt((String)v.getValue("timeToLive"));
									String storageType = (String)v.getValue("storageType");

									// Keeps the text after the last ':'. For "a:b::Doc" this gives
									// "Doc". Without a ':', lastIndexOf gives -1, so the whole
									// name is kept.
									brokerEventType = brokerEventType.substring(brokerEventType.lastIndexOf(":") + 1, brokerEventType.length());

									pipelineCursor.insertAfter("package", brokerEventType);
								}
							}
						}
					}
				}
			}

			pipelineCursor.destroy();
		}
		catch (Exception e)
		{
			// Any failure, including a cast or parse error on one node, aborts the service with
			// the exception's toString.
			throw new ServiceException("[Erreur dans ListAllDocument] : " + e.toString());
		}
	}

	/**
	 * Output "package" is an IData[] with one entry per package that has at least one matching
	 * node. Each entry holds "name" plus only the non-empty lists flow, java, AdapterService,
	 * triggers and documents. Every list item carries the node name and LOCK_STATUS as an Integer.
	 */
	public final static void ListAllServices(IData pipeline) throws ServiceException
	{
		try
		{
			IDataCursor pipelineCursor = pipeline.getCursor();
			String packageName = IDataUtil.getString(pipelineCursor, "packageName");



			NSPackage[] packs = Namespace.current().getAllPackages();
 			ArrayList flows = new ArrayList();
	 		ArrayList javas = new ArrayList();
	 		ArrayList AdapterService = new ArrayList();
			ArrayList trigger = new ArrayList();
			ArrayList packages = new ArrayList();
			ArrayList documents = new ArrayList();
			for (int i = 0; i < packs.length; i++)
			{
				String name = packs[i].getName();
				// Stricter filter than ListAllDocument: packages whose names contain "Adapter" or
				// start with "QA" are also skipped.
				if (!name.startsWith("SAP") && !name.startsWith("Wm") && name.indexOf("Adapter") == -1 && !name.startsWith("QA") && (packageName==null||name.equals(packageName)))
				{
					Enumeration e = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(name)).elements();
					while (e.hasMoreElements())
					{
						NSNode nsNode = (NSNode)e.nextElement();
						String nodeName = nsNode.getNSName().getValue();
						String type = nsNode.getNodeTypeObj().getValue();
						if (type.equals("service") || type.equals("webMethods/trigger") || type.equals("AdapterService") || type.equals("record"))
						{
							IData input2 = IDataFactory.create();
							IDataCursor c2 = input2.getCursor();
							c2.insertAfter("name", nodeName);
							IData output2 = Service.doInvoke("wm.server.ns", "getNode", input2);
							IDataCursor cursor2 = output2.getCursor();
							String lockStatus = IDataUtil.getString(cursor2, "LOCK_STATUS");
							Object node = IDataUtil.get(cursor2, "node");

							// Adapter service nodes are matched by class name, not instanceof. In
							// every branch, nodes whose names start with "QA.QA" are left out.
							if (node.getClass().getName().equals("com.wm.pkg.art.ns.AdapterServiceNode")&&!nodeName.startsWith("QA.QA"))
							{
								IData o = IDataFactory.create();
								IDataCursor c = o.getCursor();
								c.insertAfter("name", nodeName);
								// new Integer throws NumberFormatException when LOCK_STATUS is
								// null or not numeric, which aborts the whole service through the
								// outer catch.
								c.insertAfter("LOCK_STATUS", new Integer(lockStatus));
								AdapterService.add(o);

								c.destroy();
							}
							if (node instanceof FlowSvcImpl&&!nodeName.startsWith("QA.QA"))
							{
								IData o = IDataFactory.create();
								IDataCursor c = o.getCursor();
								c.insertAfter("name", nodeName);
								c.insertAfter("LOCK_STATUS", new Integer(lockStatus));
								flows.add(o);

								c.destroy();
							}
							if (node instanceof JavaService&&!nodeName.startsWith("QA.QA"))
							{
								IData o = IDataFactory.create();
								IDataCursor c = o.getCursor();
								c.insertAfter("name", nodeName);
								c.insertAfter("LOCK_STATUS", new Integer(lockStatus));
								javas.add(o);

								c.destroy();
							}
							if (node instanceof Trigger&&!nodeName.startsWith("QA.QA"))
							{
								IData o = IDataFactory.create();
								IDataCursor c = o.getCursor();
								c.insertAfter("name", nodeName);
								c.insertAfter("LOCK_STATUS", new Integer(lockStatus));
								trigger.add(o);

								c.destroy();
							}
							// As in ListAllDocument, a record counts as a document only when it
							// has an eventDescription.
							if (node instanceof NSRecord&&!nodeName.startsWith("QA.QA"))
							{
								Values v = (Values)((NSRecord)node).getValues().getValue("eventDescription");
								if (v != null)
								{
									IData o = IDataFactory.create();
									IDataCursor c = o.getCursor();
									c.insertAfter("name", nodeName);
									c.insertAfter("LOCK_STATUS", new Integer(lockStatus));
									documents.add(o);

									c.destroy();
								}
							}
							cursor2.destroy();
							c2.destroy();

						}
					}

					// The package entry is assembled after all of its nodes are read. Each
					// non-empty list is copied into the entry and then replaced, so the next
					// package starts from empty lists.
					IData pkg = IDataFactory.create();
					IDataCursor p = pkg.getCursor();
					p.insertAfter("name", name);
					int size = flows.size();
					if (size != 0)
					{
						p.insertAfter("flow", (IData[])flows.toArray(new IData[size]));
						flows = new ArrayList();
					}
					int size1 = javas.size();
					if (size1 != 0)
					{
						p.insertAfter("java", (IData[])javas.toArray(new IData[size1]));
						javas = new ArrayList();
					}
					int size2 = AdapterService.size();
					if (size2 != 0)
					{
						p.insertAfter("AdapterService", (IData[])AdapterService.toArray(new IData[size2]));
						AdapterService = new ArrayList();
					}
					int size3 = trigger.size();
					if (size3 != 0)
					{
						p.insertAfter("triggers", (IData[])trigger.toArray(new IData[size3]));
						trigger = new ArrayList();
					}
					int size4 = documents.size();
					if (size4 != 0)
					{
						p.insertAfter("documents", (IData[])documents.toArray(new IData[size4]));
						documents = new ArrayList();
					}
					p.destroy();
					// Packages with no matching node in any category are dropped from the result.
					if ((size1 != 0) || (size != 0) || (size3 != 0) || (size2 != 0) || (size4 != 0))
					{
						packages.add(pkg);
					}
				}
			}

			// Always written, so with no qualifying package the caller gets an empty array, not a
			// missing key.
			pipelineCursor.insertAfter("package", (IData[])packages.toArray(new IData[packages.size()]));
			pipelineCursor.destroy();
		}
		catch (Exception e)
		{
			throw new ServiceException("[Erreur dans ListAllServices] : " + e.toString());
		}
	}
	/**
	 * Collects into "successors" the other packages that the named package depends on, and into
	 * "not_found" messages for references that could not be resolved. Both lists hold no
	 * duplicates. packageName is required: a null value throws at startsWith and surfaces as a
	 * ServiceException.
	 */
	public final static void ListPackageDependency(IData pipeline) throws ServiceException
	{
		try
		{
			IDataCursor pipelineCursor = pipeline.getCursor();
			String packageName = IDataUtil.getString(pipelineCursor, "packageName");
			ArrayList successors = new ArrayList();
			ArrayList notFound = new ArrayList();
			// For a package starting with SAP, Wm or QA nothing is scanned, and neither output key
			// is written.
			if (!packageName.startsWith("SAP") && !packageName.startsWith("Wm") &&  !packageName.startsWith("QA"))
			{
				Enumeration e = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(packageName)).elements();
				while (e.hasMoreElements())
				{
					NSNode nsNode = (NSNode)e.nextElement();
					String nodeName = nsNode.getNSName().getValue();
					String type = nsNode.getNodeTypeObj().getValue();
					// Unlike ListAllServices, records are not examined here.
					if (type.equals("service") || type.equals("webMethods/trigger") || type.equals("AdapterService"))
					{
						IData input2 = IDataFactory.create();
						IDataCursor c2 = input2.getCursor();
						c2.insertAfter("name",nodeName);
						c2.destroy();
						IDataCursor cursor2 = Service.doInvoke("wm.server.ns", "getNode", input2).getCursor();
						Object node = IDataUtil.get(cursor2, "node");

						cursor2.destroy();
						// For an adapter service, two dependencies are recorded: the package of
						// the adapter type and the package that holds its connection node.
						if (node.getClass().getName().equals("com.wm.pkg.art.ns.AdapterServiceNode")&&!nodeName.startsWith("QA.QA"))
						{
							// adapter node methods are reached by reflection
							String connection = (String)node.getClass().getDeclaredMethod("getConnectionName",null).invoke(node,null);

							IData inp = IDataFactory.create();
							IDataCursor cursor = inp.getCursor();
							cursor.insertAfter("name", connection);
							cursor.destroy();
							// Looks up the connection node by name; a null node means the
							// connection is not in the namespace.
							IDataCursor cursor1 = Service.doInvoke("wm.server.ns", "getNode", inp).getCursor();
							Object no = IDataUtil.get(cursor1, "node");

							cursor1.destroy();
							if (no == null)
							{
								String msg = "connection : " + connection + " doesn't exist";
								if (!notFound.contains(msg))
								{
									notFound.add(msg);
								}
							}
							else
							{

								// Read only to build the message in the catch below.
								String type1 = (String)node.getClass().getDeclaredMethod("getAdapterTypeName",null).invoke(node,null);
								try
								{

									Method m = node.getClass().getDeclaredMethod("getAdapterType",null);
									// setAccessible lets the reflective call through even when
									// getAdapterType is not public.
									m.setAccessible(true);

									Object type2 = m.invoke(node,null);
									String value = (String)type2.getClass().getDeclaredMethod("getAdapterPackageName", null).invoke(type2, null);
									if (!packageName.equals(value)&&!successors.contains(value))
									{
										successors.add(value);
									}
								}
								catch (Exception ex)
								{
									String msg = "no adapter package for : " + type1 + " " + connection;
									if (!notFound.contains(msg))
									{
										notFound.add(msg);
									}
								}
							}
							// This lookup runs even when the connection was already reported
							// missing. In that case it also returns null, so one missing
							// connection yields two messages: "connection : X doesn't exist" and
							// "no adapter connection for : <service>".
							String aPackage = getPackageForNodeName(connection);
							if (aPackage != null)
							{
									if (!packageName.equals(aPackage)&&!successors.contains(aPackage))
									{
										successors.add(aPackage);
									}
							}
							else
							{
								String msg = "no adapter connection for : "+nodeName;
								if (!notFound.contains(msg))
								{
									notFound.add(msg);
								}
							}
						}

						if (node instanceof FlowSvcImpl&&!nodeName.startsWith("QA.QA"))
						{
							FlowSvcImpl impl = (FlowSvcImpl)node;
							// The flow service is encoded to Values so that its top-level steps
							// can be read from flow/nodes. Each step is then walked recursively.
							Values v = NSFacade.valuesEncodeFlowSvcImpl(impl);
							Values flow = (Values)v.get("flow");
							Vector nodes = (Vector)flow.get("nodes");
							for (int i = 0; (nodes != null) && (i < nodes.size()); i++)
							{
								listFlowElement(packageName, "/", (FlowElement)nodes.get(i),successors,notFound);
							}
						}
						if (node instanceof Trigger&&!nodeName.startsWith("QA.QA"))
						{
							// Each trigger dependency is resolved by full name to its owning
							// package. Names absent from the namespace go to not_found.
							NSReference[] references = ((NSTrigger)node).getDependencies();
							for (int i = 0; (references != null) && (i < references.length); i++)
							{
								String  element = references[i].getReference().getFullName();

								String aPackage = getPackageForNodeName(element);
								if (aPackage != null)
								{
										if (!packageName.equals(aPackage)&&!successors.contains(aPackage))
										{
											successors.add(aPackage);
										}
								}
								else
								{
									String msg = "element not found : "+element;
									if (!notFound.contains(msg))
									{
										notFound.add(msg);
									}
								}



							}
						}
					}

				}
			}
			// Both outputs are written only when non-empty, so callers see a missing key rather
			// than an empty array.
			if (successors.size()>0)
			{
				pipelineCursor.insertAfter("successors", (String[]) successors.toArray(new String[successors.size()])) ;
			}
			if (notFound.size()>0)
			{
				pipelineCursor.insertAfter("not_found", (String[]) notFound.toArray(new String[notFound.size()])) ;
			}
			pipelineCursor.destroy();
		}
		catch (Exception e)
		{
			throw new ServiceException("[Erreur dans ListAllServices] : " + e.toString());
		}
	}
	/**
	 * Flattens the "input" IData[] into text stored under the key named by "out". The output is a
	 * header line of keys, a newline, then one line per row. Example: input
	 * [{a:"1",b:"2"},{a:"3",b:"4"}] gives keys "a;b;" and rows "1;2;\n3;4;\n", so the output is
	 * "a;b;\n1;2;\n3;4;\n".
	 */
	public final static void TransformText(IData pipeline) throws ServiceException
	{
		try
		{
			IDataCursor pipelineCursor = pipeline.getCursor();

			IData[] input = IDataUtil.getIDataArray(pipelineCursor, "input");
			String out = IDataUtil.getString(pipelineCursor, "out");

			StringBuffer keys = new StringBuffer(2048);
			StringBuffer values = new StringBuffer(2048);
			boolean first = true;
			for (int i = 0; (input != null) && (i < input.length); i++)
			{
				StringBuffer prefix = new StringBuffer(2048);
				// first is true only for input[0], so the header lists the keys of the first
				// record alone.
				browseIData(input[i], prefix, values, keys, first);
				first = false;
			}
			pipelineCursor.insertAfter(out, keys.toString()+"\n"+values.toString());
			pipelineCursor.destroy();
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * local starts as the caller's prefix and collects this level's String values, each followed
	 * by ';'. A String[] writes one row per element: local so far plus that element, with no
	 * trailing ';'. For {a:"1",t:["x","y"]} that gives "1;x\n1;y\n". Nested records recurse with
	 * local as their prefix.
	 */
	private final static void browseIData(IData input, StringBuffer prefix, StringBuffer values, StringBuffer keys, boolean first)
	{
		IDataCursor pipelineCursor = input.getCursor();
		StringBuffer local = new StringBuffer(2048);
		local.append(prefix.toString());
		boolean flat = false;
		while (pipelineCursor.next())
		{
			String k = pipelineCursor.getKey();
			Object v = pipelineCursor.getValue();
			if ((v instanceof String))
			{
				if (first)
				{
					keys.append(k+";");
				}
				local.append((String)v);
				local.append(";");
			}
			if ((v instanceof String[]))
			{
				String[] tab = (String[])v;
				if (first)
				{
					keys.append(k+";");
				}
				for (int j = 0; j < tab.length; j++)
				{
					values.append(local.toString());
					values.append(tab[j]);
					values.append("\n");
				}
				flat = true;
			}
			if ((v instanceof IData))
			{
				browseIData((IData)v, local, values, keys, first);
				// After a nested record has been visited, first stays false for the rest of this
				// level, so later keys here are not added to the header.
				first = false;
				flat = true;
			}
			if ((v instanceof IData[]))
			{
				IData[] tab = (IData[])v;
				for (int j = 0; j < tab.length; j++)
				{
					browseIData(tab[j], local, values, keys, first);
					first = false;
				}
				flat = true;
			}
		}
		// A record emits its own row only when no String[] or nested record produced rows, which
		// avoids a duplicate partial row.
		if (!flat)
		{
			values.append(local.toString());
			values.append("\n");
		}
		pipelineCursor.destroy();
	}


	/**
	 * Adds the package of each service invoked by a flow step to successors, and unresolved names
	 * to not_found. current is the package being analysed and is never added to successors.
	 * cheminc grows by the step's flow type on each level.
	 */
	private final static void listFlowElement(String current, String cheminc, FlowElement f,ArrayList successors,ArrayList notFound) throws Exception
	{
		int count = f.getNodeCount();
		Values v = f.getValues();
		String service = (String)v.get("service");
		String disab = (String)v.get("disabled");
		// Steps marked disabled are not resolved. Their child steps are still visited by the loop
		// below.
		if ((service != null)&&(disab == null))
		{
			String aPackage = getPackageForNodeName(service);
			if (aPackage != null)
			{
					if (!current.equals(aPackage)&&!successors.contains(aPackage))
					{
						successors.add(aPackage);
					}
			}
			else
			{
				String msg = "element not found : "+service;
				if (!notFound.contains(msg))
				{
					notFound.add(msg);
				}
			}
			}
		for (int i = 0; i < count; i++)
		{
			listFlowElement(current, cheminc+f.getFlowType() + "/", f.getNodeAt(i),successors,notFound);
		}
	}
	/**
	 * Returns the name of the package that holds the node, or null when getNode finds no node with
	 * that full name.
	 */
	private static String getPackageForNodeName(String fullName)throws Exception
	{
		IData inp = IDataFactory.create();
		IDataCursor cursor = inp.getCursor();
		cursor.insertAfter("name", fullName);
		cursor.destroy();
		IDataCursor cursor1 = Service.doInvoke("wm.server.ns", "getNode", inp).getCursor();
		NSNode no = (NSNode)IDataUtil.get(cursor1, "node");
		cursor1.destroy();
		if (no != null)
		{
			return no.getPackage().getName();
		}
		return null;
	}


}
