/*
 * Java services for webMethods Integration Server that inspect namespace nodes (packages, Java and
 * flow services, documents, triggers, server settings) and compare them with expected values that
 * PropManager reads from configuration files. Each Analyze service reads its inputs from the
 * pipeline and collects anomaly strings or IData records in a list. When it finds any, most
 * services build one error record and append it to a service-specific array (DocumentError,
 * FlowError, JavaError, PackageError, ServiceConfigError, TriggerError), keeping earlier entries,
 * so a caller can run it once per object and collect every result. AnalyzeDeadCode instead scans
 * the compiled classes of Java services with BCEL, using the shared helpers at the end to locate
 * class files and nested classes. Every service turns any exception into a ServiceException whose
 * message names the service.
 */
package QA;

import QA.mng.PropManager;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSTrigger;
import com.wm.util.Values;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Every service here is static and keeps no state between calls; the only shared value is the SEP
 * constant used to build class-file paths.
 */
public final class QAAnalyze
{
    // ---( internal utility methods )---

    final static QAAnalyze _instance = new QAAnalyze();

    /**
     * fillClassMethods skips _newInstance and _cast by name, so these two helpers never appear in
     * a dead-code report.
     */
    static QAAnalyze _newInstance() { return new QAAnalyze(); }

    static QAAnalyze _cast(Object o) { return (QAAnalyze)o; }

    
    // ---( application-specific services )---



