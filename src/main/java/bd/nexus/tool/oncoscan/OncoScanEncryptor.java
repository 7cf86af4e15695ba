package bd.nexus.tool.oncoscan;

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
 * entry names and sizes come from the container's directory. The entry contents are stored
 * encrypted by the vendor; this class holds no key and no decryption, so opening an entry fails
 * with a GeneralSecurityException.
 */
public final class OncoScanEncryptor {

	private OncoScanEncryptor() {
	}

	/**
	 * The names of the archive's file entries, in directory order; directories are left out.
	 */
	public static List<String> getEntries(String archivePath) throws IOException, GeneralSecurityException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(archivePath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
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
			return entry.getSize();
		}
	}

	/**
	 * The named entry's content. Always fails: the content is encrypted and no decryption is
	 * available here.
	 */
	public static InputStream getInputStream(String archivePath, String entryName) throws IOException, GeneralSecurityException {
		throw new GeneralSecurityException("Cannot read entry " + entryName + " of " + archivePath
				+ ": encrypted OncoScan archives are not supported.");
	}
}
