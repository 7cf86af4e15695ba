/*
 * Maps build to organism to the list of file names to download, and can restrict which names are
 * accepted.
 */
package bd.nexus.io.annotations;

import app.framework.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationFileMap extends HashMap<String, Map<String, List<String>>> {
	
	/**
	 * When the product code check for "NR" passes, the map accepts only names ending in
	 * "refseq_genes.txt"; otherwise it accepts every name.
	 */
	public static AnnotationFileMap create() {
		if (ProductInfo.isProductCode("NR")) {
			return new AnnotationFileMap() {
				@Override
				public boolean accepts(String fileName) {
					return fileName.endsWith("refseq_genes.txt");
				}
			};
		} else {
			return new AnnotationFileMap();
		}
	}
	
	/**
	 * Registers an organism with an empty list, replacing any list already stored for it.
	 */
	public void addKey(String build, String organism) {
		Map<String, List<String>> organismMap = get(build);
		if (organismMap == null) {
			organismMap = new HashMap<String, List<String>>();
			put(build, organismMap);			
		}
		organismMap.put(organism, new ArrayList<String>());
	}
	
	private AnnotationFileMap() {
		super();
	}
	
	public boolean accepts(String fileName) {
		return true;
	}
	
	/**
	 * Names refused by accepts are dropped silently; the build and organism entries are created on
	 * first use.
	 */
	public void add(String build, String organism, String fileName) {
		if (accepts(fileName)) {
			Map<String, List<String>> organismMap = get(build);
			if (organismMap == null) {
				organismMap = new HashMap<String, List<String>>();
				organismMap.put(organism, new ArrayList<String>());
				put(build, organismMap);			
			}
			List<String> files = organismMap.get(organism);
			if (files == null) {
				files = new ArrayList<String>();
				organismMap.put(organism, files);
			}
			files.add(fileName);
		}
	}
}
