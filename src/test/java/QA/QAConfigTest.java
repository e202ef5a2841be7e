/*
 * Checks how QA.QAConfig parses and saves config files and how PropManager caches them, using the
 * copy of config/ that QATestCase installs as QA's config directory. The helper record flattens
 * one parsed property into a pipe-separated string, so a whole result can be compared as one
 * array.
 */
package QA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import QA.mng.PropManager;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class QAConfigTest extends QATestCase
{
	private File config(String name)
	{
		return new File(ServerAPI.getPackageConfigDir("QA"), name);
	}

	private static String record(Object r)
	{
		Values v = (Values) r;
		return v.get("Type") + "|" + v.get("Name") + "|" + v.get("Value") + "|" + v.get("Desc") + "|" + v.get("FlagDesc");
	}

	@Test
	public void parseConfigfile() throws Exception
	{
		// Covers each line kind. '#1 Title:' becomes a Titre1 heading without its colon, and a
		// '#C' line gives the next parameter its description and sets FlagDesc. Double quotes come
		// back as &quot;, a blank line yields nothing, and a plain '#' line is read as a heading
		// too.
		Files.write(config("t.conf").toPath(), ("#1 Title:\n\n#C What a is:\na=1\nb=say \"hi\" now\n# note\n").getBytes());
		Object[] records = (Object[]) invoke("QA.QAConfig:parseConfigfile", "fileName", "t.conf").get("Properties");
		String[] got = new String[records.length];
		for (int i = 0; i < records.length; i++) got[i] = record(records[i]);
		assertArrayEquals(new String[] {"Titre1||Title||false", "Param|a|1|What a is|true",
			"Param|b|say &quot;hi&quot; now||false", "Titre1|| note||false"}, got);
		try {
			// A name that climbs out of the config directory is refused with a ServiceException
			// that names it.
			invoke("QA.QAConfig:parseConfigfile", "fileName", "../x.conf");
			fail();
		} catch (ServiceException e) {
			assertEquals("Invalid configuration file name: ../x.conf", e.getMessage());
		}
	}

	@Test
	public void savePropertiesWritesEachFileAndStopsAtNeedSave() throws Exception
	{
		// The shipped flowservice.conf has config-caching false.
		assertEquals("false", PropManager.getProperty("config-caching", "flowservice.conf"));
		// fileName.N starts a file and param.X sets key X in it. The Menu.top and typeList keys
		// are not written, and needSave=false ends processing, so param.after is never saved.
		Values out = invoke("QA.QAConfig:saveProperties", "name", "QA", "fileName.1", "flowservice.conf",
			"param.config-caching", "true", "Menu.top", "x", "typeList", "y", "fileName.2", "trigger.conf",
			"param.maxRetries", "5", "needSave", "false", "param.after", "z");
		assertEquals("ok", out.get("Status"));
		// Each file is rewritten with only the params given, and PropManager sees the new value
		// without a reset.
		assertEquals("config-caching=true\n", new String(Files.readAllBytes(config("flowservice.conf").toPath())));
		assertEquals("maxRetries=5\n", new String(Files.readAllBytes(config("trigger.conf").toPath())));
		assertEquals("true", PropManager.getProperty("config-caching", "flowservice.conf"));

		// With an Integer value and no name, the call reports ko and trigger.conf keeps its
		// earlier contents.
		assertEquals("ko", invoke("QA.QAConfig:saveProperties", "fileName.1", "trigger.conf", "param.n", 3).get("Status"));
		assertEquals("maxRetries=5\n", new String(Files.readAllBytes(config("trigger.conf").toPath())));
	}

	@Test
	public void loadKeepsTheFilesRead() throws Exception
	{
		invoke("QA.QAConfig:load");
		// Deleting a file after load does not affect PropManager, which keeps what it read.
		config("package.conf").delete();
		assertNotNull(PropManager.getProperties("package.conf"));

		config("trigger.conf").delete();
		// After a reset the file must be read again, so the analysis fails with a ServiceException
		// that names trigger.conf.
		PropManager.reset();
		try {
			invoke("QA.QAAnalyze:AnalyzeTrigger", "name", "pkg.triggers:onDoc", "pkg", "Pkg");
			fail();
		} catch (ServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("trigger.conf"));
		}
	}
}
