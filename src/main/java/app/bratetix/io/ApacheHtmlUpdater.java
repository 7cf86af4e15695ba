/*
 * Mirrors files from an HTTP folder to the local disk. updateFile first tries the path as a folder
 * listing and recurses into each entry, or else compares Last-Modified dates and downloads through
 * updateFileAsSafely, which writes a ".part" file and then renames it over the target. All
 * requests go through open, which sets the timeouts. Errors are routed through fail into the
 * failures list and the constructor's listener. The optional UrlEncoder maps a local path to its
 * remote name before URL encoding.
 */
package app.bratetix.io;

import app.ui.InputField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists and downloads files from a web server folder published as an Apache directory index
 * (an HTML page of links). Remote paths are relative to the base URL joined with the folder
 * given to the constructor. Failures do not throw: each one adds a message to getFailures.
 */
public class ApacheHtmlUpdater {

	/**
	 * Maps a file path to the name it has on the server.
	 */
	public interface UrlEncoder {
		String encode(String file);
	}

	/**
	 * Captures the double-quoted value of any href attribute, ignoring case; single-quoted or
	 * unquoted values are not matched.
	 */
	private static final Pattern HREF = Pattern.compile("href\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	/**
	 * Used for both the connect timeout and the read timeout, each 20 seconds.
	 */
	private static final int TIMEOUT_MILLIS = 20000;
	private static final int BUFFER_SIZE = 16384;

	private final String remoteRoot;
	private final InputField listener;
	private final List<String> failures = new ArrayList<String>();
	/**
	 * When null, updateFile uses the local path unchanged as the remote path.
	 */
	private UrlEncoder encoder;

	/**
	 * @param baseUrl server address, for example "http://host/"
	 * @param dir folder under baseUrl that holds the files
	 * @param listener receives progress and messages; may be null
	 */
	public ApacheHtmlUpdater(String baseUrl, String dir, InputField listener) {
		this.remoteRoot = join(baseUrl, dir);
		this.listener = listener;
	}

	public void setEncoder(UrlEncoder encoder) {
		this.encoder = encoder;
	}

	/**
	 * Messages of every failure so far, oldest first.
	 */
	public List<String> getFailures() {
		return failures;
	}

	private static String join(String a, String b) {
		if (b == null || b.isEmpty()) {
			return a;
		}
		if (a.endsWith("/") && b.startsWith("/")) {
			return a + b.substring(1);
		}
		if (a.endsWith("/") || b.startsWith("/")) {
			return a + b;
		}
		return a + "/" + b;
	}

	/**
	 * Percent-encodes each segment as UTF-8, with spaces as %20 instead of "+": "a b/c+d" becomes
	 * "a%20b/c%2Bd". The -1 limit keeps a trailing empty segment, so "dir/" stays "dir/".
	 */
	private static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/", -1)) {
			if (sb.length() > 0 || path.startsWith("/")) {
				sb.append('/');
			}
			try {
				sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
			} catch (IOException e) {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	private String toUrl(String remotePath) {
		return join(remoteRoot, encodePath(remotePath));
	}

	/**
	 * Reports to the constructor's listener, even when download was given a separate progress
	 * field.
	 */
	private void fail(String message) {
		failures.add(message);
		System.err.println("ApacheHtmlUpdater: " + message);
		if (listener != null) {
			listener.setText(message);
		}
	}

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}

	/**
	 * Names in the remote folder, folders without their trailing '/'. Returns null, and records a
	 * failure, when the folder cannot be read.
	 */
	public String[] listRemoteFiles(String remoteDir) {
		// A null or empty remoteDir lists the root URL itself, which is not re-encoded.
		String url = remoteDir == null || remoteDir.isEmpty() ? remoteRoot : toUrl(remoteDir);
		if (!url.endsWith("/")) {
			url += "/";
		}
		try {
			// An empty folder gives an empty array rather than null; null comes only from a failed
			// read.
			return readListing(url);
		} catch (IOException e) {
			fail("Cannot list " + url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Any status other than 200 throws. updateFile relies on that exception to treat a path as a
	 * file instead of a folder.
	 */
	private static String[] readListing(String url) throws IOException {
		HttpURLConnection connection = open(url, "GET");
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("server answered " + code);
			}
			String page;
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8");
			try {
				// The \A delimiter makes the whole body a single token; an empty body gives "".
				scanner.useDelimiter("\\A");
				page = scanner.hasNext() ? scanner.next() : "";
			} finally {
				scanner.close();
			}
			return parseListing(page);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The entries of an Apache index page: links that are not sort links ("?C=..."), absolute
	 * paths, other hosts or the parent folder.
	 */
	static String[] parseListing(String page) {
		List<String> names = new ArrayList<String>();
		Matcher m = HREF.matcher(page);
		while (m.find()) {
			String href = m.group(1);
			if (href.isEmpty() || href.startsWith("?") || href.startsWith("/") || href.startsWith("#")
					|| href.contains("://") || href.startsWith("..") || href.startsWith("mailto:")) {
				continue;
			}
			if (href.endsWith("/")) {
				href = href.substring(0, href.length() - 1);
			}
			try {
				// A malformed escape such as "%zz" throws IllegalArgumentException, and the raw
				// text is kept.
				href = URLDecoder.decode(href, "UTF-8");
			} catch (IllegalArgumentException | IOException e) {
				// keep the name as written
			}
			// Checked after decoding because an encoded name such as "a/%2E%2E" only shows its
			// ".." segment once decoded. updateFile joins entries into local paths.
			if (hasParentSegment(href)) {
				continue;
			}
			if (!href.isEmpty() && !names.contains(href)) {
				names.add(href);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private static boolean hasParentSegment(String name) {
		// Splits on both slash and backslash, so "a\..\b" is caught as well.
		for (String part : name.split("[/\\\\]", -1)) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Last-Modified date of the remote file, or null when the server does not have it.
	 */
	public Date getLastModified(String remotePath) {
		try {
			HttpURLConnection connection = open(toUrl(remotePath), "HEAD");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				long modified = connection.getLastModified();
				return modified == 0 ? null : new Date(modified);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Brings localRoot/path up to date with the remote path: a remote folder is mirrored file by
	 * file, and a file is downloaded when it is missing locally or older than the remote one.
	 */
	public boolean updateFile(String localRoot, String path, InputField progress) {
		// The encoder changes only the remote side; the local file is still named by the original
		// path.
		String remotePath = encoder == null ? path : encoder.encode(path);
		String[] entries = null;
		try {
			String url = toUrl(remotePath);
			// The path is tried as a folder first; any IOException, such as a 404 on "name/",
			// sends it to the file branch.
			entries = readListing(url.endsWith("/") ? url : url + "/");
		} catch (IOException e) {
			// not a folder: downloaded as a file below
		}
		if (entries != null) {
			boolean ok = true;
			for (String entry : entries) {
				// isEditable on the progress field is the cancel flag. It is checked before each
				// entry, and cancelling returns false with the remaining entries untouched.
				if (progress != null && progress.isEditable()) {
					return false;
				}
				// Using &= keeps going after a failed entry, so one bad file does not stop the
				// rest, but the result is false if any entry failed.
				ok &= updateFile(localRoot, path + "/" + entry, progress);
			}
			return ok;
		}
		File local = new File(localRoot, path.replace('/', File.separatorChar));
		if (local.exists()) {
			Date remote = getLastModified(remotePath);
			// The file is downloaded only when the remote date is strictly newer. Equal times
			// (both 10:00) or an unknown remote date keep the local copy.
			if (remote == null || !remote.after(new Date(local.lastModified()))) {
				return true;
			}
		}
		// onlyIfNewer is false because the date check above has already been done.
		return updateFileAsSafely(local.getParent(), toUrl(remotePath), local.getName(), progress, false);
	}

	/**
	 * Downloads url into localDir/name.
	 */
	public boolean updateFileAs(String localDir, String url, String name, InputField progress) {
		// Unlike updateFileAsSafely, this writes straight into the target, so a failed download
		// deletes any earlier copy of the file.
		File target = new File(localDir, name);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		if (!download(url, target, progress)) {
			target.delete();
			return false;
		}
		return true;
	}

	/**
	 * Downloads url into localDir/name through a temporary file, so the old file stays until
	 * the download is complete. With onlyIfNewer, an existing file at least as new as the remote
	 * one is kept without downloading.
	 */
	public boolean updateFileAsSafely(String localDir, String url, String name, InputField progress, boolean onlyIfNewer) {
		File target = new File(localDir, name);
		// The response code is not checked here. If the Last-Modified header is missing (0), the
		// download goes ahead. An IOException fails without downloading.
		if (onlyIfNewer && target.exists()) {
			try {
				HttpURLConnection connection = open(url, "HEAD");
				try {
					long modified = connection.getLastModified();
					if (modified != 0 && modified <= target.lastModified()) {
						return true;
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				fail("Cannot read " + url + ": " + e.getMessage());
				return false;
			}
		}
		File dir = new File(localDir);
		dir.mkdirs();
		// The temporary file sits in the same folder as the target, so renameTo moves it within
		// one directory.
		File temp = new File(dir, name + ".part");
		if (!download(url, temp, progress)) {
			temp.delete();
			return false;
		}
		// The old target is deleted first because File.renameTo does not replace an existing file
		// on every platform. If the delete fails, the old file is kept.
		if (target.exists() && !target.delete()) {
			temp.delete();
			fail("Cannot replace " + target.getPath());
			return false;
		}
		if (!temp.renameTo(target)) {
			temp.delete();
			fail("Cannot rename " + temp.getPath() + " to " + target.getName());
			return false;
		}
		return true;
	}

	/**
	 * Copies url into file, reporting the fraction done. A cancel request (isEditable) stops the
	 * download and counts as a failure.
	 */
	private boolean download(String url, File file, InputField progress) {
		// A progress field given by the caller takes the progress and status text; fail still
		// reports to the constructor's listener.
		InputField monitor = progress != null ? progress : listener;
		try {
			HttpURLConnection connection = open(url, "GET");
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					fail("Cannot download " + url + ": server answered " + code);
					return false;
				}
				// The length is -1 when the server sends none. The length > 0 guard below then
				// skips the fraction. Example: 8192 of 32768 bytes gives 0.25.
				long length = connection.getContentLengthLong();
				long done = 0;
				if (monitor != null) {
					monitor.setText("Downloading " + file.getName());
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Cancel is checked once per read of up to 16 KB. The finally block still
						// closes both streams, and the caller deletes the partial file.
						if (monitor != null && monitor.isEditable()) {
							fail("Download of " + url + " cancelled");
							return false;
						}
						out.write(buffer, 0, n);
						done += n;
						if (monitor != null && length > 0) {
							monitor.setValue((double) done / length);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// Stamping the server's modification time on the file makes later date comparisons
				// in updateFile and updateFileAsSafely compare server time with server time, not
				// with the time of the download.
				long modified = connection.getLastModified();
				if (modified != 0) {
					file.setLastModified(modified);
				}
				return true;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			fail("Cannot download " + url + ": " + e.getMessage());
			return false;
		}
	}
}
