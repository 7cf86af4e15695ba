/*
 * Wraps a File that must be a directory or not yet exist, and adds creation, renaming, recursive
 * deletion, writability checks and collision-free child file names. Recursive operations walk
 * subdirectories depth-first through listSubdirectories before handling this directory's own
 * entries, and report the first problem file as a message string, with null meaning success.
 */
package app.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Directory {
	private File dir;

	public Directory(String p) {
		dir = new File(p);
		ensureDirectory();
	}

	public Directory(File f) {
		dir = f;
		ensureDirectory();
	}

	private String cannotDeleteMessage(File f) {
		return "Cannot delete " + f.getPath() + " .It is used by another person or program";
	}

	public String getLockedMessage() {
		return cannotDeleteMessage(dir);
	}

	/**
	 * A path that does not exist is accepted so it can be created later with mkdir or mkdirs; only
	 * an existing non-directory is rejected.
	 */
	private void ensureDirectory() {
		if ((dir.exists()) && (!dir.isDirectory()))
			throw new IllegalStateException(dir.getAbsolutePath());
	}

	public boolean exists() {
		return dir.exists();
	}

	public Directory subdirectory(String name) {
		return new Directory(new File(dir, name));
	}

	public File childFile(String childName) {
		return new File(dir, childName);
	}

	public File getFile() {
		return dir;
	}

	public boolean mkdir() {
		return dir.mkdir();
	}

	public boolean mkdirs() {
		return dir.mkdirs();
	}

	public boolean delete() {
		if (dir.exists()) {
			return dir.delete();
		}
		return false;
	}

	/**
	 * Returns null when every entry is writable, otherwise the message for the first entry found
	 * not writable, checking nested subdirectories before this directory's own entries.
	 */
	public String checkWritable() {
		String message = null;
		for (Directory subdir : listSubdirectories()) {
			if ((message = subdir.checkWritable()) != null)
				return message;
		}
		File[] files = dir.listFiles();
		if (files == null)
			return message;
		for (File f : files) {
			if (!f.canWrite())
				return cannotDeleteMessage(f);
		}
		return message;
	}

	public List<Directory> listSubdirectories() {
		File[] children = dir.listFiles();
		List<Directory> dirs = new ArrayList<>();
		if (children == null)
			return dirs;
		for (File f : children) {
			if (f.isDirectory())
				dirs.add(new Directory(f));
		}
		return dirs;
	}

	/**
	 * Subdirectories are emptied first so that, when this directory's entries are deleted next,
	 * the emptied subdirectories go as plain entries; the directory itself is left in place.
	 */
	public String deleteRecursively() {
		String message = null;

		for (Directory subdir : listSubdirectories()) {
			if ((message = subdir.deleteRecursively()) != null)
				return message;
		}
		File[] files = dir.listFiles();
		if (files == null)
			return message;
		for (File f : files) {
			if (!(f.delete()))
				return cannotDeleteMessage(f);
		}
		return message;
	}

	public void deleteExcept(List<String> dirsToKeep) {
		// Every subdirectory is emptied, kept or not, and then only entries whose names are absent
		// from dirsToKeep are deleted; failures are ignored.
		for (Directory subdir : listSubdirectories()) {
			subdir.deleteRecursively();
		}
		for (File f : dir.listFiles()) {
			if (!dirsToKeep.contains(f.getName()))
				f.delete();
		}
	}

	public String getName() {
		return dir.getName();
	}

	public boolean rename(File file) {
		// The wrapped File changes only when the rename succeeds, so after a failure this object
		// still points at the old path.
		if (dir.renameTo(file)) {
			dir = file;
			return true;
		}
		return false;
	}

	public boolean rename(String name) {
		return rename(new File(dir.getParent(), name));
	}

	@Override
	public String toString() {
		return "Directory(" + dir + ")";
	}

	public Directory parent() {
		return new Directory(dir.getParentFile());
	}

	public String getPath() {
		return dir.getPath();
	}

	public File uniqueFile(String name, String extension) {
		String ext = "." + extension;

		// Characters not allowed in file names are replaced, so "a<b>:c" becomes "a[b]_c".
		String safeName = name.replaceAll("<", "[").replaceAll(">", "]").replaceAll("[:\"?/\\\\|*]", "_");
		File f = childFile(safeName + ext);
		int i = 1;
		while (f.exists())
			// "foo.txt", "foo1.txt", "foo2.txt" etc
			f = childFile(safeName + (i++) + ext);
		return f;
	}
}
