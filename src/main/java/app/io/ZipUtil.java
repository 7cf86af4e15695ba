/*
 * Extracts a zip archive into a directory and builds one from a list of files, reporting progress
 * to an input field as a fraction between 0 and 1. Extraction skips listed entry names and refuses
 * any entry whose resolved path leaves the target directory. Zipping skips files that do not exist
 * and creates the archive only once the first existing file is found.
 */
package app.io;

import app.ui.InputField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	public static void unzip(File inArchive, File directory, Collection<String> exceptPaths, InputField progress)
			throws IOException {
		directory.mkdirs();
		File canonicalDirectory = directory.getCanonicalFile();

		ZipFile zipFile = new ZipFile(inArchive);
		Enumeration entries = zipFile.entries();
		int total = zipFile.size(), count = 0;
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			entry.getSize();
			if (exceptPaths == null || !exceptPaths.contains(entry.getName())) {
				System.out.println("Unzipping " + entry.getName());
				File file = new File(directory, entry.getName());
				// Entries such as "../x" resolve outside the target; the archive is closed and
				// extraction stops with an IOException, leaving files already written in place.
				if (!isInside(canonicalDirectory, file)) {
					zipFile.close();
					throw new IOException("Entry " + entry.getName() + " is outside of " + directory.getPath());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					count++;
					progress.setValue(count / (1.0 * total));
					continue;
				}
				// Parent directories are created here because an archive need not contain
				// directory entries, or may list them after their files.
				file.getParentFile().mkdirs();
				BufferedOutputStream output = null;
				InputStream input = null;
				try {
					input = zipFile.getInputStream(entry);
					output = new BufferedOutputStream(new FileOutputStream(file));
					byte[] buffer = new byte[1024];
					int bytes;
					while ((bytes = input.read(buffer)) > 0)
						output.write(buffer, 0, bytes);
					input.close();
					output.close();
				} finally {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				}
				// skipped entries do not advance the progress
				count++;
				progress.setValue(count / (1.0 * total));
			}
		}
		zipFile.close();
	}

	/**
	 * Path.startsWith compares whole name components, so "/out2/a" is not inside "/out".
	 */
	private static boolean isInside(File canonicalDirectory, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(canonicalDirectory.toPath());
	}

	public static void unzip(File inArchive, File directory, InputField progress) throws IOException {
		unzip(inArchive, directory, null, progress);
	}

	/**
	 * nameInZip is read by the same index as files, so it needs at least as many entries. Returns
	 * false, with no archive written, when none of the files exist.
	 */
	public static boolean zip(File outputFile, List<File> files, List<String> nameInZip, InputField progress)
			throws IOException {
		ZipOutputStream stream = null;
		outputFile.deleteOnExit();
		boolean created = false;
		try {
			byte[] buf = new byte[1024];
			double count = 0;
			int total = files.size();
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				String name = nameInZip.get(i);
				if (file.exists()) {
					if (stream == null) {
						created = true;
						stream = new ZipOutputStream(new FileOutputStream(outputFile));
					}
					BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
					stream.putNextEntry(new ZipEntry(name));
					int len;
					while ((len = inputStream.read(buf)) > 0) {
						stream.write(buf, 0, len);
					}
					stream.closeEntry();
					inputStream.close();
				}
				// Missing files still advance the progress, so four files step it by 0.25 each.
				count++;
				progress.setValue(count / total);
			}
			return created;
		} finally {
			if (stream != null)
				stream.close();

		}
	}
}
