/*
 * Checks the listing and text-transforming services of QA.QAServices against Pkg from QATestCase.
 * Several checks compare whole pipelines by their toString output, so key and element order
 * matter.
 */
package QA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.wm.data.IData;
import com.wm.util.Values;

import org.junit.Test;

public class QAServicesTest extends QATestCase
{
	@Test
	public void listAllDocument() throws Exception
	{
		// Pkg's only document has the Broker name Pkg::OldOrder, and the expected output puts
		// OldOrder under package.
		assertEquals("{packageName=Pkg, package=OldOrder}", invoke("QA.QAServices:ListAllDocument", "packageName", "Pkg").toString());
	}

	@Test
	public void listAllServices() throws Exception
	{
		// QA.QAHidden:svc is a Java service of Pkg but is absent from the java list. Each listed
		// node has LOCK_STATUS 0.
		assertEquals("{packageName=Pkg, package=[{name=Pkg, "
			+ "flow=[{name=pkg.flows:main, LOCK_STATUS=0}], "
			+ "java=[{name=sample.Sample:run, LOCK_STATUS=0}, {name=sample.Sample:empty, LOCK_STATUS=0}, {name=sample.Missing:svc, LOCK_STATUS=0}], "
			+ "AdapterService=[{name=pkg.adapters:select, LOCK_STATUS=0}, {name=pkg.adapters:broken, LOCK_STATUS=0}], "
			+ "triggers=[{name=pkg.triggers:onDoc, LOCK_STATUS=0}], "
			+ "documents=[{name=pkg.docs:Order, LOCK_STATUS=0}]}]}",
			invoke("QA.QAServices:ListAllServices", "packageName", "Pkg").toString());
	}

	@Test
	public void listPackageDependency() throws Exception
	{
		Values out = invoke("QA.QAServices:ListPackageDependency", "packageName", "Pkg");
		// WmPublic and Shared are declared successors; PkgAdapter comes from pkg.adapters:select.
		assertArrayEquals(new String[] {"WmPublic", "Shared", "PkgAdapter"}, (String[]) out.get("successors"));
		assertArrayEquals(new String[] {"element not found : gone.svc:x", "element not found : pkg.docs:Nope",
			"connection : pkg.conn:none doesn't exist", "no adapter connection for : pkg.adapters:broken"},
			(String[]) out.get("not_found"));
	}

	@Test
	public void transformText() throws Exception
	{
		IData[] input = {new Values("a", "1", "b", new String[] {"x", "y"}), new Values("a", "2", "c", new Values("d", "3"))};
		// The header a;b; comes from the first record's keys, whose array b gives one line per
		// element: 1;x and 1;y. The second record's a=2 and nested d=3 give 2;3;.
		assertEquals("a;b;\n1;x\n1;y\n2;3;\n", invoke("QA.QAServices:TransformText", "input", input, "out", "text").get("text"));
	}
}
