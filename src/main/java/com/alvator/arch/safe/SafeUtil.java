/*
 * Loads key/value properties from an encrypted Safe file in the repository, unlocking it with the
 * given password inside a privileged block; it logs and returns null when the file is missing,
 * unreadable or cannot be unlocked.
 */
package com.alvator.arch.safe;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.v2.repository.FileObject;
import com.alvator.v2.repository.FileUtil;
import com.alvator.v2.repository.Repository;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

public class SafeUtil {

	public final static String EXT = ".safe";

	public static Properties getSafeProperties(final String file,
			final String pass) {
		return AccessController.doPrivileged(new PrivilegedAction<Properties>() {
			@Override
			public Properties run() {
				return doGetSafeProperties(file, pass);
			}
		});
	}

	private static Properties doGetSafeProperties(String file, String pass) {
		Repository r = Elixir.get(Repository.class);
		// The extension is appended only when absent, so "db" and "db.safe" both name db.safe.
		String filename = file.endsWith(EXT) ? file : file + EXT;
		FileObject fo = r.getFileJ(filename);
		if (fo == null) {
			m_Log.error("Can't load Safe file from "
					+ filename);
			return null;
		}

		try {
			byte[] bytes = FileUtil.getBytes(fo);
			Safe safe = new Safe(bytes);
			safe.unlock(pass);
			return safe.getProperties();
		}
		catch (IOException ex) {
			m_Log.error("Can't read Safe file from "
					+ filename + ": " + ex, ex);
			return null;
		}
		catch (Exception ex) {
			m_Log.error("Can't unlock Safe file from "
					+ filename + ": " + ex, ex);
			return null;
		}
	}

	private final static ElxLoggerJ m_Log =
			ElxLoggerJ.getLogger(SafeUtil.class);
}
