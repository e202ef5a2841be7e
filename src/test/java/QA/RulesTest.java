/*
 * Checks how PropManager selects keys from QA's config files, how QAConfig.replace rewrites a
 * quoted string, and which class files the filters of QARepair and QAAnalyze accept.
 */
package QA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import QA.mng.PropManager;

import com.wm.app.b2b.server.ServerAPI;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class RulesTest extends QATestCase
{
	private static String[] sorted(String[] keys)
	{
		Arrays.sort(keys);
		return keys;
	}

	@Test
	public void propManagerSelection() throws Exception
	{
		File config = ServerAPI.getPackageConfigDir("QA");
		// Only content- keys whose value is true, in any case, are Java contents to check; yes is
		// not enough. Of the config- keys, x counts and y, valued None, does not.
		Files.write(new File(config, "javaservice.conf").toPath(),
			"content-a=true\ncontent-b=TRUE\ncontent-c=yes\nconfig-x=1\nconfig-y=None\nplain=2\n".getBytes());
		// For package.conf, version and the empty key are checked; description, valued none, is
		// left out.
		Files.write(new File(config, "package.conf").toPath(), "version=1.0\ndescription=none\nempty=\n".getBytes());
		PropManager.reset();
		// Sorted before comparing, since the expected result does not fix an order.
		assertArrayEquals(new String[] {"a", "b"}, sorted(PropManager.getJavaContentToCheck()));
		assertArrayEquals(new String[] {"x"}, PropManager.getServiceConfigToCheck("javaservice.conf"));
		assertArrayEquals(new String[] {"empty", "version"}, sorted(PropManager.getPackageConfigToCheck()));
	}

	@Test
	public void replaceJoinsTokensAroundRunsOfTheCharacters() throws Exception
	{
		// The quotes at both ends are dropped, and the doubled quote inside becomes a single
		// &acute;.
		assertEquals("l&acute;avis", QAConfig.replace("'l''avis'", "'", "&acute;"));
		// A string made only of the character comes back unchanged.
		assertEquals("''", QAConfig.replace("''", "'", "&acute;"));
	}

	@Test
	public void classFiltersMatchTheInnerClassesOfOneClass() throws Exception
	{
		String root = new File("target").getCanonicalPath() + "/Foo";
		// QARepair's filter accepts the files of root's nested classes, $1 and $Inner. It rejects
		// root's own file and a class whose name merely starts with root's.
		QARepair.ClassFilter repair = new QARepair.ClassFilter(root);
		assertTrue(repair.accept(new File(root + "$1.class")));
		assertTrue(repair.accept(new File(root + "$Inner.class")));
		assertFalse(repair.accept(new File(root + ".class")));
		assertFalse(repair.accept(new File(root + "Bar$1.class")));

		// QAAnalyze's filter differs: it rejects $1 but accepts $10.
		QAAnalyze.ClassFilter analyze = new QAAnalyze.ClassFilter(root);
		assertFalse(analyze.accept(new File(root + "$1.class")));
		assertTrue(analyze.accept(new File(root + "$10.class")));
	}
}
