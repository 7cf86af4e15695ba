/*
 * Builds and caches, for the current set of array types, a merged annotation source, a probe index
 * table and a computed-column store kept in one directory. setNames drops the cached annotations
 * and index whenever the set changes. Each getter calls loadAnnotations when its own field is
 * null, and that call fills all three fields at once. Sorting the types by name fixes the order of
 * both the annotation sources and the missing-file message.
 */
package app.norvitia;

import bd.bratetix.annotations.AnnotationFile;
import bd.bratetix.annotations.AnnotationSource;
import bd.norvitia.ui.results.computedcolumns.ComputedColumnStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see app.norvitia.ArrayType
 * Needs to retrieve the annotations for a set of arrays.
 */
public class ProbeAnnotations {
	
	File directory;
	Set<ArrayType> names;
	ExpressionTable probeIndex;
	ComputedColumnStore computedColumns;
	AnnotationSource annotations;
	
	public ProbeAnnotations(File directory) {
		this.directory = directory;
	}
	
	/**
	 * 
	 * @param names must be the exact set of array types.
	 */
	public void setNames(Set<ArrayType> names) {
		// An equal set keeps the caches. Copying the set means later changes to the caller's set
		// do not affect this comparison.
		if (!names.equals(this.names)) {
			this.names = new HashSet<>(names);
			annotations = null; //cached value has changed
			probeIndex = null;
		}
	}

	public ExpressionTable getProbeIndex() {
		if (probeIndex == null)
			loadAnnotations();
		return probeIndex;
	}
	
	public ComputedColumnStore getComputedColumns() {
		if (computedColumns == null)
			loadAnnotations();
		return computedColumns;
	}
	
	public AnnotationSource getAnnotations() {
		if (annotations == null)
			loadAnnotations();
		return annotations;
	}
	
	private void loadAnnotations() {
		List<ArrayType> sortedNames = getSortedNames();
		List sources = new ArrayList<>();
		for (ArrayType name : sortedNames) {
			sources.add(name.getAnnotations());
		}
		annotations = AnnotationFile.unique(sources);
		Set<String> geneSet = annotations.getAllGenes();
		// Each probe gets the map's size before its insertion as its index, so indices run 0, 1, 2
		// in the set's iteration order.
		Map<String, Integer> probeMap = new HashMap<>(geneSet.size() * 2);
		for (String probe : geneSet)
			probeMap.put(probe, probeMap.size());
		probeIndex = new ExpressionTable(probeMap, new File(directory, "probeLabels.txt"));
		computedColumns = new ComputedColumnStore(directory);
	}
	
	private List<ArrayType> getSortedNames() {
		ArrayList<ArrayType> sortedNames = new ArrayList<ArrayType>(names);
		// Sorting by name makes the order independent of the HashSet's iteration order.
		Collections.sort(sortedNames, new Comparator<ArrayType>() {
			@Override
			public int compare(ArrayType o1, ArrayType o2) {
				return o1.getName().compareTo(o2.getName());
			}});
		return sortedNames;
	}
	
	public String getMissingAnnotationMessage() {
		List<ArrayType> sortedNames = getSortedNames();
		StringBuilder result = new StringBuilder();
		
        for (ArrayType name : sortedNames) {
			// Lists only the types that are unavailable and have a directory. Returns null when
			// none qualify, otherwise an HTML list of the directories.
			if (!name.isAvailable() && name.getDirectory() != null) {
				result.append("<li>");
				result.append(name.getDirectory());
				result.append("</li>");
			}
        }
        return result.length() == 0 ? null : "Annotation file does not exist at<ul>" + result.toString() + "</ul>";
	}

}