	// --- <<IS-START(AnalyzeDeadCode)>> ---
	public static final void AnalyzeDeadCode (IData pipeline)
            throws ServiceException
    {
        // Works in two phases: it first groups the class names of Java services by package, then
        // lists helper methods and nested classes whose names occur in no method's bytecode
        // listing within the same package.
        try {
            IDataCursor idc = pipeline.getCursor();
        	String packageRef = IDataUtil.getString(idc, "packageName");

            NSPackage nsp[] = Namespace.current().getAllPackages();
            HashMap h = new HashMap();

            // The scan runs only when check-deadcode is "true" in any case; if the key is missing,
            // the default "false" applies and no DeadCode output is produced.
            Properties properties=PropManager.getProperties("javaservice.conf");
        	boolean checkDeadCode=properties.getProperty("check-deadcode","false").equalsIgnoreCase("true");
        	
            // Putting checkDeadCode in the loop condition means that with the flag off no package
            // is visited, h stays empty and the second phase is skipped.
            for(int i = 0; checkDeadCode && i < nsp.length; i++) {
                String pRef = (nsp[i]).getName ();
                
                // Packages whose names start with SAP, Wm or QA are never scanned, and when
                // packageName is given, every other package is skipped too.
                if (pRef.startsWith("SAP") || 
                    pRef.startsWith("Wm")  || 
                    pRef.startsWith("QA")  || 
                    (packageRef != null && !pRef.equals(packageRef))) 
                    continue;
            
                Vector v = Namespace.current().getNodes(new com.wm.app.b2b.server.Package(pRef));
                Enumeration e = v.elements();
                while(e.hasMoreElements()) {
                    NSNode n = (NSNode)e.nextElement();
                    String name = n.getNSName().getValue();
                    String nodeType = n.getNodeTypeObj().getValue();
                    
                    if (nodeType.equals("service")) {
                        IData input = IDataFactory.create();
                        IDataCursor idca = input.getCursor();
                        idca.insertAfter("name", name);
            
                        // The node is fetched by name through wm.server.ns:getNode so its runtime
                        // type can be tested; only JavaService nodes go further.
                        IData result = (Service.doInvoke("wm.server.ns", "getNode", input));
                        IDataCursor idc2 = result.getCursor();
                        Object service = IDataUtil.get(idc2, "node");
            
                        // Services whose names start with "QA.QA" are left out, which keeps this
                        // analyzer's own classes out of the report.
                        if(service instanceof JavaService && !name.startsWith("QA.QA")) {
                            // The part before the colon is the class name, e.g. "pkgA.util:trim"
                            // gives "pkgA.util"; every service in one class adds the same name,
                            // and ClassPackage.setClass drops duplicates.
                            String className = name.substring(0, name.indexOf(":"));
                            ClassPackage clPack = (ClassPackage) h.get(pRef);
                            if (clPack == null) {
                                clPack = new ClassPackage(pRef);
                                h.put(pRef, clPack);
                            }
                            clPack.setClass(className);
                        }
                        idc2.destroy();
                        idca.destroy();
                    }
                }
            }
            
            // Second phase: each package yields at most one ClassPackage in alResult, holding the
            // names that no bytecode listing refers to.
            ArrayList alResult = new ArrayList();
            if (h.size() > 0) {
                Collection c = h.values();
                Iterator it = c.iterator();

                while(it.hasNext()) {
                    ClassPackage clPack = (ClassPackage) it.next();
                    // hmDeadCode maps "class.method" to the concatenated bytecode listings of that
                    // name; hmCheckEntre holds the candidate names whose use is still unproven.
                    HashMap hmDeadCode = new HashMap();
                    HashMap hmCheckEntre = new HashMap();
                    String[] clList = clPack.getClassList();
                    String packageName = clPack.getPackageName();

                    for(int i = 0; i<clList.length; i++) {
                        String className=getFullClassName(packageName, clList[i]);
                        File f=new File(className);
                        if (f.exists()) {
                            // Classes without a .class file under code/classes are skipped without
                            // an error.
                            JavaClass jc = new ClassParser(className).parse();
                            Method[] methods = jc.getMethods();
                            for (int j = 0; j < methods.length; j++) {
                                // Every method body goes into hmDeadCode, service entry points
                                // included, so calls made from services also count as uses.
                                String rc=fillClassMethods (clList[i], methods[j].getName(), methods[j].getCode().toString(), hmDeadCode);
                                // Methods with the service signature (IData)V are never
                                // candidates; only other methods that fillClassMethods keys, and
                                // the nested classes added below, are tested.
                                if (!methods[j].getSignature().equals("(Lcom/wm/data/IData;)V") && rc!=null) {
                                    hmCheckEntre.put(rc, rc);
                                }
                            }

                            // Nested classes of this class (files named Class$Name.class, see
                            // ClassFilter) become candidates under their BCEL class name, e.g.
                            // "pkgA.util$Helper".
                            String[] fullIncludedClassName=getFullIncludedClassName(className);
                            for (int n=0; n<fullIncludedClassName.length; n++) {
                                jc = new ClassParser(fullIncludedClassName[n]).parse();
                                hmCheckEntre.put(jc.getClassName(), jc.getClassName());
                            }
                        }
                    }
                    
                    // Removes a candidate as soon as its text appears anywhere in a listing; this
                    // is a substring test, so "pkgA.util.pad" also counts as used when only
                    // "pkgA.util.padLeft" appears.
                    Set s=hmDeadCode.keySet();
                    Object[] keys=s.toArray(new String[s.size()]);
                    for (int i=0; i<keys.length; i++) {
                        String v=(String) hmDeadCode.get(keys[i]);
                        Iterator itCheckEntre = hmCheckEntre.values().iterator();
                        while (itCheckEntre.hasNext()) {
                            if (v.indexOf((String)itCheckEntre.next())!=-1)
                                itCheckEntre.remove();
                        }
                    }

                    // The ClassPackage is added to alResult before it is filled, which works
                    // because the list holds the same object that setClass then fills.
                    Iterator itCheckEntre = hmCheckEntre.values().iterator();
                    ClassPackage cp=new ClassPackage(packageName);
                    if (itCheckEntre.hasNext())
                        alResult.add(cp);
                    while (itCheckEntre.hasNext()) {
                        cp.setClass((String)itCheckEntre.next());
                    }
                }
            }

            // Each entry becomes an IData with "package" and "methods"; methods holds the
            // remaining candidate names, either "class.method" keys or nested class names, in
            // HashMap order.
            if (alResult.size() > 0) {
                IData[] result = new IData[alResult.size()];
                for (int i = 0; i < alResult.size(); i++) {
                    ClassPackage cp=(ClassPackage) alResult.get(i);
                    result[i] = IDataFactory.create();
                    IDataCursor idc2 = result[i].getCursor();
                    idc2.insertAfter("package", cp.getPackageName());
                    idc2.insertAfter("methods", cp.getClassList());
                    idc2.destroy();
                }

                // DeadCode is written only when at least one package has unreferenced names;
                // otherwise the key is absent from the pipeline.
                idc.insertAfter("DeadCode", result);
            }
            
            idc.destroy();
        
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeDeadCode] : " +
                ex.toString());
        }
	// --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzeDocuments)>> ---
	public static final void AnalyzeDocuments (IData pipeline)
            throws ServiceException
    {
        // Checks one document type, given by name, against documents.conf; only a record with an
        // eventDescription (a publishable document) is inspected, and any other node yields no
        // error.
        try {
            IDataCursor idc = pipeline.getCursor();
            String name = IDataUtil.getString(idc, "name");
            String pkg = IDataUtil.getString(idc, "pkg");
            IData[] existingDocumentError = IDataUtil.getIDataArray(idc, "DocumentError");
            IData[] documentError = null;
            
            ArrayList alAnomalies = new ArrayList();

            IData input = IDataFactory.create();
            IDataCursor idca = input.getCursor();
            idca.insertAfter("name", name);
            idca.destroy();

            // The node is fetched by name; a name that does not resolve gives a null node, which
            // fails the instanceof test and produces no record.
            IData result = (Service.doInvoke("wm.server.ns", "getNode", input));
            IDataCursor idc2 = result.getCursor();
            Object document = IDataUtil.get(idc2, "node");
            idc2.destroy();

            String realEventTypeName=null, expectedEventTypeName=null;
            if(document instanceof NSRecord) {
                NSRecord nsr = (NSRecord)document;
                Values documentValues = nsr.getValues();
                Values eventValues = (Values) documentValues.getValue("eventDescription");
                if (eventValues != null) {
                    String eventTypeName=(String) eventValues.getValue("brokerEventTypeName");
                    // Local names are taken after the last colon, so a "::"-separated event type
                    // name also reduces to its last segment.
                    String documentLocalName = name.substring(name.lastIndexOf(":")+1,name.length());
                    String eventTypeLocalName = eventTypeName.substring(eventTypeName.lastIndexOf(":")+1,eventTypeName.length());
                    // For each property in the check list, the event description's value is
                    // compared with "config-<property>" in documents.conf; a value missing from
                    // the description still counts as an anomaly when an expected value exists.
                    String[] documentToCheck=PropManager.getDocumentToCheck();
                    if (documentToCheck != null) {
                        for (int i = 0; i < documentToCheck.length; i++) {
                            String property=documentToCheck[i];
                            String value=(String) eventValues.get(property);
                            String trueValue=PropManager.getProperty("config-"+property, "documents.conf");
                            if (!trueValue.equals(value)) 
                                alAnomalies.add("Problème de configuration : "+property+"="+
                                    value+" au lieu de "+trueValue);
                        }
                    }

                    // Example: document "pkgA.docs:Order" with event type "a::b::OrderEvt" gives
                    // local names "Order" and "OrderEvt", which differ, so brkRealName is
                    // "a::b::OrderEvt" and brkNormalName is "a::b::Order".
                    if (!eventTypeLocalName.equals(documentLocalName)) {
                        realEventTypeName = eventTypeName;
                        expectedEventTypeName = eventTypeName.substring(0,eventTypeName.lastIndexOf(":")+1)+documentLocalName;
                    }
                }
            } 

            int nbAnomalie=alAnomalies.size();
            // A record is made only when there is a configuration anomaly or a name mismatch;
            // error_type and the brk fields are added only for the case that applies.
            if (nbAnomalie > 0 || realEventTypeName != null) {
                String[] anomalies = new String[nbAnomalie];
                documentError = new IData[1];
                documentError[0]=IDataFactory.create();
                idca=documentError[0].getCursor();
                idca.insertAfter("name", name);
                idca.insertAfter("pkg", pkg);

                if (nbAnomalie > 0)
                    idca.insertAfter("error_type", alAnomalies.toArray(anomalies));
                
                if (realEventTypeName != null) {
                    idca.insertAfter("brkRealName", realEventTypeName);
                    idca.insertAfter("brkNormalName", expectedEventTypeName);
                }

                idca.destroy();

                // The old array is removed and rebuilt with one extra slot, so repeated calls on
                // one pipeline build up a single DocumentError list in call order instead of
                // overwriting it.
                IDataUtil.remove(idc, "DocumentError");
                if (existingDocumentError != null && existingDocumentError.length>0) {
                    IData[] ids = new IData[existingDocumentError.length+1];
                    System.arraycopy(existingDocumentError, 0, ids, 0, existingDocumentError.length);
                    ids[existingDocumentError.length]=documentError[0];
                    idc.insertAfter("DocumentError", ids);
                } else 
                    idc.insertAfter("DocumentError", documentError);
            }
            idc.destroy();
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeDocument] : " +
                ex.toString());
        }
        // --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzeExtendedSettings)>> ---
	public static final void AnalyzeExtendedSettings (IData pipeline)
            throws ServiceException
    {
        // Compares server settings from wm.server.query:getSettings, called with no input, with
        // the expected values in settings.conf.
        try {
            IData input = null;
            IData result = (Service.doInvoke("wm.server.query", "getSettings", input));
            IDataCursor idc2 = result.getCursor();
            ArrayList alAnomalies = new ArrayList();

            String[] extendedSettingsToCheck=PropManager.getExtendedSettingsToCheck();
            for (int i=0; extendedSettingsToCheck != null && i<extendedSettingsToCheck.length; i++) {
               String property=extendedSettingsToCheck[i];
               String value=PropManager.getProperties("settings.conf").getProperty(property);
               // An expected value of "none", in any case, turns the check off for that property;
               // a property missing from settings.conf has a null value and ends in the catch
               // block.
               if (!"none".equalsIgnoreCase(value)) {
                   String realValue = IDataUtil.getString(idc2, property);
                   // The comparison ignores case, so "True" matches "true".
                   if (!value.equalsIgnoreCase(realValue))
                       alAnomalies.add("Problème de configuration : "+property+"="+realValue+" au lieu de "+
                           value);
               }
            }
            idc2.destroy();

            // Unlike the other services, settings_errors is a plain string array, and it is
            // inserted without first removing or merging any earlier value.
            int nbAnomalie=alAnomalies.size();
            if (nbAnomalie > 0) {
                String[] anomalies = new String[nbAnomalie];
                IDataCursor idc = pipeline.getCursor();
                idc.insertAfter("settings_errors",alAnomalies.toArray(anomalies));
                idc.destroy();
            }
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeExtendedSettings] : " +
                ex.toString());
        }
        // --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzeFlowService)>> ---
	public static final void AnalyzeFlowService (IData pipeline)
            throws ServiceException
    {
        // name is declared outside the try so the ServiceException message can name the service
        // that failed.
        String name=null;
        try {
            IDataCursor idc = pipeline.getCursor();

            name = IDataUtil.getString(idc, "name");
            String pkg = IDataUtil.getString(idc, "pkg");
            IData[] existingFlowError = IDataUtil.getIDataArray(idc, "FlowError");
            IData[] ffError = null;

            ArrayList alErrors = new ArrayList();

            // On récupère le noeud du service
            IData input = IDataFactory.create();
            IDataCursor idca = input.getCursor();
            idca.insertAfter("name", name);
            // The same input IData is used again below for
            // wm.server.ns.dependency:validateFlowMapPath, so both "name" and "flow" are set here.
            idca.insertAfter("flow", name);
            idca.destroy();

            IData result = (Service.doInvoke("wm.server.ns", "getNode", input));
            IDataCursor idc2 = result.getCursor();
            Object o = IDataUtil.get(idc2, "node");
            idc2.destroy();
            // A name that does not resolve gives one record with error path ROOT, and the map-path
            // check below still runs.
            if (o==null) {
                IData ffe = IDataFactory.create();
                IDataCursor idcErr = ffe.getCursor();
                idcErr.insertAfter("object_name", name);
                idcErr.insertAfter("object_type", "FLOW SERVICE");
                idcErr.insertAfter("error_type","Le service ne peut pas etre analyse");
                idcErr.insertAfter("error_path", "ROOT");
                idcErr.destroy();
                alErrors.add(ffe);
            } else {
                // A node that is not a flow service makes this cast fail, which is reported
                // through the catch together with the service name.
                FlowSvcImpl service = (FlowSvcImpl) o;
                Values serviceValues = NSFacade.valuesEncodeFlowSvcImpl(service);

                // The service is encoded into Values, and its top-level steps are read from the
                // "nodes" vector of the "flow" tree; a null vector means the service has no steps.
                Values flowTree = (Values)serviceValues.get("flow");
                Vector flowElements = (Vector) flowTree.get("nodes");
                
                if (flowElements == null) {
                    IData ffe = IDataFactory.create();
                    IDataCursor idcErr = ffe.getCursor();
                    idcErr.insertAfter("object_name", name);
                    idcErr.insertAfter("object_type", "FLOW SERVICE");
                    idcErr.insertAfter("error_type","Le service n'a pas de contenu");
                    idcErr.insertAfter("error_path", "ROOT");
                    idcErr.destroy();
                    alErrors.add(ffe);
                } else {
                    // Each top-level step is walked with path "/"; analyzeFlowElement extends the
                    // path with each enclosing step's type as it recurses.
                    String namePath="/";
                    for (int i=0; i<flowElements.size(); i++) {
                        FlowElement flowStep = (FlowElement) flowElements.get(i);
                        analyzeFlowElement(namePath, flowStep, alErrors);
                    }
                }
            }

            // The invalidMapPath result lists references from the service's map steps that do not
            // resolve; each one becomes an "unresolved" record at path "/".
            IData invalidMapPath=IDataUtil.getIData(Service.doInvoke("wm.server.ns.dependency", "validateFlowMapPath", input).getCursor(),"invalidMapPath");
            idc2.destroy();
            
            if(invalidMapPath!=null) {
                IDataCursor idc3 = invalidMapPath.getCursor();
                IData[] references = IDataUtil.getIDataArray(idc3, "reference");
                idc3.destroy();

                for (int i=0; references!=null && i<references.length; i++) {
                    IDataCursor idcRef = references[i].getCursor();
                    String reference=IDataUtil.getString(idcRef, "name");
                    analyzeDataForError("la référence n'existe pas", "/",
                                        reference, "unresolved", alErrors);
                    idcRef.destroy();
                }
            }

            // All errors for this service go into one record whose "errors" field holds the
            // individual records, which is then appended to FlowError in the same way as
            // DocumentError.
            int nbErrors=alErrors.size();
            if (nbErrors > 0) {
                ffError = new IData[nbErrors];
                IData[] result2 = new IData[1];
                result2[0] = IDataFactory.create();
                IDataCursor idc4 = result2[0].getCursor();
                idc4.insertAfter("name", name);
                idc4.insertAfter("pkg", pkg);
              	idc4.insertAfter("errors", (IData[])alErrors.toArray(ffError));
               
                idc4.destroy();
            
                IDataUtil.remove(idc, "FlowError");
                
                if (existingFlowError != null && existingFlowError.length>0) {
                    IData[] ids = new IData[existingFlowError.length+1];
                    System.arraycopy(existingFlowError, 0, ids, 0, existingFlowError.length);
                    ids[existingFlowError.length]=result2[0];
                    idc.insertAfter("FlowError", ids);
                } else
                    idc.insertAfter("FlowError", result2);
            }
            
            idc.destroy();

        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeFlowService] : " + name + " " + ex.toString());
        }
	// --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzeJavaService)>> ---
	public static final void AnalyzeJavaService (IData pipeline)
            throws ServiceException
    {
        // Checks one Java service by reading its method's bytecode with BCEL from the class file
        // that getFullClassName locates.
        try {
            IDataCursor idc = pipeline.getCursor();
            String name = IDataUtil.getString(idc, "name");
            String pkg = IDataUtil.getString(idc, "pkg");
            IData[] javaErrors = IDataUtil.getIDataArray(idc, "JavaError");
            
            // The name is split at the first colon, e.g. "pkgA.util:trim" gives class "pkgA.util"
            // and method "trim"; a name without a colon makes substring fail and ends in the
            // catch.
            int idx=name.indexOf(":");
            String className = name.substring(0,idx);
            String method=name.substring(idx+1, name.length());

            ArrayList alAnomalies = new ArrayList();

            String fullClassName=getFullClassName(pkg, className);
            File f=new File(fullClassName);
            // A missing class file is reported as a compilation problem, and no method check takes
            // place.
            if (!f.exists()) {
                alAnomalies.add("Problème de compilation pour : "+className);
            } else {
                JavaClass jc = new ClassParser(fullClassName).parse();
                Method[] methods = jc.getMethods();
                // Every method with the service's name is checked, so each overload can add its
                // own anomalies.
                for (int j = 0; j < methods.length; j++) {
                    if (methods[j].getName().equals(method)) {
                        // A line number table with a single entry is taken to mean an empty body,
                        // and the content check is then skipped.
                        if (methods[j].getLineNumberTable().getTableLength()==1) {
                            alAnomalies.add("Le service n'a pas de contenu");
                        } else {
                            String[] javaContentToCheck=PropManager.getJavaContentToCheck();
                            if (javaContentToCheck != null) {
                                // The bytecode is turned into text with verbose off, and each
                                // configured string is searched for in that text; each match adds
                                // one anomaly.
                                String code=Utility.codeToString(methods[j].getCode().getCode(),
                                    methods[j].getCode().getConstantPool(), 0, -1, false);
                                for (int i=0; i<javaContentToCheck.length; i++) {
                                    String content=javaContentToCheck[i];
                                        if (code.indexOf(content)!=-1) 
                                            alAnomalies.add("Le service contient : "+ content);
                                }
                            }
                        }
                    }
                }
            }

            // On crée l'erreur
            int nbErrors=alAnomalies.size();
            if (nbErrors > 0) {
                String[] anomalies = new String[nbErrors];
                IData[] result = new IData[1];
                result[0] = IDataFactory.create();
                IDataCursor idc4 = result[0].getCursor();
                idc4.insertAfter("name",name);
                idc4.insertAfter("pkg",pkg);
                idc4.insertAfter("error_type", alAnomalies.toArray(anomalies));
                idc4.destroy();

                IDataUtil.remove(idc, "JavaError");
                if (javaErrors != null && javaErrors.length>0) {
                    IData[] ids = new IData[javaErrors.length+1];
                    System.arraycopy(javaErrors, 0, ids, 0, javaErrors.length);
                    ids[javaErrors.length]=result[0];
                    idc.insertAfter("JavaError", ids);
                } else
                    idc.insertAfter("JavaError", result);
            }
            idc.destroy();
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeJavaService] : " +
                ex.toString());
        }
        // --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzePackage)>> ---
	public static final void AnalyzePackage (IData pipeline)
            throws ServiceException
    {
        // Compares packageInfo fields with package.conf, adds unresolved dependencies, and, when
        // config-successors is enabled, compares declared successor packages with the computed
        // ones.
        try {
            IDataCursor idc = pipeline.getCursor();
            String packagePkg = IDataUtil.getString(idc, "pkg");
            IData[] existingPackageError = IDataUtil.getIDataArray(idc, "PackageError");
            // "pkg" is removed from the pipeline after it is read, unlike in the other services,
            // which leave their name inputs in place.
            IDataUtil.remove(idc, "pkg");
            
            ArrayList alAnomalies = new ArrayList();
            ArrayList alSuccessorsErrors = new ArrayList();

            IData input = IDataFactory.create();
            IDataCursor idca = input.getCursor();
            idca.insertAfter("package", packagePkg);
            idca.destroy();

            IData result = (Service.doInvoke("wm.server.packages", "packageInfo", input));
            IDataCursor idc2 = result.getCursor();

            String[] packageConfigToCheck=PropManager.getPackageConfigToCheck();
            boolean successorsAnalysisNeeded=false;
            if (packageConfigToCheck != null) {
                for (int i=0; i<packageConfigToCheck.length; i++) {
                    String property=packageConfigToCheck[i];
                    // The config-successors entry only sets a flag from package.conf; entries with
                    // the "config-" prefix are never compared with packageInfo.
                    if (property.equalsIgnoreCase("config-successors"))
                        successorsAnalysisNeeded="true".equalsIgnoreCase(
                            PropManager.getProperty(property, "package.conf"));
                    
                    if (!property.startsWith("config-")) {
                        String value=IDataUtil.getString(idc2, property);
                        String propValue=PropManager.getProperty(property, "package.conf");
                        
                        // An expected value of "null" means the field must be absent, e.g.
                        // expected "null" with actual "1.0" is an anomaly; any other expected
                        // value must match exactly, so an absent field is then an anomaly too.
                        if ((!propValue.equals(value) && !propValue.equals("null")) ||
                            (propValue.equals("null") && value != null))
                            alAnomalies.add("Problème de configuration : "+property+"="+value+" au lieu de "+propValue);
                    }
                }
            }
            
            // On récupère les dépendances
            IData rInput=IDataFactory.create();
            IDataCursor rIC=rInput.getCursor();
            rIC.insertAfter("packageName", packagePkg);
            // ListPackageDependency writes its results into rInput, so successors and not_found
            // are read through the same cursor after the call.
            QAServices.ListPackageDependency(rInput);

            String[] successors=IDataUtil.getStringArray(rIC, "successors");
            String[] not_found=IDataUtil.getStringArray(rIC, "not_found");
            rIC.destroy();

            // Each not_found entry is added as an anomaly exactly as it was returned, with no
            // prefix.
            for (int i=0; not_found!=null && i<not_found.length; i++) {
                alAnomalies.add(not_found[i]);
            }

            // Declared successors from packageInfo are matched by name followed by ";", e.g.
            // computed "PkgB" matches "PkgB;1.0" but not "PkgBX;1.0".
            if (successorsAnalysisNeeded) {
                String[] packageSuccessors=IDataUtil.getStringArray(idc2, "successors");
                for (int i=0; successors!=null && i<successors.length; i++) {
                    // With no declared successors, every computed successor is reported as
                    // "Missing".
                    if (packageSuccessors == null)  {
                        addSuccessorError (alSuccessorsErrors,
                            "Missing : " + successors[i]);
                    } else {
                        boolean found=false;
                        for (int j=0; packageSuccessors!=null && j<packageSuccessors.length && !found; j++)
                            found=packageSuccessors[j].startsWith(successors[i]+";");
                        if (!found)
                            addSuccessorError (alSuccessorsErrors,
                                    "Missing : " + successors[i]);
                    }
                }

                // The reverse pass reports each declared entry that matches no computed successor
                // as "Remove", with the full declared text, e.g. "Remove : PkgC;1.0".
                for (int i=0; packageSuccessors!=null && i<packageSuccessors.length; i++) {
                    boolean found=false;
                    for (int j=0; successors!=null && j<successors.length && !found; j++)
                        found=packageSuccessors[i].startsWith(successors[j]+";");

                    if (!found)
                        addSuccessorError (alSuccessorsErrors,
                                "Remove : " + packageSuccessors[i]);
                }
            }
            idc2.destroy();

            int nbAnomaliesFound=alAnomalies.size();
            // A record is made when there are anomalies, successor errors or both; error_type and
            // successors are each added only when not empty.
            if (nbAnomaliesFound>0 || alSuccessorsErrors.size()>0) {
                String[] anomalies = new String[nbAnomaliesFound];
                String[] alSuccessorsErr = new String[alSuccessorsErrors.size()];
                IData[] result2 = new IData[1];
                result2[0] = IDataFactory.create();
                IDataCursor idc4 = result2[0].getCursor();
                idc4.insertAfter("pkg", packagePkg);
                  
                if (alAnomalies.size()>0) 
                    idc4.insertAfter("error_type", alAnomalies.toArray(anomalies));
                
                if (alSuccessorsErrors.size()>0)
                    idc4.insertAfter("successors", alSuccessorsErrors.toArray(alSuccessorsErr));

                idc4.destroy();
                
                IDataUtil.remove(idc, "PackageError");
                if (existingPackageError != null && existingPackageError.length > 0) {
                    IData[] ids = new IData[existingPackageError.length+1];
                    System.arraycopy(existingPackageError, 0, ids, 0, existingPackageError.length);
                    ids[existingPackageError.length]=result2[0];
                    idc.insertAfter("PackageError", ids);
                } else
                    idc.insertAfter("PackageError", result2);
            }
            idc2.destroy();
            idc.destroy();
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzePackage] : " +
                ex.toString());
        }
        // --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzeServiceConfig)>> ---
	public static final void AnalyzeServiceConfig (IData pipeline)
            throws ServiceException
    {
        // Checks one service's signature references and its node properties against the
        // configuration file named by the "type" input, which is removed from the pipeline after
        // it is read.
        try {
            IDataCursor idc=pipeline.getCursor();
            String name=IDataUtil.getString(idc,"name");
            String pkg=IDataUtil.getString(idc,"pkg");
            String bundle=IDataUtil.getString(idc,"type");
            IData[] existingServiceConfigError=IDataUtil.getIDataArray(idc, "ServiceConfigError");
            IDataUtil.remove(idc, "type");
            ArrayList alErrors=new ArrayList();

            IData input = IDataFactory.create();
            IDataCursor idca = input.getCursor();
            idca.insertAfter("name", name);
            idca.destroy();

            IData result = (Service.doInvoke("wm.server.ns", "getNode", input));
            IDataCursor idc2 = result.getCursor();
            Object service = IDataUtil.get(idc2, "node");
            idc2.destroy();

            // The node is cast to BaseService, so a name that does not resolve or a node of
            // another kind ends in the catch.
            Values serviceValues = ((BaseService)service).getNodeValues();

            // The sig_in entry of the node values is an NSSignature whose own values hold both the
            // sig_in and sig_out records, which analyzeSignature reads.
            NSSignature sigIn=(NSSignature)serviceValues.get("sig_in");
            if (sigIn != null) {
                Values sigInValues = sigIn.getValues();
                analyzeSignature(sigInValues, alErrors);
            }

            // Both the property list and the expected "config-<property>" values come from the
            // same bundle, so each "type" value selects its own set of rules.
            String[] serviceConfigToCheck=PropManager.getServiceConfigToCheck(bundle);
            if (serviceConfigToCheck != null) {
                for (int i=0; i<serviceConfigToCheck.length; i++) {
                    String property=serviceConfigToCheck[i];
                    String realValue=(String) serviceValues.get(property);
                    String expectedValue=PropManager.getProperty("config-"+property,bundle);
                    if (!expectedValue.equals(realValue))
                        alErrors.add("Problème de configuration : "+property+"="+realValue+" au lieu de "+expectedValue);
                }
            }

            int nbErrors=alErrors.size();
            if (nbErrors > 0) {
                String[] errors = new String[nbErrors];
                IData[] result2 = new IData[1];
                result2[0]=IDataFactory.create();
                idca=result2[0].getCursor();
                idca.insertAfter("name", name);
                idca.insertAfter("pkg", pkg);
                idca.insertAfter("error_type", alErrors.toArray(errors));
                idca.destroy();

                IDataUtil.remove(idc, "ServiceConfigError");
                if (existingServiceConfigError != null && existingServiceConfigError.length>0) {
                    IData[] ids = new IData[existingServiceConfigError.length+1];
                    System.arraycopy(existingServiceConfigError, 0, ids, 0, existingServiceConfigError.length);
                    ids[existingServiceConfigError.length]=result2[0];
                    idc.insertAfter("ServiceConfigError", ids);
                } else
                    idc.insertAfter("ServiceConfigError", result2);
            }
            idc.destroy();
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeFlowService] : " +
                ex.toString());
        }
        // --- <<IS-END>> ---

                
	}



	// --- <<IS-START(AnalyzeTrigger)>> ---
	public static final void AnalyzeTrigger (IData pipeline)
            throws ServiceException
    {
        // Compares the properties of one trigger's "trigger" values with trigger.conf; "name" is
        // removed from the pipeline after it is read.
        try {
            IDataCursor idc=pipeline.getCursor();
            String name=IDataUtil.getString(idc,"name");
            String pkg=IDataUtil.getString(idc, "pkg");
            IData[] existingTriggerError=IDataUtil.getIDataArray(idc, "TriggerError");
            IDataUtil.remove(idc, "name");
            ArrayList alErrors=new ArrayList();

            IData input = IDataFactory.create();
            IDataCursor idca = input.getCursor();
            idca.insertAfter("name", name);
            idca.destroy();

            IData result = (Service.doInvoke("wm.server.ns", "getNode", input));
            IDataCursor idc2 = result.getCursor();
            Object objTrigger = IDataUtil.get(idc2, "node");
            
            // The cast expects an NSTrigger; any other node, or a name that does not resolve, ends
            // in the catch.
            NSTrigger trigger=(NSTrigger) objTrigger;
            Values triggerValues = trigger.getValues();
            triggerValues=(Values)triggerValues.get("trigger");
            idc2.destroy();

            String[] triggerConfigToCheck=PropManager.getTriggerConfigToCheck();
            if (triggerConfigToCheck != null) {
                for (int i=0; i<triggerConfigToCheck.length; i++) {
                    String property=triggerConfigToCheck[i];
                    // The message prints the trigger's value first. A property missing from the
                    // trigger makes equals throw, and that is reported through the catch.
                    String realValue=(String) triggerValues.get(property);
                    String expectedValue=PropManager.getProperty(property, "trigger.conf");
                    if (!realValue.equals(expectedValue))
                        alErrors.add("Problème de configuration : "+property+"="+realValue+" au lieu de "+expectedValue);
                }
            }

            // One record per trigger with anomalies is appended to TriggerError, keeping earlier
            // entries.
            int nbErrors=alErrors.size();
            if (nbErrors > 0) {
                String[] errors = new String[nbErrors];
                IData[] result2 = new IData[1];
                result2[0]=IDataFactory.create();
                idca=result2[0].getCursor();
                idca.insertAfter("name", name);
                idca.insertAfter("pkg",pkg);
                idca.insertAfter("error_type", alErrors.toArray(errors));
                idca.destroy();
                
                IDataUtil.remove(idc, "TriggerError");
                if (existingTriggerError != null && existingTriggerError.length>0) {
                    IData[] ids = new IData[existingTriggerError.length+1];
                    System.arraycopy(existingTriggerError, 0, ids, 0, existingTriggerError.length);
                    ids[existingTriggerError.length]=result2[0];
                    idc.insertAfter("TriggerError", ids);
                } else
                    idc.insertAfter("TriggerError", result2);
            }

            idc.destroy();
        } catch (Exception ex) {
            throw new ServiceException("[Erreur dans AnalyzeTrigger] : " +
                ex.toString());
        }
        // --- <<IS-END>> ---

                
	}



	// --- <<IS-START-SHARED>> ---
	
	public final static String SEP=System.getProperty("file.separator");
	
    /**
     * Accepts the files of nested classes of one class: fStart is the class file path without
     * ".class", so for root ".../pkgA/util" it accepts "util$Helper.class" and rejects
     * "util$1.class".
     */
    static public class ClassFilter implements FileFilter {
        public String fStart="";

        public ClassFilter (String root) {
            this.fStart=root;
        }

        /**
         * Paths are compared in canonical form, matching the canonical root built by
         * getFullClassName; a path that cannot be resolved is rejected.
         */
        public boolean accept(File f) {
            try {
                String name = f.getCanonicalPath();
                // Only names that start with "$1." are excluded, so "util$12.class" and
                // "util$1$Inner.class" are still accepted.
                return (name.startsWith(fStart+"$") &&
                        !name.startsWith(fStart+"$1."));
            }
            catch (Exception e) {}
            return false;
        }
    }

    /**
     * Groups class or method names under one package name, keeping insertion order without
     * duplicates.
     */
    static public class ClassPackage {
        private String packageName="";
        private ArrayList alClasses = new ArrayList();

        public ClassPackage(String pkgName) {
            this.packageName=pkgName;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * The contains check makes repeated adds of the same name harmless, which AnalyzeDeadCode
         * relies on because every service in a class adds that class again.
         */
        public void setClass(String className) {
            if (!alClasses.contains(className))
                alClasses.add(className);
        }

        /**
         * Returns null rather than an empty array when nothing was added; AnalyzeDeadCode only
         * reads lists after at least one add.
         */
        public String[] getClassList() {
            if (alClasses.size()>0) {
                String[] tmpArray=new String[alClasses.size()];
                return (String[]) alClasses.toArray(tmpArray);
            }
            return null;
        }
    }
    
    /**
     * Returns the "class.method" key for a method that can be a dead-code candidate, or null for
     * constructors, static initializers, _newInstance and _cast, which are never reported.
     */
    private static String fillClassMethods(String className, String methodName, String methodCode, HashMap hmDeadCode) {
        if (methodName.equals("<init>") || methodName.equals("_newInstance") ||
            methodName.equals("_cast") || methodName.equals("<clinit>")) return null;

        // Overloads share one key, so their bodies are appended rather than replaced.
        String keyClassMethod=className+"."+methodName;
        Object otherOverloads=hmDeadCode.get(keyClassMethod);
        hmDeadCode.put(keyClassMethod,otherOverloads==null ? methodCode : otherOverloads+methodCode);
        return keyClassMethod;
    }


	/**
	 * Keeps successor messages unique, so a successor that matches several declared entries, or
	 * none, is still reported once.
	 */
	private final static void addSuccessorError(ArrayList alSuccessorsErrors, String addStmt) {
		if (!alSuccessorsErrors.contains(addStmt))
			alSuccessorsErrors.add(addStmt);
	}

	/**
	 * Walks a flow step and all its children depth-first, adding records for disabled steps and
	 * for invocations of configured pub.flow services.
	 */
	private final static void analyzeFlowElement(String path, FlowElement element, ArrayList alErrors) throws Exception {
        int size= element.getNodeCount();
        Values elementValues=element.getValues();
        String serviceName=(String)elementValues.get("service");
        String serviceDisabled=(String) elementValues.get("disabled");
        String flowName=element.getFlowType();
        // servName defaults to the step type, e.g. "MAP"; for INVOKE it is the invoked service, so
        // the record names what was called.
        String servName=flowName;

        if ("INVOKE".equals(flowName))
            servName=(String) elementValues.get("service");
            
        // Disabled steps are reported whatever their type, and the walk still goes into their
        // children.
        if ("true".equals(serviceDisabled))
            analyzeDataForError("Etape desactivée", path, servName, flowName, alErrors);

        // Only steps that have a service and no disabled attribute at all are checked against the
        // content list.
        if (serviceName != null && serviceDisabled == null) {
            String[] flowContentToCheck=PropManager.getFlowContentToCheck();
            if (flowContentToCheck != null) {
                for (int j=0; j<flowContentToCheck.length; j++) {
                    // Entries in the flow content list are short names, e.g. "debugLog" matches an
                    // invocation of "pub.flow:debugLog".
                    if (("pub.flow:"+flowContentToCheck[j]).equals(serviceName)) {
                        analyzeDataForError("Etape non supprimée", path, servName,
                                flowName, alErrors);
                    }
                }
            }
        }
                
        // A child's path adds the parent's type, e.g. a step in a SEQUENCE inside a top-level
        // BRANCH gets path "/BRANCH/SEQUENCE/", so a path names the enclosing steps and not the
        // step itself.
        for(int i=0; i <size; i++) {
            analyzeFlowElement(path+element.getFlowType()+"/", element.getNodeAt(i), alErrors);
        }
    }

    /**
     * Builds a flow error record with the same four fields that AnalyzeFlowService writes inline,
     * so all entries in "errors" share one shape.
     */
    private static final void analyzeDataForError(String errorType, String errorPath, String objectName,
                                                  String objectType, ArrayList alErrors) {
        IData ffe = IDataFactory.create();
        IDataCursor idcErr = ffe.getCursor();
        idcErr.insertAfter("object_name", objectName);
        idcErr.insertAfter("object_type", objectType);
        idcErr.insertAfter("error_type",errorType);
        idcErr.insertAfter("error_path", errorPath);
        idcErr.destroy();
        alErrors.add(ffe);
    }

    /**
     * Class files live one level above the package's config directory, in code/classes, with dots
     * in the class name turned into directories.
     */
    private static String getFullClassName(String pkg, String cls) throws IOException {
        String name = cls.replace('.', '/');
        File pkgDir = ServerAPI.getPackageConfigDir(pkg);
        String cDir = pkgDir.getCanonicalPath();
        // Example: class "pkgA.util" gives ".../config/../code/classes/pkgA/util.class", which
        // getCanonicalPath resolves to ".../code/classes/pkgA/util.class".
        File f= new File(cDir, ".."+SEP+"code"+SEP+"classes"+SEP+name+".class");
        return f.getCanonicalPath();
    }

    /**
     * Lists the canonical paths of the nested class files that sit beside a class file; it returns
     * null when the directory cannot be listed.
     */
    private static String[] getFullIncludedClassName(String fullClassName) throws IOException {
        String dir=fullClassName.substring(0,fullClassName.lastIndexOf(SEP));
        // Cutting at ".class" leaves the path without its extension, which becomes ClassFilter's
        // prefix for "$" names.
        String className=fullClassName.substring(0,fullClassName.indexOf(".class"));

        ClassFilter cf=new ClassFilter(className);
        File f=new File(dir);
        File[] subClasses=f.listFiles(cf);
        String[] fullSubClasses=null;
        if (subClasses!=null) {
            fullSubClasses=new String[subClasses.length];
            for (int i=0; i<subClasses.length; i++)
                fullSubClasses[i]=subClasses[i].getCanonicalPath();
        }
        return fullSubClasses;
    }

    /**
     * The signature values hold two records, sig_in and sig_out, and both are checked, with
     * SIGNATURE_IN or SIGNATURE_OUT as the prefix of each message.
     */
    private static void analyzeSignature(Values sigInValues, ArrayList alErrors) throws Exception {
        NSRecord nsr=(NSRecord)sigInValues.get("sig_in");
        Values sigParams=nsr.getValues();
        Values[] fields=(Values[])sigParams.get("rec_fields");
        
        analyzeDetailSignature (fields, "SIGNATURE_IN", alErrors);
        nsr=(NSRecord)sigInValues.get("sig_out");
        sigParams=nsr.getValues();
        fields=(Values[])sigParams.get("rec_fields");
        analyzeDetailSignature (fields, "SIGNATURE_OUT", alErrors);
    }

    /**
     * For each field that references a document type, the field name must equal the full
     * referenced name, and the reference must resolve through getNode; fields without a reference
     * are ignored.
     */
    private static void analyzeDetailSignature (Values[] fields, String signatureName, ArrayList alErrors) throws Exception {
        IDataCursor idc;
        for (int j=0; fields!=null && j<fields.length; j++) {
            NSName nsn=(NSName) fields[j].get("rec_ref");
            if (nsn != null) {
                String name=(String) fields[j].get("field_name");
                // Example: a field named "order" referencing "pkgA.docs:Order" is reported, while
                // a field named "pkgA.docs:Order" passes.
                if (!nsn.getValue().equals(name))
                    alErrors.add(signatureName+": >"+
                            name+"< le paramètre ne porte pas le même nom que sa référence");

                IData input = IDataFactory.create();
                idc = input.getCursor();
                idc.insertAfter("name", nsn.getValue());
                idc.destroy();

                // A reference that does not resolve adds a second message for the same field, so
                // one field can produce both errors.
                IData result = (Service.doInvoke("wm.server.ns", "getNode", input));
                idc = result.getCursor();
                Object ref = IDataUtil.get(idc, "node");
                idc.destroy();
                if (ref == null) {
                    alErrors.add(signatureName+": >"+
                            nsn.getValue()+"< la référence n'existe pas !");
                }
            }
        }
    }
	// --- <<IS-END-SHARED>> ---
}
