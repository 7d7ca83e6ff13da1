/*
 * Small working replacement for the RootTools library: looks for an su binary on the search path
 * (the system property roottools.path, else PATH) and asks it for the uid it grants.
 */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootTools {

	private static File findSu() {
		String path = System.getProperty("roottools.path", System.getenv("PATH"));
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				File su = new File(dir, "su");
				if (su.isFile() && su.canExecute()) {
					return su;
				}
			}
		}
		return null;
	}

	public static boolean isRootAvailable() {
		return findSu() != null;
	}

	/**
	 * True when su runs "id -u" as uid 0.
	 */
	public static boolean isAccessGiven() {
		File su = findSu();
		if (su == null) {
			return false;
		}
		try {
			Process p = new ProcessBuilder(su.getAbsolutePath(), "-c", "id -u")
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String uid = reader.readLine();
			return p.waitFor() == 0 && uid != null && "0".equals(uid.trim());
		} catch (Exception e) {
			return false;
		}
	}
}
