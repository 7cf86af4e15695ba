/*
 * Opens the archive path as a new ZipFile on every call and closes it before returning, so nothing
 * is kept between calls. getEntries lists file names, getFileEntrySize reads one size from the
 * directory, and getInputStream copies one entry into memory. A missing entry gives IOException.
 * Every method declares GeneralSecurityException, so callers must handle it.
 */
package bd.nexus.tool.oncoscan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Access to the entries of an OncoScan archive (.cbzip). The archive is read as a zip container:
 * entry names and sizes come from the container's directory and entry contents are read as stored.
 * This class holds no key and no decryption: archives whose entries the vendor stored encrypted
 * cannot be read.
 */
public final class OncoScanEncryptor {

	private OncoScanEncryptor() {
	}

	/**
	 * The names of the archive's file entries, in directory order; directories are left out.
	 */
	public static List<String> getEntries(String archivePath) throws IOException, GeneralSecurityException {
		List<String> names = new ArrayList<String>();
		// try-with-resources closes the archive even when reading the directory fails.
		try (ZipFile zip = new ZipFile(archivePath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// ZipEntry treats a name ending in '/' as a directory.
				if (!entry.isDirectory())
					names.add(entry.getName());
			}
		}
		return names;
	}

	/**
	 * The stored size of the named entry as the container's directory gives it, or -1 when the
	 * size is not recorded.
	 */
	public static long getFileEntrySize(String archivePath, String entryName) throws IOException, GeneralSecurityException {
		try (ZipFile zip = new ZipFile(archivePath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				throw new IOException("No entry " + entryName + " in " + archivePath);
			// ZipEntry.getSize gives the uncompressed size of the entry.
			return entry.getSize();
		}
	}

	/**
	 * The named entry's content as the container stores it.
	 */
	public static InputStream getInputStream(String archivePath, String entryName) throws IOException, GeneralSecurityException {
		try (ZipFile zip = new ZipFile(archivePath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				throw new IOException("No entry " + entryName + " in " + archivePath);
			// The entry is read fully into memory before the archive closes, because a stream tied
			// to the ZipFile stops working once try-with-resources closes it. A large entry
			// therefore costs its whole size in heap.
			return new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
		}
	}
}
