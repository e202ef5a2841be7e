/*
 * Checks each QA.QAAnalyze service against the package Pkg that QATestCase builds before every
 * test. Each test invokes a service through invoke, reads the error records it appended to the
 * pipeline, and compares them with what Pkg's settings, flow steps, documents, triggers and class
 * files should produce. Some tests rewrite a QA config file and then call PropManager.reset, so
 * that the next invocation reads the new contents.
 */
package QA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import QA.mng.PropManager;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class QAAnalyzeTest extends QATestCase
{
	/** The only record of an error array. */
	private static Values only(Values pipeline, String key)
	{
		// A key with no value gives null, and records.length then throws, so the test fails either
		// way; the count check makes a second appended record fail instead of being ignored.
		Object[] records = (Object[]) pipeline.get(key);
		assertEquals(1, records.length);
		return (Values) records[0];
	}

	private static String[] errors(Values pipeline, String key)
	{
		// error_type holds that one record's messages as a String array.
		return (String[]) only(pipeline, key).get("error_type");
	}

	@Test
	public void analyzeDeadCode() throws Exception
	{
		// Of Pkg's class files, exactly the private method unused and the nested class Unused are
		// expected. The comparison is a set, so their order does not matter.
		Values dead = only(invoke("QA.QAAnalyze:AnalyzeDeadCode", "packageName", "Pkg"), "DeadCode");
		assertEquals("Pkg", dead.get("package"));
		assertEquals(new HashSet(Arrays.asList("sample.Sample.unused", "sample.Sample$Unused")),
			new HashSet(Arrays.asList((String[]) dead.get("methods"))));

		// Turns the dead-code check off in QA's javaservice.conf. The reset on the next line makes
		// PropManager read the file again.
		Files.write(new File(ServerAPI.getPackageConfigDir("QA"), "javaservice.conf").toPath(), "check-deadcode=false\n".getBytes());
		PropManager.reset();
		// With the check off, no DeadCode record is appended at all.
		assertNull(invoke("QA.QAAnalyze:AnalyzeDeadCode", "packageName", "Pkg").get("DeadCode"));
	}

	@Test
	public void analyzeDocuments() throws Exception
	{
		// pkg.docs:Order was set up with storageType volatile and the Broker name Pkg::OldOrder.
		// The record gives that actual name next to the expected Pkg::Order.
		Values error = only(invoke("QA.QAAnalyze:AnalyzeDocuments", "name", "pkg.docs:Order", "pkg", "Pkg"), "DocumentError");
		assertArrayEquals(new String[] {"Problème de configuration : storageType=volatile au lieu de guaranteed"},
			(String[]) error.get("error_type"));
		assertEquals("Pkg::OldOrder", error.get("brkRealName"));
		assertEquals("Pkg::Order", error.get("brkNormalName"));
	}

	@Test
	public void analyzeExtendedSettings() throws Exception
	{
		// file.encoding is a JVM-wide property, so the old value is restored in finally; without
		// that, later tests in the same JVM would run with ISO-8859-1.
		String encoding = System.getProperty("file.encoding");
		System.setProperty("file.encoding", "ISO-8859-1");
		try {
			assertArrayEquals(new String[] {"Problème de configuration : file.encoding=ISO-8859-1 au lieu de UTF-8"},
				(String[]) invoke("QA.QAAnalyze:AnalyzeExtendedSettings").get("settings_errors"));
			// Lower-case utf-8 must also pass.
			System.setProperty("file.encoding", "utf-8");
			assertNull(invoke("QA.QAAnalyze:AnalyzeExtendedSettings").get("settings_errors"));
		} finally {
			System.setProperty("file.encoding", encoding);
		}
	}

	@Test
	public void analyzeFlowServiceAppendsOneRecordPerService() throws Exception
	{
		// Pkg's flow main has a disabled INVOKE of sample.Sample:run, a SEQUENCE holding
		// pub.flow:debugLog, an INVOKE of gone.svc:x and a MAP to the absent pkg.docs:Missing.
		// Errors are expected for the first, second and fourth; error_path is / at top level and
		// /SEQUENCE/ inside the sequence.
		Values pipeline = invoke("QA.QAAnalyze:AnalyzeFlowService", "name", "pkg.flows:main", "pkg", "Pkg");
		assertEquals("[{object_name=sample.Sample:run, object_type=INVOKE, error_type=Etape desactivée, error_path=/}, "
			+ "{object_name=pub.flow:debugLog, object_type=INVOKE, error_type=Etape non supprimée, error_path=/SEQUENCE/}, "
			+ "{object_name=pkg.docs:Missing, object_type=unresolved, error_type=la référence n'existe pas, error_path=/}]",
			Arrays.toString((Object[]) only(pipeline, "FlowError").get("errors")));

		// Reuses the same pipeline, so the second call sees the FlowError array from the first and
		// is expected to append to it rather than replace it.
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, "name", "pkg.flows:nope");
		QAAnalyze.AnalyzeFlowService(pipeline);
		Object[] records = (Object[]) pipeline.get("FlowError");
		assertEquals(2, records.length);
		// A name with no node gives one FLOW SERVICE record saying it cannot be analysed, with
		// ROOT as its path.
		assertEquals("[{object_name=pkg.flows:nope, object_type=FLOW SERVICE, error_type=Le service ne peut pas etre analyse, error_path=ROOT}]",
			Arrays.toString((Object[]) ((Values) records[1]).get("errors")));
	}

	@Test
	public void analyzeJavaService() throws Exception
	{
		// One case per message: a class with no class file in Pkg, a service with an empty body,
		// and a service whose code calls printStackTrace.
		assertArrayEquals(new String[] {"Problème de compilation pour : sample.Missing"},
			errors(invoke("QA.QAAnalyze:AnalyzeJavaService", "name", "sample.Missing:svc", "pkg", "Pkg"), "JavaError"));
		assertArrayEquals(new String[] {"Le service n'a pas de contenu"},
			errors(invoke("QA.QAAnalyze:AnalyzeJavaService", "name", "sample.Sample:empty", "pkg", "Pkg"), "JavaError"));
		assertArrayEquals(new String[] {"Le service contient : printStackTrace"},
			errors(invoke("QA.QAAnalyze:AnalyzeJavaService", "name", "sample.Sample:run", "pkg", "Pkg"), "JavaError"));
	}

	@Test
	public void analyzePackage() throws Exception
	{
		// Pkg was created with version 2.0 and the startup service pkg.x:init, where package.conf
		// expects 1.0 and null. The other four messages come from references that resolve nowhere:
		// gone.svc:x from the flow, pkg.docs:Nope from the trigger, the connection pkg.conn:none,
		// and the null adapter of pkg.adapters:broken.
		Values error = only(invoke("QA.QAAnalyze:AnalyzePackage", "pkg", "Pkg"), "PackageError");
		assertEquals(new HashSet(Arrays.asList("Problème de configuration : version=2.0 au lieu de 1.0",
			"Problème de configuration : startup_services=pkg.x:init au lieu de null",
			"element not found : gone.svc:x", "element not found : pkg.docs:Nope",
			"connection : pkg.conn:none doesn't exist", "no adapter connection for : pkg.adapters:broken")),
			new HashSet(Arrays.asList((String[]) error.get("error_type"))));
		// PkgAdapter, named by pkg.adapters:select, is used but not declared as a successor;
		// Gone;1.0 is declared but not used.
		assertArrayEquals(new String[] {"Missing : PkgAdapter", "Remove : Gone;1.0"}, (String[]) error.get("successors"));
	}

	@Test
	public void analyzeServiceConfigChecksEachTypeAgainstItsOwnFile() throws Exception
	{
		// Loads QA's config files first. Each service type is then checked against its own file:
		// javaservice.conf for a Java service and flowservice.conf for a flow service.
		invoke("QA.QAConfig:load");
		assertArrayEquals(new String[] {"Problème de configuration : stateless=false au lieu de true"}, errors(invoke(
			"QA.QAAnalyze:AnalyzeServiceConfig", "name", "sample.Sample:empty", "pkg", "Pkg", "type", "javaservice.conf"), "ServiceConfigError"));
		// The signature field doc refers to pkg.docs:Order, whose name differs from its own. The
		// field pkg.docs:Missing refers to a node that is never added. The field plain has no
		// reference and yields no message.
		assertArrayEquals(new String[] {"SIGNATURE_IN: >doc< le paramètre ne porte pas le même nom que sa référence",
			"SIGNATURE_IN: >pkg.docs:Missing< la référence n'existe pas !",
			"Problème de configuration : caching=true au lieu de false"}, errors(invoke(
			"QA.QAAnalyze:AnalyzeServiceConfig", "name", "pkg.flows:main", "pkg", "Pkg", "type", "flowservice.conf"), "ServiceConfigError"));
	}

	@Test
	public void analyzeTrigger() throws Exception
	{
		// pkg.triggers:onDoc was created with serial false, and trigger.conf expects true.
		assertArrayEquals(new String[] {"Problème de configuration : serial=false au lieu de true"},
			errors(invoke("QA.QAAnalyze:AnalyzeTrigger", "name", "pkg.triggers:onDoc", "pkg", "Pkg"), "TriggerError"));
	}
}
