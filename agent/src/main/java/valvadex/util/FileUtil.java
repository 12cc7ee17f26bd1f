/*
 * Small file helpers. readAll gives null and close ignores failures, while save passes write
 * errors to the caller.
 */
package valvadex.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	/** The whole file, or null when it cannot be read. */
	public static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Throwable t) {
			return null;
		}
	}

	/** Writes the bytes over the file, creating its directory when missing. */
	public static void save(File file, byte[] b) throws IOException {
		File dir = file.getParentFile();
		if (dir != null)
			dir.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(b);
		} finally {
			close(out);
		}
	}

	/** Quiet and null-safe (streams, readers, writers, RandomAccessFile). */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}
}
