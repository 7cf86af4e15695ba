/*
 * Keeps the list of selected gene-set file paths, read from selections.txt in the GeneSets folder
 * when constructed and written back in full on each update notification.
 */
package bd.bratetix.annotations;

import app.bratetix.ui.PlotListener;
import app.ui.FileDialogs;
import app.util.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maintains the persistent state (selections) of the GeneSets folder.
 * On every update notification it writes the state of selections to a file
 * called selections.txt in the GeneSets folder.
 * 
 */
public class SelectionStore implements PlotListener {
	/**
	 * A relative path, so it resolves against the working directory.
	 */
	public static final String GENE_SETS_DIR = "GeneSets"; 
	
	private ArrayList<String> selections;  
	
	public static boolean geneSetsExist() {
		return new File(GENE_SETS_DIR).exists();
	}

	public SelectionStore() {
		selections = new ArrayList<String>();
		load();
	}

 	public List<String> getSelections() {
		return selections;
	}

	public void addSelection(String file) {
		selections.add(file);
	}
	
	public void clearSelections() {
		selections.removeAll(selections);
	}
	
	@Override
	public void notifyUpdate() {
		File geneSetsDir = new File(GENE_SETS_DIR);
		// Without the folder nothing is written and the selections live only in memory.
		if (!geneSetsDir.exists()) { 
			return;
		}
		File stateFile = new File(geneSetsDir, "selections.txt"); //$NON-NLS-1$
	    PrintWriter pw = null;
	    try {
	    	// Overwrites the file with one path per line in list order.
	    	pw = new PrintWriter(new FileOutputStream(stateFile));
	    	for (String selection : selections) {
	    		pw.println(selection);
	    	} 
	    } catch (IOException ex) {
	    	throw new AppException("Unable to write. " + ex.getMessage()); //$NON-NLS-1$
	    } finally {
	      if (pw != null) pw.close();	
	    }
	}

	@Override
	public void load() {
		File selectionsFile = new File(GENE_SETS_DIR + File.separator + "selections.txt"); //$NON-NLS-1$
		// A missing file, or one of 10000 bytes or more, is skipped and the selections stay as
		// they are.
		if (!selectionsFile.exists() || selectionsFile.length() >= 10000)
			return;
		
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new FileReader(selectionsFile));
			readSelections(reader);
		} catch (IOException ex) {
			throw new AppException(ex);
		} finally {
			if (reader != null) {
				try {
					reader.close(); 
				} catch (IOException ignore) {}
			}
		}
	}

	private void readSelections(LineNumberReader reader) throws IOException {
		String line = null;
		while ((line=reader.readLine()) != null) {
			// Lines are trimmed, and blank lines and lines starting with # are ignored.
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) //$NON-NLS-1$
				selections.add(line);
		}
	}

	/**
	 * Exact string comparison, so the same file written with a different path does not match.
	 */
	public boolean isSelected(String path) {
		return selections.contains(path);
	}

	/**
	 * Names are file names without extension, so two selected files with the same name in
	 * different folders give one entry.
	 */
	public Set<String> getSelectionNames() {
		Set<String> result = new HashSet<String>(selections.size());
		for(String s : selections) {
			result.add(FileDialogs.stripExtension(new File(s).getName()));
		}
		return result;
	}
}
