package QA;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

// --- <<IS-START-IMPORTS>> ---
// --- <<IS-END-IMPORTS>> ---

public final class QAManager

{
	// ---( internal utility methods )---

	final static QAManager _instance = new QAManager();

	static QAManager _newInstance() { return new QAManager(); }

	/**
	 * Throws ClassCastException for any object that is not a QAManager, while null passes through
	 * as null.
	 */
	static QAManager _cast(Object o) { return (QAManager)o; }

	// ---( server methods )---




	public static final void error (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(error)>> ---
		// @subtype unknown
		// @sigtype java 3.5
		throw new ServiceException("erreur");
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	// --- <<IS-END-SHARED>> ---
}
