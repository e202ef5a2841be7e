/*
 * Registers this package as a solution in the server's UI at startup, unless a file named HIDDEN
 * exists in the package's config directory, and writes messages to the flow debug log. startup
 * passes addSolution a callback that names getInfoForMenu, which fills the pipeline with the menu
 * entry. Every logger overload ends in the three-argument form, which invokes debugLog.
 */
package QA;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class QAInit

{
	// ---( internal utility methods )---

	final static QAInit _instance = new QAInit();

	static QAInit _newInstance() { return new QAInit(); }

	static QAInit _cast(Object o) { return (QAInit)o; }

	// ---( server methods )---




	public static final void getInfoForMenu (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getInfoForMenu)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// --- Input
		IDataCursor cursor = pipeline.getCursor();
		// The pipeline gets the menu entry's label, the page it opens and its target frame.
		IDataUtil.put( cursor, "name", "QA Manager" );
		IDataUtil.put( cursor, "text", "QA Manager" );
		IDataUtil.put( cursor, "url", "/QA/index.dsp" );
		IDataUtil.put( cursor, "target", "top" );
		cursor.destroy();
		// --- <<IS-END>> ---

                
	}



	public static final void startup (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(startup)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		// --- Input
			IData	pipelineInput= IDataFactory.create();
			IDataCursor	pipelineInputCursor= pipelineInput.getCursor();		
			
			try 
			{
				// A HIDDEN file in the package config directory suppresses registration; any
				// failure here, including an IOException from isHidden, becomes a
				// ServiceException.
				if ( !isHidden() ) {
					pipelineInputCursor.insertAfter( "callback", "QA.QAInit:getInfoForMenu" );		
					pipelineInputCursor.destroy();
					Service.doInvoke("wm.server.ui", "addSolution", pipelineInput);
				}
			} catch ( Exception e ) {
				throw new ServiceException(e);
			}
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static boolean isHidden() throws IOException
		{
			// Only whether the file exists counts, not its content.
			String	path = ServerAPI.getPackageConfigDir("QA").getCanonicalPath();
			File hiddenFile = new File(path, "HIDDEN"); 
			return ((hiddenFile != null) && hiddenFile.exists());
		}

	   public static final void logger(String pMessage)throws ServiceException 
	   {	
	   		// The shorter overloads pass null for function and level, which leaves those keys out
	   		// of the debugLog input.
	   		logger(pMessage, null, null);
	   }
	   
	   public static final void logger(String pMessage, String pFunction)throws ServiceException 
	   {	
	   		logger(pMessage, pFunction, null);
	   }
	   
	   public static final void logger(String pMessage, String pFunction, String pLevel) throws ServiceException 
	   {
		   Values 	vIn = new Values();
		   
		   // Each key is set only for a non-null argument, and the message is prefixed with the
		   // current thread's name, for example "[Thread : main] Message : started".
		   if (pMessage != null) vIn.put("message", "[Thread : " + Thread.currentThread().getName() + "] Message : " + pMessage); 
		   if (pFunction != null) vIn.put("function", pFunction);						
		   if (pLevel != null) vIn.put("level", pLevel);						
		   	
		   try 	{
			   Service.doInvoke("pub.flow", "debugLog", vIn);
		   } catch(Exception e) {	
			   // Only the failure's message is kept in the rethrown exception.
			   throw new ServiceException(e.getMessage());
		   }
	   }
		// --- <<IS-END-SHARED>> ---
}
