/*
 * Reads and writes whole files as UTF-8 text or from streams, creating parent folders first. The
 * private helpers resolve a name in the app's files folder and reuse the path-based read and
 * write, so readPrivate, writePrivate, writePublic and deletePrivate all refer to the same files.
 * I/O errors become null or -1 and are logged by the writers.
 */
package hz.dodo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text and stream files on the SD card and in the app's private folder. Writers answer 0 on
 * success and -1 on failure.
 */
public class FileUtil {

	/** The file's text, or null when it cannot be read. */
	public String read(String path) {
		try (InputStream is = new FileInputStream(path)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(is, bos);
			// Decodes as UTF-8, matching what write stores.
			return bos.toString(StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			return null;
		}
	}

	public int write(String content, String path) {
		return write(content, path, false);
	}

	public int writeAppend(String content, String path) {
		return write(content, path, true);
	}

	private int write(String content, String path, boolean append) {
		try {
			// mkParent runs first so a path inside a new folder can be written.
			mkParent(path);
			try (OutputStream os = new FileOutputStream(path, append)) {
				os.write(content.getBytes(StandardCharsets.UTF_8));
			}
			return 0;
		} catch (Exception e) {
			Logger.e("FileUtil.write", path + " " + e);
			return -1;
		}
	}

	/** Saves the stream to path and closes it; fails when fewer than len bytes came. */
	public int write(InputStream is, int len, String path) {
		File f = new File(path);
		try {
			mkParent(path);
			long total;
			try (OutputStream os = new FileOutputStream(f)) {
				total = copy(is, os);
			}
			// total counts the bytes copied, and a len of 0 or -1 (as for an unknown length) never
			// fails this check; with len 1000 and 600 bytes copied, the partial file is deleted.
			if (total < len) {
				f.delete();
				return -1;
			}
			return 0;
		} catch (Exception e) {
			// A failed copy leaves no partial file.
			f.delete();
			Logger.e("FileUtil.write", path + " " + e);
			return -1;
		} finally {
			try {
				// The stream is closed here in every case, so callers must not read it again.
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/** The private file's text: null when it does not exist, "" when it is empty. */
	public String readPrivate(Context ctx, String name) {
		File f = new File(ctx.getFilesDir(), name);
		// isFile tells a missing file, which gives null, from an empty one, which gives "".
		return f.isFile() ? read(f.getPath()) : null;
	}

	public int writePrivate(Context ctx, String name, String content) {
		return write(content, new File(ctx.getFilesDir(), name).getPath());
	}

	/** Files that other apps may read; they live beside the private ones, where readPrivate finds them. */
	public int writePublic(Context ctx, String name, String content) {
		int r = writePrivate(ctx, name, content);
		if (r == 0) {
			// The second argument false makes the file readable by every app, not just the owner.
			new File(ctx.getFilesDir(), name).setReadable(true, false);
		}
		return r;
	}

	/** 0 when the file is gone afterwards. */
	public static int deletePrivate(Context ctx, String name) {
		File f = new File(ctx.getFilesDir(), name);
		f.delete();
		// The result is judged by exists afterwards, so deleting a missing file also gives 0.
		return f.exists() ? -1 : 0;
	}

	public static boolean delete(File f) {
		return f != null && f.delete();
	}

	/** The file at path, or null when there is none. */
	public static File isExists(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		return f.exists() ? f : null;
	}

	private static void mkParent(String path) {
		File parent = new File(path).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}

	private static long copy(InputStream is, OutputStream os) throws java.io.IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
			total += n;
		}
		return total;
	}
}
