/*
 * Checks QA.QAInit's startup and logger and QA.QAManager:error, capturing with serverLog what each
 * writes to the server log.
 */
package QA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;

import java.io.File;

import org.junit.Test;

public class QAInitTest extends QATestCase
{
	@Test
	public void startupRegistersTheMenuEntryUnlessHidden() throws Exception
	{
		// Startup registers the QA Manager menu entry, pointing at /QA/index.dsp in the top frame.
		String log = serverLog(() -> invoke("QA.QAInit:startup"));
		assertTrue(log, log.contains("addSolution {name=QA Manager, text=QA Manager, url=/QA/index.dsp, target=top}"));

		// An empty HIDDEN file in QA's config directory makes startup log nothing, so no entry is
		// registered.
		new File(ServerAPI.getPackageConfigDir("QA"), "HIDDEN").createNewFile();
		assertEquals("", serverLog(() -> invoke("QA.QAInit:startup")));
	}

	@Test
	public void loggerWritesThroughDebugLog() throws Exception
	{
		// logger goes through pub.flow:debugLog and prefixes the message with the current thread's
		// name. The one-argument form passes no function.
		String log = serverLog(() -> QAInit.logger("started", "check", "Warning"));
		assertTrue(log, log.contains("debugLog {message=[Thread : " + Thread.currentThread().getName()
			+ "] Message : started, function=check, level=Warning}"));
		assertFalse(serverLog(() -> QAInit.logger("plain")).contains("function"));
	}

	@Test
	public void errorFails() throws Exception
	{
		try {
			invoke("QA.QAManager:error");
			fail();
		} catch (ServiceException e) {
			assertEquals("erreur", e.getMessage());
		}
	}
}
