/*
 * Reads the QA package's configuration files on an Integration Server and turns them into lists of
 * check names. getProperties maps a file name to one of seven cached Properties fields and loads
 * the file on first use from the directory that getFileConfig returns. The ToCheck methods call
 * it, keep the keys whose prefix and value pass a filter, and cache the resulting array. reset
 * clears only the Properties fields. Each ToCheck method tests its Properties field for null, so
 * the next call reloads the file and rebuilds the array.
 */
package QA.mng;

import com.wm.app.b2b.server.ServerAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class PropManager
{
  /**
   * One cached Properties per known file. Null means the file has not been loaded yet or was
   * cleared by reset.
   */
  private static volatile  Properties propFlow = null;
  private static volatile  Properties propJava = null;
  private static volatile  Properties propTrg = null;
  private static volatile  Properties propPkg = null;
  private static volatile  Properties propDoc = null;
  private static volatile  Properties propAdp = null;
  private static volatile  Properties propExt = null;
  
  /**
   * Derived name arrays. Null means either not yet built or built with no matching key, so an
   * empty result is returned as null and rebuilt on every call.
   */
  private static volatile  String[] javaContentToCheck = null;
  private static volatile  String[] flowContentToCheck = null;
  private static volatile  String[] trgConfigToCheck = null;
  private static volatile  String[] serviceConfigToCheck = null;
  /**
   * The Properties that serviceConfigToCheck was built from. It is compared by reference, because
   * one array is shared by three service types.
   */
  private static volatile  Properties serviceConfigProp = null;
  private static volatile  String[] pkgConfigToCheck = null;
  private static volatile  String[] documentToCheck = null;
  private static volatile  String[] adapterServiceToCheck = null;
  private static volatile  String[] extendedSettingsToCheck = null;
  
  public static final String PACKAGE_PROPERTIES = "package.conf";
  public static final String JAVA_SERVICE_PROPERTIES = "javaservice.conf";
  public static final String FLOW_SERVICE_PROPERTIES = "flowservice.conf";
  public static final String DOCUMENT_PROPERTIES = "documents.conf";
  public static final String TRIGGERS_PROPERTIES = "trigger.conf";
  public static final String ADAPTER_SERVICE_PROPERTIES = "adpservice.conf";
  public static final String EXTENDED_SETTINGS_PROPERTIES = "settings.conf";
  
  /**
   * The name arrays stay set here, but each ToCheck method rebuilds them because its Properties
   * field is now null.
   */
  public static void reset() {
      propFlow = null;
      propJava = null;
      propTrg = null;
      propPkg = null;
      propDoc = null;
      propAdp = null;
      propExt = null;
      
  }
  
  public static String[] getPackageConfigToCheck() {
    // Rebuild when the file is not cached or no array was kept. The rebuild also loads the file
    // through getProperties.
    if(propPkg == null || pkgConfigToCheck == null) {
        pkgConfigToCheck = null;
	    ArrayList lst = new ArrayList();
	    Properties p =getProperties(PACKAGE_PROPERTIES);
	    Enumeration keysEnum = p.propertyNames();
	    while(keysEnum.hasMoreElements())
	    {
	      String curName = (String)keysEnum.nextElement();
	      // A key is dropped when its value is "none" in any case; any other key is kept whole.
	      // For example, "a=none" and "b=yes" give {"b"}.
	      if ("none".equalsIgnoreCase(p.getProperty(curName))) continue; 
	      lst.add(curName);
	    }//while
	    int sz = lst.size();
	    if (sz > 0) pkgConfigToCheck = (String[])lst.toArray(new String[sz]);
    }
    return pkgConfigToCheck;
  }
  
  public static String[] getServiceConfigToCheck(String svcType) {
	  Properties svcProp = null; 
	  // Only the three service file names have a cache to compare. Any other name leaves svcProp
	  // null, so the array is rebuilt from a fresh file load on every call.
	  if (svcType.equals(FLOW_SERVICE_PROPERTIES)) svcProp = propFlow;
	  if (svcType.equals(JAVA_SERVICE_PROPERTIES)) svcProp = propJava;
	  if (svcType.equals(ADAPTER_SERVICE_PROPERTIES)) svcProp = propAdp;	  
    
    // One array is kept with the Properties it was built from, and it is rebuilt whenever the
    // cached Properties for the given type is null or another one, or no array was kept.
    if(svcProp == null || serviceConfigToCheck == null || svcProp != serviceConfigProp) {
    	serviceConfigToCheck = null;
	    ArrayList lst = new ArrayList();
	    Properties p = getProperties(svcType);
	    serviceConfigProp = p;
	    Enumeration keysEnum = p.propertyNames();
	    while(keysEnum.hasMoreElements())
	    {
	      String curName = (String)keysEnum.nextElement();
	      // The name is the text after the first hyphen, so "config-max-size" gives "max-size". It
	      // is computed before the prefix test; a key with no hyphen gets indexOf -1 and stays
	      // whole, but the next line drops it.
	      String name = curName.substring(curName.indexOf("-")+1, curName.length());
	      if (!curName.startsWith("config-")) continue;
	      // Service config keys are kept for any value other than "none". The content methods
	      // below need "true" instead.
	      if ("none".equalsIgnoreCase(p.getProperty(curName))) continue; 
	      lst.add(name);
	    }//while
	    
	    int sz = lst.size();
	    if (sz > 0) serviceConfigToCheck = (String[])lst.toArray(new String[sz]);
    }
    return serviceConfigToCheck;
  }
  
  public static String[] getJavaContentToCheck() {
	  // Rebuild when the Java service file is not cached or no array was kept.
	  if(propJava == null || javaContentToCheck == null) {
		  javaContentToCheck = null;
		    ArrayList lst = new ArrayList();
		    Properties p = getProperties(JAVA_SERVICE_PROPERTIES);
		    Enumeration keysEnum = p.propertyNames();
		    while(keysEnum.hasMoreElements())
		    {
		      String curName = (String)keysEnum.nextElement();
		      String name = curName.substring(curName.indexOf("-")+1, curName.length());
		      if (!curName.startsWith("content-")) continue;
		      // Only a value of "true" in any case passes. For example, "content-x=TRUE" gives
		      // "x", while "content-y=yes" and "content-z=false" are dropped.
		      if (!"true".equalsIgnoreCase(p.getProperty(curName))) continue;
		      lst.add(name);
		    }//while
		    
		    int sz = lst.size();
		    if (sz > 0) javaContentToCheck = (String[])lst.toArray(new String[sz]);
	  }
    return javaContentToCheck;
  }
  
  public static String[] getFlowContentToCheck() {
	  // Same filter as the Java content check, applied to the flow service file.
	  if(propFlow == null || flowContentToCheck == null) {
		  flowContentToCheck = null;
		    ArrayList lst = new ArrayList();
		    Properties p = getProperties(FLOW_SERVICE_PROPERTIES);
		    Enumeration keysEnum = p.propertyNames();
		    while(keysEnum.hasMoreElements())
		    {
		      String curName = (String)keysEnum.nextElement();
		      String name = curName.substring(curName.indexOf("-")+1, curName.length());
		      if (!curName.startsWith("content-")) continue;
		      if (!"true".equalsIgnoreCase(p.getProperty(curName))) continue;
		      lst.add(name);
		    }//while
		      
		    int sz = lst.size();
		    if (sz > 0) flowContentToCheck = (String[])lst.toArray(new String[sz]);
	  }
	    return flowContentToCheck;
  }
  
  public static String[] getDocumentToCheck() {
	  // Same "content-" prefix and "true" value filter, applied to the documents file.
	  if(propDoc == null || documentToCheck == null) {
		  documentToCheck = null;
		    ArrayList lst = new ArrayList();
		    Properties p = getProperties(DOCUMENT_PROPERTIES);
		    Enumeration keysEnum = p.propertyNames();
		    while(keysEnum.hasMoreElements())
		    {
		      String curName = (String)keysEnum.nextElement();
		      String name = curName.substring(curName.indexOf("-")+1, curName.length());
		      if (!curName.startsWith("content-")) continue;
		      if (!"true".equalsIgnoreCase(p.getProperty(curName))) continue;
		      lst.add(name);
		    }//while
		      
		    int sz = lst.size();
		    // sz is never negative, so this test matches the sz > 0 used elsewhere: no match
		    // leaves the field null.
		    if (sz != 0) documentToCheck = (String[])lst.toArray(new String[sz]);
	  }
	    return documentToCheck;
  }
  
  public static String[] getTriggerConfigToCheck() {
	  // Trigger keys are taken whole, with no prefix test; only a value of "none" excludes one.
	  if(propTrg == null || trgConfigToCheck == null) {
		  trgConfigToCheck = null;
		    ArrayList lst = new ArrayList();
		    Properties p = getProperties(TRIGGERS_PROPERTIES);
		    Enumeration keysEnum = p.propertyNames();
		    while(keysEnum.hasMoreElements())
		    {
		      String curName = (String)keysEnum.nextElement();
		      if ("none".equalsIgnoreCase(p.getProperty(curName))) continue;
		      lst.add(curName);
		    }//while
		      
		    int sz = lst.size();
		    if (sz > 0) trgConfigToCheck = (String[])lst.toArray(new String[sz]);
	  }
	  return trgConfigToCheck;
  }
  
    public static String[] getExtendedSettingsToCheck() {
        // Same rule as the trigger file: whole keys, skipped only when their value is "none".
        if(propExt == null || extendedSettingsToCheck == null) {
            extendedSettingsToCheck = null;
            ArrayList lst = new ArrayList();
            Properties p = getProperties(EXTENDED_SETTINGS_PROPERTIES);
            Enumeration keysEnum = p.propertyNames();
            while(keysEnum.hasMoreElements())
            {
              String curName = (String)keysEnum.nextElement();
              if ("none".equalsIgnoreCase(p.getProperty(curName))) continue;
              lst.add(curName);
            }//while
              
            int sz = lst.size();
            if (sz > 0) extendedSettingsToCheck = (String[])lst.toArray(new String[sz]);
        }
        return extendedSettingsToCheck;
    }
 
  public static Properties getProperties(String propName)
  {
    try
    {
    	Properties prop = null;
    	// Picks the cache field for a known file name. An unknown name leaves prop null, so its
    	// file is read again on every call and never stored.
    	if (propName.equals(FLOW_SERVICE_PROPERTIES)) prop = propFlow;
    	if (propName.equals(JAVA_SERVICE_PROPERTIES)) prop = propJava;
        if (propName.equals(TRIGGERS_PROPERTIES)) prop = propTrg;
    	if (propName.equals(PACKAGE_PROPERTIES)) prop = propPkg;
    	if (propName.equals(DOCUMENT_PROPERTIES)) prop = propDoc;
        if (propName.equals(ADAPTER_SERVICE_PROPERTIES)) prop = propAdp;        
        if (propName.equals(EXTENDED_SETTINGS_PROPERTIES)) prop = propExt;        
        
    	if (prop == null) {
    		prop = new Properties();
    		// try-with-resources closes the stream. If the load throws, nothing is stored in a
    		// field, so a later call tries the file again.
    		try (FileInputStream in = new FileInputStream(getFileConfig(propName))) { prop.load(in); }
    		
	    	// Storing the loaded Properties lets later calls, and the ToCheck rebuild tests, reuse
	    	// it until reset.
	    	if (propName.equals(FLOW_SERVICE_PROPERTIES)) propFlow = prop;
	    	if (propName.equals(JAVA_SERVICE_PROPERTIES)) propJava = prop;
	        if (propName.equals(TRIGGERS_PROPERTIES)) propTrg = prop;
	    	if (propName.equals(PACKAGE_PROPERTIES)) propPkg = prop;
	    	if (propName.equals(DOCUMENT_PROPERTIES)) propDoc = prop;
    		if (propName.equals(ADAPTER_SERVICE_PROPERTIES)) propAdp = prop;
    		if (propName.equals(EXTENDED_SETTINGS_PROPERTIES)) propExt = prop;
    	}
    	return prop;
    }
    catch (Exception ex) {
      // A file that cannot be read fails the caller with its cause.
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * True only for strings Integer.parseInt accepts: "12" and "-3" pass, while "1.5", "", null and
   * values outside the int range fail.
   */
  public static boolean isNumeric(String s) {
	  try { Integer.parseInt(s); } catch (Exception e) { return false; }
	  return true;
  }
    
  public static String getProperty(String propName, String propFile) {
    try
    {
      // Returns null when the key is absent from the file, and "" when the file cannot be loaded,
      // because getProperties wraps that failure in a RuntimeException that is caught below.
      return getProperties(propFile).getProperty(propName);
    }
    catch (Exception ex)
    {
      return "";
    }
  }
  
  public static  File getFileConfig(String prop) throws IOException{
	  // The base directory is the config directory of the package named "QA" as reported by
	  // ServerAPI. The file name is resolved as a child of its canonical path.
	  String pkgPath = ServerAPI.getPackageConfigDir("QA").getCanonicalPath();
	  return new File(pkgPath, prop);
 }
}
