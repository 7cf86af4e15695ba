/*
 * Acts as a Swing file-chooser filter that accepts directories and files whose names end, ignoring
 * case, with a dot plus one of the given extensions.
 */
package app.stream;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter  {
	private String[] extensions;
	private String description;

	public ExtensionFileFilter(String description, String[] extensions) {
		this.description=description==null ? "" : description;
		this.extensions=extensions;
	}

	@Override public boolean accept(File file) {
		if (file==null || extensions==null) return false;
		for (int i=0; i<extensions.length; i++) {
			// A null entry is replaced by "" in the caller's array, so it then matches names
			// ending in a bare dot.
			if (extensions[i]==null) extensions[i]="";
			// Directories are accepted only inside the loop, so an empty extensions array rejects
			// directories as well.
			if (file.getName().toLowerCase().endsWith("."+extensions[i].toLowerCase()) || file.isDirectory()) return true;
		}
		return false;
	}

	@Override public String getDescription() {
		return description;
	}
}
