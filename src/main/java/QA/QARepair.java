/*
 * Rebuilds Java services by deleting their compiled classes and sources and asking the server to
 * build them again, and moves a document type to a new Broker event type name. RebuildPackage
 * first scans every eligible package, deleting files and collecting service names, then calls
 * buildClass for each collected name. RepairBrokerDocument rewrites the document's stored Broker
 * name and optionally reloads its package. Then, if the old event type exists on the Broker, it
 * gives the new name to each client group that held the old one and destroys the old type.
 */
package QA;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class QARepair

{
	// ---( internal utility methods )---

	final static QARepair _instance = new QARepair();

	static QARepair _newInstance() { return new QARepair(); }

	static QARepair _cast(Object o) { return (QARepair)o; }

	// ---( server methods )---




	public static final void RebuildPackage (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(RebuildPackage)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required packageName
		// --- Input
		try {
		IDataCursor idC = pipeline.getCursor();
		// A null packageName lets every package pass the name test below.
		String	packageName	= IDataUtil.getString( idC, "packageName" );
		
		NSPackage[] 	nsPackage = Namespace.current().getAllPackages();
		ArrayList		vServices = new ArrayList();
		
		for (int i = 0; i < nsPackage.length; i++) {
			String	pn = nsPackage[i].getName();
			// Packages whose names start with SAP, Wm or QA are always skipped, even when
			// packageName names one of them.
			if ((pn.startsWith("SAP")) || (pn.startsWith("Wm"))|| (pn.startsWith("QA"))) continue;
			if ((packageName == null) || (pn.equals(packageName))) {
				for (Enumeration e = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(pn)).elements(); e.hasMoreElements(); ) {
					NSNode pNode = (NSNode)e.nextElement();					
					String service = pNode.getNSName().getValue();
					// Only service nodes are examined; getNode then returns the node object so
					// that Java services can be told apart from the others.
					if (pNode.getNodeTypeObj().getValue().equals("service")) {
						IData 			nodeInput = IDataFactory.create();
						IDataCursor		nodeInputCursor = nodeInput.getCursor();
						nodeInputCursor.insertAfter( "name", service );

						IData			nodeService = Service.doInvoke("wm.server.ns", "getNode", nodeInput);
						IDataCursor		nodeServiceCursor = nodeService.getCursor();
						String			NSlocked = IDataUtil.getString(nodeServiceCursor, "LOCK_STATUS");
						Object			javaNode = IDataUtil.get(nodeServiceCursor, "node"); 
						// Java services whose names start with QA.QA are left alone.
						if ((javaNode instanceof JavaService) && !service.startsWith("QA.QA")) {
							// The class name is the part before the colon; for example,
							// acme.util:doIt gives acme.util, whose class file, inner class files
							// and source file are deleted.
							String	FullClassName = service.substring( 0, service.indexOf(":"));
							deleteFullClassName(pn, FullClassName);
							deleteFullSourceName(pn, FullClassName); 
							vServices.add(service);
						}	
						nodeServiceCursor.destroy();
						nodeInputCursor.destroy();
					}
				}
			}
		}
		// Rebuilding starts only after every package has been scanned and its files deleted; each
		// buildClass call gets just the service name.
		int size = vServices.size();
		for (int i = 0; i < size; i++) {
			String service = (String)vServices.get(i);
			IData 			input = IDataFactory.create();
			IDataCursor		inputCursor = input.getCursor();
			inputCursor.insertAfter( "service", service );
			inputCursor.destroy();	
	
			Service.doInvoke("wm.server.ns", "buildClass", input);	
		}		
		idC.destroy();
		} catch (Exception e) {
			// Any failure, including one from the server calls, is rethrown with the exception's
			// text; files already deleted stay deleted.
			throw new ServiceException ("[Erreur dans RebuildPackage] : " + e.toString());
		}
		// --- <<IS-END>> ---

                
	}



	public static final void RepairBrokerDocument (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(RepairBrokerDocument)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// [i] field:0:required oldBrokerName
		// [i] field:0:required newBrokerName
		// [i] field:0:required isDocument
		// [i] field:0:required package
		// [i] field:0:required reload
		try {
			//Get input parameters
			IDataCursor idC = pipeline.getCursor();
			// isDocument holds the document's full namespace name, used both to fetch the node and
			// to write its description back.
			String oldBrokerName = IDataUtil.getString(idC, "oldBrokerName");
			String newBrokerName = IDataUtil.getString(idC, "newBrokerName");
			String isDocument = IDataUtil.getString(idC, "isDocument");
			String packageName = IDataUtil.getString(idC, "package");
			// reload is a string field, but a Boolean value is read the same way.
			Boolean reload = Boolean.valueOf(String.valueOf(IDataUtil.get(idC, "reload")));

			// --- Change document Broker properties ---
			IData input = IDataFactory.create();
			IDataCursor inputCursor = input.getCursor();
			inputCursor.insertAfter( "name", isDocument );
			inputCursor.destroy();
	
			IData output = Service.doInvoke("wm.server.ns", "getNode", input);
			IDataCursor	cursor = output.getCursor();
			Object 	nsNode = IDataUtil.get(cursor, "node"); 
			cursor.destroy(); 

			// The node is cast to NSRecord, so isDocument must name a document type; otherwise the
			// ClassCastException surfaces as a ServiceException.
			Values vAllValues = ((NSRecord)nsNode).getValues();
			Values vEventDescription = (Values)vAllValues.getValue("eventDescription");
			// Only brokerEventTypeName inside eventDescription changes; the whole value set is
			// then written back through PackageFS for the named package.
			vEventDescription.setValue("brokerEventTypeName", newBrokerName);

			PackageFS newNodePackFS = new PackageFS(packageName);
			Values vInput = new Values();
			vInput.setValue("record", vAllValues);
			newNodePackFS.updateDescription(NSName.create(isDocument), vInput);

			// An absent reload becomes the string "null", which Boolean.valueOf reads as false, so
			// no reload is done.
			if ((reload != null) && (reload.booleanValue())) {			
				// --- Do reload ---	
				IData inputReload = IDataFactory.create();
				IDataCursor inputCursor2 = inputReload .getCursor();
				inputCursor2.insertAfter("package", packageName);
				inputCursor2.destroy();
				Service.doInvoke("wm.server.packages", "packageReload", inputReload);
	
			}
			// --- Change Broker properties ---
			BrokerAdminClient	adminClient =  BrokerSynchronizer.current().getAdminClient();
			boolean 			isFound = false;

			// The lookup is only a probe: any exception means the old event type is not on the
			// Broker, and then no client group or event type is touched.
			try {
				adminClient.getEventAdminTypeDef(oldBrokerName);
				isFound = true;
			} catch (Exception e) {}
		
			if (isFound) {
				String[] selectedGroups = null;
				ArrayList newEventTypes = null;
			
				// --- Change the Clients Configuration (Publish and Subscribe) ---
				selectedGroups = adminClient.getClientGroupsWhichCanSubscribe(oldBrokerName);
				// A null group array from the Broker skips the loop.
				for (int noGroup = 0; (selectedGroups != null) && (noGroup < selectedGroups.length); noGroup++) {
					String currentGroup = selectedGroups[noGroup];
					newEventTypes = new ArrayList();

					// --- Get the Broker List of event types the Group can Subscribe to
					String[] groupEventTypes = adminClient.getClientGroupCanSubscribeList(currentGroup);
					// The eventLog group keeps its subscribe list unchanged.
					if (!currentGroup.equals("eventLog")) {
						for (int noEventType = 0; noEventType < groupEventTypes.length; noEventType++) {
							// The old name is matched regardless of case and the new name is
							// appended; for example, [A, OldDoc, B] with old name oldDoc and new
							// name NewDoc becomes [A, B, NewDoc].
							if (!groupEventTypes[noEventType].equalsIgnoreCase(oldBrokerName)) {
								newEventTypes.add(groupEventTypes[noEventType]);
							}
						}
						newEventTypes.add(newBrokerName);

						adminClient.setClientGroupCanSubscribeList(currentGroup,(String[]) newEventTypes.toArray(new String[newEventTypes.size()]));
					}
				}
		
				// Publish lists are rebuilt the same way, but with no exception for eventLog.
				selectedGroups = adminClient.getClientGroupsWhichCanPublish(oldBrokerName);
				for (int noGroup = 0; (selectedGroups != null) && (noGroup < selectedGroups.length); noGroup++) {
					String currentGroup = selectedGroups[noGroup];
					newEventTypes = new ArrayList();

					// --- Get the Broker List of event types the Group can Publish
					String[] groupEventTypes = adminClient.getClientGroupCanPublishList(currentGroup);
					for (int noEventType = 0; noEventType < groupEventTypes.length; noEventType++) {
						if (!groupEventTypes[noEventType].equalsIgnoreCase(oldBrokerName)) {
							newEventTypes.add(groupEventTypes[noEventType]);
						}
					}
					newEventTypes.add(newBrokerName);
					adminClient.setClientGroupCanPublishList(currentGroup,(String[]) newEventTypes.toArray(new String[newEventTypes.size()]));
				}

				// --- Delete document from Broker ---
				adminClient.destroyEventType(oldBrokerName, true);
			}		
			idC.destroy();
		}	catch (Exception e) {
			throw new ServiceException ("[Erreur dans RepairBrokerDocument] : " + e.toString());
		}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static final String		SEP = System.getProperty("file.separator");
	/**
	 * Accepts files whose canonical path begins with the given prefix followed by a dollar sign,
	 * which picks out nested and anonymous class files; a path that cannot be resolved is
	 * rejected.
	 */
	public static class ClassFilter implements FileFilter {
		public String		fStart = "";
		public ClassFilter(String pStart) {
			fStart = pStart;
		}
	
		public boolean accept(File file) {
			 try {
				return (file.getCanonicalPath().startsWith(fStart + "$"));
			 } catch (Exception excCanonical) { return false; }	
		}
	}
	private static void deleteFullClassName(String PackageName, String fullClassName) throws IOException
	{
		String 	classPath = fullClassName.replace('.', '/');
		String classPackagePath = ServerAPI.getPackageConfigDir(PackageName).getCanonicalPath();
		// The path climbs from the package's config directory into code/classes, giving
		// code/classes/acme/util.class for class acme.util; the result of delete is not checked.
		File classDirFile = new File(classPackagePath, ".." + SEP + "code" + SEP + "classes" + SEP + classPath + ".class");
		classDirFile.delete();
		deleteFullIncludedClassName(classDirFile.getCanonicalPath());	
	}
	private static void deleteFullSourceName(String packageName, String fullClassName)	throws IOException
	{
	    String        FullclassPath = fullClassName.replace('.','/');
	    String        FullpackagePath = ServerAPI.getPackageConfigDir(packageName).getCanonicalPath();
	    // The source file sits under code/source with the same relative path and a .java suffix.
	    File          ClassFile = new File(FullpackagePath, ".." + SEP + "code" + SEP + "source" + SEP + FullclassPath + ".java");
	    ClassFile.delete();
	}
	private static void deleteFullIncludedClassName(String classFilePath) throws IOException
	{ 
		// For /pkg/code/classes/acme/util.class the directory is /pkg/code/classes/acme and the
		// prefix is /pkg/code/classes/acme/util, so util$1.class matches but utility.class does
		// not.
		String 	dirName = classFilePath.substring(0, classFilePath.lastIndexOf(SEP));
		String 	partialName = classFilePath.substring(0, classFilePath.indexOf(".class"));
		ClassFilter		cFilter = new ClassFilter(partialName);
		File[] 			files = new File(dirName).listFiles(cFilter);
		// listFiles gives null when the directory is missing or unreadable, and then nothing is
		// deleted.
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				files[i].delete();
		}			
	}
	
		// --- <<IS-END-SHARED>> ---
}
