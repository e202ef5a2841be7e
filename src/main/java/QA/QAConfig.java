package QA;

import QA.mng.PropManager;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.Vector;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class QAConfig

{
	// ---( internal utility methods )---

	final static QAConfig _instance = new QAConfig();

	static QAConfig _newInstance() { return new QAConfig(); }

	static QAConfig _cast(Object o) { return (QAConfig)o; }

	// ---( server methods )---




	public static final void load (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(load)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		PropManager.getProperties("flowservice.conf");
		PropManager.getProperties("javaservice.conf");
		PropManager.getProperties("package.conf");
		PropManager.getProperties("trigger.conf");
		// --- <<IS-END>> ---

                
	}



	/**
	 * Builds one record per non-blank line of the named file from the QA package config directory.
	 * Each record has Name, Value, Type, Config, Desc and FlagDesc, and the records go into
	 * "Properties" in file order. Any failure is rethrown with only its message.
	 */
	public static final void parseConfigfile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(parseConfigfile)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		LineNumberReader lnReader = null;
		try {		
		// --- Input
		IDataCursor cursor = pipeline.getCursor();
		// The name goes through getFileConfig, so a name whose canonical path leaves the config
		// directory fails the whole call.
		String fileName = IDataUtil.getString( cursor, "fileName" );
		
		// --- Variables
		Vector		vName = new Vector(), 
					vValue = new Vector(), 
					vType = new Vector(), 
					vConfig = new Vector(),
					vDesc = new Vector(),
					vFlagDesc = new Vector();
		String 		strSubKey = "", strSubValue = "";
		
		// --- Reading the property file
		InputStreamReader fReader = new FileReader(getFileConfig(fileName));
		lnReader = new LineNumberReader(fReader);
		boolean flag = true;
		while(flag)
		{
			String line = lnReader.readLine();
			if(line == null) flag = false;
			if(line != null && !line.equals("") && !line.equals("\n") && !line.equals("\r"))
			{
				if(line.startsWith("#"))
				{
					// --- Titre
					if(line.startsWith("#1") || line.startsWith("#2") || line.startsWith("#3"))
					{
						vName.add( "" );
						vConfig.add( fileName );
						// The text runs from index 3 up to the last character, which is dropped.
						// For example, "#1 General:" gives "General". A title line shorter than
						// four characters makes substring throw.
						vValue.add(replace(""+ line.substring(3, line.length() - 1 ),"'","&acute;"));
						vType.add("Titre"+line.substring(1, 2));
						vDesc.add("");
						vFlagDesc.add("false");
					}
					// --- Description
					else if(line.startsWith("#C"))
					{
						// A "#C" line holds a description, and the line after it is the parameter
						// it describes. That next line is consumed here and yields no record of
						// its own.
						String str = line.substring(3, line.length() - 1);
						line = lnReader.readLine();
						// Every '=' is a delimiter and only the first two tokens are kept. For
						// example, "url=a=b" gives value "a". The value is not escaped, unlike
						// plain parameter lines.
						// A "#C" line that ends the file describes an empty parameter.
						StringTokenizer ost = new StringTokenizer(line == null ? "" : line, "=");
						if ( ost.hasMoreTokens() ) vName.add("" + ost.nextToken() );
							else vName.add( "" );
						if ( ost.hasMoreTokens() ) vValue.add( ost.nextToken() );
							else vValue.add( "" );
						vType.add( "Param" );
						vConfig.add( fileName );
						vDesc.add( str );
						vFlagDesc.add("true");
					}
					// --- Commentaire
					else
					{
						vName.add( "" );
						// Any other '#' line becomes a Titre1 record holding everything after the
						// '#'.
						vValue.add(replace(""+ line.substring(1, line.length()),"'","&acute;"));
						vType.add("Titre1");
						vConfig.add( fileName );
						vDesc.add( "" );
						vFlagDesc.add("false");
					}
				}
				// --- Parametre
				else
				{
					// Every line not starting with '#' must contain '='. Without one, indexOf
					// returns -1 and substring throws. The name is the text before the first '='.
					int index = line.indexOf("=");
					vName.add( line.substring(0, index ));
					// Inner double quotes become &quot;, while leading and trailing ones are
					// dropped by replace. For example, `say "hi" now` becomes `say &quot;hi&quot;
					// now`.
					vValue.add(replace(line.substring(index + 1, line.length()),"\"","&quot;"));
					vType.add( "Param" );
					vConfig.add( fileName );
					vDesc.add( "" );
					vFlagDesc.add("false");
				}
			}
		}
		lnReader.close();
		fReader.close();
		
		// --- Adding the other information
		IData children[] = new IData[vName.size()];
		// Every branch above adds exactly one element to each of the six vectors, so index i
		// refers to the same line in all of them.
		for(int i = 0; i < vName.size(); i ++)
		{
			children[i] = IDataFactory.create();
			IDataCursor cursor2 = children[i].getCursor();
			IDataUtil.put(cursor2, "Name", vName.get(i));
			IDataUtil.put(cursor2, "Value", vValue.get(i));
			IDataUtil.put(cursor2, "Type", vType.get(i));
			IDataUtil.put(cursor2, "Config", vConfig.get(i));
			IDataUtil.put(cursor2, "Desc", vDesc.get(i));
			IDataUtil.put(cursor2, "FlagDesc", vFlagDesc.get(i));	
			cursor2.destroy();
		}	
		IDataUtil.put(cursor, "Properties", children);
		
		cursor.destroy();
		}
		catch( Exception e ) { throw new ServiceException( e.getMessage() ); }
		finally { try { if (lnReader != null) lnReader.close(); } catch (IOException e) {} }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Walks the pipeline keys in order. A "fileName.*" key opens the file named by its value. Each
	 * following "prefix.name" key is written to that file as "name=value". The QA package is then
	 * reloaded, and Status is "ok" or "ko".
	 */
	public static final void saveProperties (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(saveProperties)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		IDataCursor cursor = pipeline.getCursor();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String status = "ok";
		File fOutput = null;
		try {
			String dir = IDataUtil.getString( cursor, "name" );
			while (cursor.hasMoreData()) {
				cursor.next();
				String parm = cursor.getKey();
	    		if (parm.equals("needSave"))
	    		{
	    			// A needSave value other than "true" stops the walk. Files already opened
	    			// still receive their buffered lines below.
	    			if (!cursor.getValue().equals("true")) break;
	    		}
	    		else if (parm.endsWith("List") || parm.startsWith("Menu.")) continue;
	    		else 
	    		{
	    			// Every remaining value must be a String; anything else ends in status "ko".
	    			String value = (String)cursor.getValue();
					
					if (parm.startsWith("fileName."))
		    		{
		    			if (fOutput != null) Files.write(fOutput.toPath(), baos.toByteArray());
		    			// The file is only rewritten once all its entries are buffered, so a failure
		    			// before that leaves it as it was.
		    			fOutput = getFileConfig(value);
		    			// Lines buffered before the first fileName key are dropped here and never
		    			// written.
		    			baos = new ByteArrayOutputStream();
		    			continue;
		    		}
		    		else
		    		{
		    			// The written name is the text after the first '.'. "flow.timeout" gives
		    			// "timeout", and a key without '.' is written whole.
		    			String index = parm.substring(parm.indexOf(".")+ 1, parm.length());
			    		baos.write((index + "=" + value + "\n").getBytes());
		    		}
		    	}	
			}	
	    	//Il reste encore une partie du configue qui  n'a pas ete sauvegarde
	    	if (fOutput != null) Files.write(fOutput.toPath(), baos.toByteArray());
	    	
	    	//Reset du Packet Utilitaire
			
			//Reload du package utilitaire
			PropManager.reset();
			// Reloads the QA package so the rewritten files take effect.
			IData newInput = IDataFactory.create();
			IDataCursor newInputCursor = newInput.getCursor();
			newInputCursor.insertAfter("package", "QA");
			newInputCursor.destroy();
			Service.doInvoke("wm.server.packages", "packageReload", newInput);
			
		} catch (Exception e) {
			// The cause of the failure is not reported, only "ko".
			status = "ko";
		}	    	
	
		IDataUtil.put( cursor, "Status", status );
		cursor.destroy();
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static File getFileConfig(String fileName) throws IOException
	{
		// Both paths are canonical, so "..", "." and links are resolved before the prefix check.
		// For example, "../x.conf" is rejected.
		String	path = ServerAPI.getPackageConfigDir("QA").getCanonicalPath();
		File	file = new File(path, fileName);
		String	prefix = path.endsWith(File.separator) ? path : path + File.separator;
		// The trailing separator keeps a sibling directory whose name merely extends the config
		// directory's name from passing the check.
		if (!file.getCanonicalPath().startsWith(prefix))
			throw new IOException("Invalid configuration file name: " + fileName);
		return file;
	}

	// Tokenizer based: runs of pSearch characters become one pReplace, leading and trailing ones are dropped
	public static String replace(String pSource, String pSearch, String pReplace) throws Exception
	{
		// pSearch is a set of characters, not a substring. A source made only of those characters
		// has no tokens and is returned unchanged. For example, replace("l''avis'", "'",
		// "&acute;") gives "l&acute;avis".
		String result = pSource;
		StringTokenizer st = new StringTokenizer(pSource, pSearch);
		if (st.hasMoreTokens()) result = st.nextToken();
		while (st.hasMoreTokens()) result = result + pReplace + st.nextToken();
		return result;
	}
	// --- <<IS-END-SHARED>> ---
}
