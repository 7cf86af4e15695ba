package bd.bratetix.annotations;

import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the selected GeneSets files and organizes each of them in the format
 * <Gene Name, Set of GeneSet Names>, keyed by the file name without extension.
 */
public class UserSetLoader {

	/**
	 * Reads only selected files that exist and are non-empty. Progress is bytes done over total
	 * bytes, so 300- and 700-byte files give 0.3 and 1.0, or 0.7 and 1.0, depending on map order.
	 */
	public void loadFiles(InputField progressField) {
		// Find the selected files
		List<String> selections = new SelectionStore().getSelections();
		// Keyed by File, so a path selected twice is read once.
		HashMap<File,Long> files = new HashMap<File,Long>(2*selections.size());
		long totalLength = 0;

		for(String path : selections) {
			File f = new File(path);
			if (f.exists() && f.length() > 0) {
				files.put(f, f.length());
				totalLength += f.length();
			}
		} 
		
		// Parse the files
		long completeLength = 0;
		for (File file : files.keySet()) {
			BufferedReader br = null;
			try {
			    FileReader fr = new FileReader(file);
			    br = new BufferedReader(fr);	
			    
			    Map<String, Set<String>> members = parseSetFile(br);
			    String name = FileDialogs.stripExtension(file.getName());
			    // Files with the same name in different folders share a key, and the last one read
			    // replaces the others.
			    loadedSets.put(name, members);
			    
				completeLength += files.get(file);
				double progress = (double)completeLength/totalLength;
				progressField.setValue(progress);
			} catch (IOException ex) {
				// One failing file stops the rest; sets already read stay loaded.
				throw new AppException(ex);
			} finally {
				if (br != null) {
					try{
						br.close();
					} catch (IOException ignore) {}
				}				
		    }
		} // for

	}

	private HashMap<String, Map<String,Set<String>>> loadedSets = new HashMap<String, Map<String, Set<String>>>();

    /**
     * Parse the set file and return mapping from each attachment to the set of terms.
     */
	private Map<String, Set<String>> parseSetFile(BufferedReader in) throws IOException {
		HashMap<String,Set<String>> map = new HashMap<String,Set<String>>();
		String line = null;
		String[] fields = null;
		// Each line holds the set name, an ignored second field, then tab-separated members. Lines
		// with fewer than three fields are skipped, and a repeated set name replaces the earlier
		// line.
		while((line=in.readLine()) != null) {
			fields = TextUtil.splitCopy(line, '\t', true);
			if (fields.length <= 2) continue; // no attachment fields
			Set<String> attachmentSet = new HashSet<String>(15);
			for(int i = 2; i < fields.length; i++) {
				attachmentSet.add(fields[i]);
			}
			map.put(fields[0], attachmentSet);
		}
		// Inverted so each member maps to the names of the sets containing it.
		return MapUtils.invertMultimap(map);
	}

   	public Map<String, Map<String, Set<String>>> getLoadedSets() {
		return loadedSets;
	}

}
