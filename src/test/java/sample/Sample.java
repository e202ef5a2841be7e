package sample;

import com.wm.data.IData;

/**
 * Java services of the package "Pkg" that the tests check: AnalyzeDeadCode, AnalyzeJavaService
 * and RebuildPackage read or delete its class files.
 */
public final class Sample
{
	public static final void run(IData pipeline)
	{
		try {
			helper();
			new Used();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void empty(IData pipeline)
	{
	}

	private static void helper()
	{
		print("helper");
	}

	/** An overload after the one that run calls: it must not hide that one's calls. */
	private static void helper(int n)
	{
	}

	private static void print(String text)
	{
		System.out.println(text);
	}

	private static void unused()
	{
		System.out.println("unused");
	}

	static class Used
	{
	}

	static class Unused
	{
	}
}
