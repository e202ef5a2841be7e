// Stand-in for the Integration Server's ServerAPI, not the real API. The packages folder is named
// by the system property "server.packages", "packages" under the working directory by default.
package com.wm.app.b2b.server;

import java.io.File;

public class ServerAPI
{
	public static File getPackageConfigDir(String packageName)
	{
		return new File(new File(System.getProperty("server.packages", "packages"), packageName), "config");
	}
}
