/*
 * Holds the results-view settings (display flags for CNVs, genes, exons, miRNA and custom marks,
 * the CNV database name, the genes file, the selected probe types, custom tracks and marks, and
 * the multiple-testing flag) and moves them between fields and XML. toXml and readXml map each
 * setting to a named child element. saveToFile wraps that element in a "ui_state" document in the
 * current organism directory, and loadDefaults reads the same file back. Listeners are told only
 * about changes to the external CMT flag. hasRegion and applyFilter use the selected custom tracks
 * and probe types of the current BuildSource to test one region or filter a region map.
 */
package bd.nexus.ui.options;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import bd.bratetix.ui.options.XmlOptions;
import nexus.data.BuildSource;
import nexus.ui.options.OptionsManager;
import bd.nexus.data.organsim.MappingSource;
import app.nexus.io.CustomTrack;
import bd.nexus.ui.options.filter.GenomeRegionFilter;
import app.ui.WeakChangeSupport;
import app.util.XmlReader;
import app.util.XmlUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResultsViewOptions implements XmlOptions {

	/**
	 * Element and attribute names used in the XML form. The three "selected" attributes share one
	 * name but sit on different elements. The CNV show flag is kept in its own element, apart from
	 * the one holding the CNV database name.
	 */
	private static final String externalCmtElement = "ExternalCMT";
	private static final String externalCmtAttr = "externalCMT";
	private static final String cnvsElement = "CNVs";
	private static final String cnvsSelectedAttr = "selected";
	private static final String genesElement = "Genes";
	private static final String showGenesAttr = "showGenes";
	private static final String genesSelectedAttr = "selected";
	private static final String exonsElement = "Exons";
	private static final String showExonsAttr = "showExons";
	private static final String mirnaElement = "miRNA";
	private static final String showMirnaAttr = "showMiRNA";
	private static final String showCnvsElement = "showCNVS";
	private static final String showCnvsAttr = "showCNVSattr";
	private static final String probeTypesElement = "ProbeTypes";
	private static final String customTracksElement = "CustomTracks";
	private static final String tracksSelectedAttr = "selected";
	private static final String customMarksElement = "CustomMarks";
	private static final String multipleTestingElement = "MultipleTesting";
	private static final String multipleTestingAttr = "qValues";

	/**
	 * The three name lists start as empty arrays. Setters store the array as given and getters
	 * return it without copying, so a caller's later edits to that array show through here.
	 */
	private String[] probeTypes;
	private String[] customTracks;
	private String[] customMarks;
	private String cnvDatabase;
	private boolean showCnvs;
	private boolean showGenes;
	private boolean showExons;

	private boolean showMirna;
	private boolean externalCmt;
	private WeakChangeSupport changeNotifier = new WeakChangeSupport();
	private String geneFileName;

	private boolean showCustomMarks;
	/** Whether region results are bounded by q-values (multiple testing corrected) instead of p-values. */
	private boolean multipleTesting;

	public ResultsViewOptions() {
		initDefaults();
	}

	/**
	 * Restores defaults for every setting except externalCmt and the listeners, which reset leaves
	 * as they are.
	 */
	private void initDefaults() {
		showCnvs = true;
		showGenes = true;
		showExons = true;
		showMirna = false;
		probeTypes = new String[0];
		customTracks = new String[0];
		customMarks = new String[0];
		cnvDatabase = "Database of Genomic Variants (Toronto)";
		geneFileName = "genes.txt";
		showCustomMarks = false;
		multipleTesting = false;
	}

	public void reset() {
		initDefaults();
	}

	@Override
	public ResultsViewOptions clone() {
		// The copy gets its own new notifier with no listeners. The three arrays are copied, so
		// later edits to one instance's lists do not reach the other. Strings are shared, since
		// they cannot change.
		ResultsViewOptions options = new ResultsViewOptions();
		options.cnvDatabase = cnvDatabase;
		options.showCnvs = showCnvs;
		options.showGenes = showGenes;
		options.showExons = showExons;
		options.showMirna = showMirna;
		options.externalCmt = externalCmt;
		options.probeTypes = Arrays.copyOf(probeTypes, probeTypes.length);
		options.customMarks = Arrays.copyOf(customMarks, customMarks.length);
		options.customTracks = Arrays.copyOf(customTracks, customTracks.length);
		options.geneFileName = geneFileName;
		options.multipleTesting = multipleTesting;
		options.showCustomMarks = showCustomMarks;
		return options;
	}

	@Override
	public String getName() {
		return "Results_View";
	}

	public void addChangeListener(ChangeListener l) {
		changeNotifier.addListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeNotifier.removeListener(l);
	}

	public void clearChangeListeners() {
		changeNotifier.clearListeners();
	}

	public void setProbeTypes(String[] probeTypes) {
		this.probeTypes = probeTypes;
	}

	public String[] getProbeTypes() {
		return probeTypes;
	}

	public void setCustomMarks(String[] str) {
		customMarks = str;
	}

	public String[] getCustomMarks() {
		return customMarks;
	}

	public String[] getCustomTracks() {
		return customTracks;
	}

	public void setCustomTracks(String[] customTracks) {
		this.customTracks = customTracks;
	}

	public void setCnvDatabase(String cnvDatabase) {
		this.cnvDatabase = cnvDatabase;
	}

	public String getCnvDatabase() {
		return cnvDatabase;
	}

	public void setShowCnvs(boolean showCnvs) {
		this.showCnvs = showCnvs;
	}

	public boolean isShowCnvs() {
		return showCnvs;
	}

	public String getGeneFileName() {
		return geneFileName;
	}

	public void setGeneFileName(String fileName) {
		// The current name is compared with equals, so it must not be null. Only a changed name is
		// passed on as the default genes file; setting the same name again adds nothing.
		if (!this.geneFileName.equals(fileName)) {
			this.geneFileName = fileName;
			OptionsManager.getInstance().getDisplayOptions().setGenesTrack(fileName);
		}
	}

	public void setShowGenes(boolean showGenes) {
		this.showGenes = showGenes;
	}

	public boolean isShowGenes() {
		return showGenes;
	}

	public void setShowExons(boolean showExons) {
		this.showExons = showExons;
	}

	public boolean isShowExons() {
		return showExons;
	}

	public void setShowMirna(boolean showMirna) {
		this.showMirna = showMirna;
	}

	public boolean isShowMirna() {
		return showMirna;
	}

	public void setShowCustomMarks(boolean showCustomMarks) {
		this.showCustomMarks = showCustomMarks;
	}

	public boolean isShowCustomMarks() {
		return showCustomMarks;
	}

	public boolean isMultipleTesting() {
		return multipleTesting;
	}

	public void setMultipleTesting(boolean multipleTesting) {
		this.multipleTesting = multipleTesting;
	}

	private String joinProbeTypes() {
		return joinStrings(probeTypes);
	}

	private String joinCustomMarks() {
		return joinStrings(customMarks);
	}

	private String joinCustomTracks() {
		return joinStrings(customTracks);
	}

	/**
	 * Joins with commas and no trailing delimiter. For example, {"A","B","C"} gives "A,B,C", {"A"}
	 * gives "A", and an empty array gives "". readXml splits on the same character.
	 */
	private String joinStrings(String[] arr) {
		StringBuffer buff = new StringBuffer();
		String delim = ",";
		for (int i = 0; i < arr.length; i++) {
			buff.append(arr[i]);
			if (i < arr.length - 1) {
				buff.append(delim);
			}
		}
		return buff.toString();
	}

	/**
	 * Builds one element named after getName, with one child element per saved setting. Booleans
	 * are written as "true" or "false" through Boolean.toString, which is the form
	 * Boolean.parseBoolean reads back in readXml.
	 */
	@Override
	public Node toXml(Document doc) {
		Element root = doc.createElement(getName());
		Element e = doc.createElement(externalCmtElement);
		e.setAttribute(externalCmtAttr, Boolean.toString(externalCmt));
		root.appendChild(e);
		e = doc.createElement(cnvsElement);
		e.setAttribute(cnvsSelectedAttr, cnvDatabase);
		root.appendChild(e);
		e = doc.createElement(genesElement);
		e.setAttribute(genesSelectedAttr, geneFileName);
		e.setAttribute(showGenesAttr, Boolean.toString(showGenes));
		root.appendChild(e);
		e = doc.createElement(mirnaElement);
		e.setAttribute(showMirnaAttr, Boolean.toString(showMirna));
		root.appendChild(e);
		e = doc.createElement(showCnvsElement);
		e.setAttribute(showCnvsAttr, Boolean.toString(showCnvs));
		root.appendChild(e);
		e = doc.createElement(probeTypesElement);
		e.setAttribute(tracksSelectedAttr, joinProbeTypes());
		root.appendChild(e);
		Element custom_marks = doc.createElement(customMarksElement);
		custom_marks.setAttribute(tracksSelectedAttr, joinCustomMarks());
		root.appendChild(custom_marks);
		Element custom_tracks = doc.createElement(customTracksElement);
		custom_tracks.setAttribute(tracksSelectedAttr, joinCustomTracks());
		root.appendChild(custom_tracks);
		e = doc.createElement(exonsElement);
		e.setAttribute(showExonsAttr, Boolean.toString(showExons));
		root.appendChild(e);
		e = doc.createElement(multipleTestingElement);
		e.setAttribute(multipleTestingAttr, Boolean.toString(multipleTesting));
		root.appendChild(e);
		return root;
	}

	/**
	 * Walks the direct children and matches each by node name, so element order does not matter
	 * and nodes with other names, such as whitespace text, are passed over. A setting whose
	 * element is absent keeps its current value. Boolean elements are read without checking that
	 * the attribute exists, so each must carry it. Boolean.parseBoolean gives false for anything
	 * but "true", ignoring case.
	 */
	@Override
	public void readXml(Node parent) {
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			if (name.equals(externalCmtElement)) {
				externalCmt = Boolean.parseBoolean(
						node.getAttributes().getNamedItem(externalCmtAttr).getNodeValue());
			} else if (name.equals(cnvsElement)) {
				// The CNV database is replaced only when the attribute is present with a value;
				// otherwise the current name stays.
				Node entry = node.getAttributes().getNamedItem(cnvsSelectedAttr);
				if (entry != null) {
					String value = entry.getNodeValue();
					if (value != null) {
						cnvDatabase = value;
					}
				}
			} else if (name.equals(genesElement)) {
				showGenes = Boolean.parseBoolean(
						node.getAttributes().getNamedItem(showGenesAttr).getNodeValue());
				Node entry = node.getAttributes().getNamedItem(genesSelectedAttr);
				if (entry != null) {
					// Assigned directly rather than through setGeneFileName, so reading a file
					// does not update the display options' genes track.
					geneFileName = entry.getNodeValue();
				}
			} else if (name.equals(mirnaElement)) {
				showMirna = Boolean.parseBoolean(
						node.getAttributes().getNamedItem(showMirnaAttr).getNodeValue());
			} else if (name.equals(showCnvsElement)) {
				showCnvs = Boolean.parseBoolean(
						node.getAttributes().getNamedItem(showCnvsAttr).getNodeValue());
			} else if (name.equals(probeTypesElement)) {
				String value = node.getAttributes().getNamedItem(tracksSelectedAttr).getNodeValue();
				// A blank list keeps the current array instead of clearing it, so selected=""
				// leaves the earlier probe types in place. The same holds for custom marks and
				// tracks below.
				if (value != null && !"".equals(value.trim())) {
					probeTypes = TextUtil.split(value, ',');
				}
			} else if (name.equals(customMarksElement)) {
				String value = node.getAttributes().getNamedItem(tracksSelectedAttr).getNodeValue();
				if (value != null && !"".equals(value.trim())) {
					customMarks = TextUtil.split(value, ',');
				}
			} else if (name.equals(customTracksElement)) {
				String value = node.getAttributes().getNamedItem(tracksSelectedAttr).getNodeValue();
				if (value != null && !"".equals(value.trim())) {
					customTracks = TextUtil.split(value, ',');
				}
			} else if (name.equals(exonsElement)) {
				showExons = Boolean.parseBoolean(
						node.getAttributes().getNamedItem(showExonsAttr).getNodeValue());
			} else if (name.equals(multipleTestingElement)) {
				multipleTesting = Boolean.parseBoolean(
						node.getAttributes().getNamedItem(multipleTestingAttr).getNodeValue());
			}
		}
	}

	/**
	 * Writes "default_visible_tracks.xml" in the current organism directory, replacing its
	 * content. I/O errors are printed and not passed to the caller. The finally block closes the
	 * stream even when writing fails.
	 */
	public void saveToFile() {
		File file = new File(BuildSource.getCurrentInstance().getOrganismDir(), "default_visible_tracks.xml");
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			Document doc = XmlUtils.createDocument("ui_state");
			doc.getDocumentElement().appendChild(toXml(doc));
			XmlUtils.writeXml(doc, output);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the file saveToFile writes; if it does not exist, the settings stay untouched. The
	 * parsed node's first child is taken as the "ui_state" root, and that root's first child as
	 * this object's element, matching the layout saveToFile builds.
	 */
	public void loadDefaults() {
		File file = new File(BuildSource.getCurrentInstance().getOrganismDir(), "default_visible_tracks.xml");
		if (file.exists()) {
			XmlReader reader = new XmlReader();
			Node doc = reader.parse(file, null);
			readXml(doc.getFirstChild().getFirstChild());
		}
	}

	public void setExternalCmt(boolean cmt) {
		// Listeners hear only a real change: setting true when the flag is already true fires
		// nothing.
		boolean promptUser = this.externalCmt != cmt;
		this.externalCmt = cmt;
		if (promptUser) {
			this.changeNotifier.notifyListeners(new ChangeEvent(this));
		}
	}

	public boolean isExternalCmt() {
		return externalCmt;
	}

	/**
	 * The two ifs leave true only when both checks return true. If overlapsSorted gives true and
	 * containsExact gives false, the result is false, and two falses give false.
	 */
	private static boolean overlapsAny(RegionList<String> tavaTable, int chr, double start, double end) {
		boolean o1 = overlapsSorted(tavaTable, chr, start, end);
		boolean o2 = containsExact(tavaTable, chr, start, end);
		if (o1 && o2) {
			o1 = true;
		}
		if (o1 != o2) {
			o1 = false;
		}
		return o1;
	}

	// Binary search over regions ordered by chromosome and start; true if [start, end] is covered.
	private static boolean overlapsSorted(RegionList<String> tavaTable, int chr, double start, double end) {
		int low = 0;
		int high = tavaTable.size() - 1;

		while (low <= high) {
			// The unsigned shift halves the sum as if unsigned, so a sum above Integer.MAX_VALUE
			// still yields a valid index.
			int mid = (low + high) >>> 1;
			Region loc = tavaTable.get(mid);
			int c = loc.getChromosome();

			boolean cond;
			// Chromosome decides the direction first; only regions on the same chromosome are
			// compared with the interval.
			if (c < chr) {
				cond = true;
			} else if (c > chr) {
				cond = false;
			} else {
				double s = loc.getStart();
				double e = loc.getEnd();
				// A region holding the whole interval answers at once: region [10,50] with query
				// [12,30] gives true.
				if (s <= start && end <= e) {
					return true;
				} else if (s <= start && start <= e) {
					for (int i = mid + 1; i < tavaTable.size(); i++) {
						loc = tavaTable.get(i);
						if (loc.getStart() > start) {
							return false;
						} else if (loc.getEnd() >= end) {
							return true;
						}
					}
					return false;
				} else if (s <= end && end <= e) {
					for (int i = mid - 1; i >= 0; i--) {
						loc = tavaTable.get(i);
						if (loc.getEnd() < end) {
							return false;
						} else if (loc.getStart() <= start) {
							return true;
						}
					}
					return false;
				} else if (start < s && e < end) {
					return false;
				} else {
					// The region is disjoint from the interval, so search right if it starts
					// before start. For region [100,200] and query [10,20], 100 < 10 is false, so
					// the search moves to the left half.
					cond = s < start;
				}
			}
			if (cond) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return false;
	}

	// Linear scan for a single region on the chromosome that contains [start, end].
	private static boolean containsExact(RegionList<String> tavaTable, int chr, double start, double end) {
		for (Region iloc : tavaTable) {
			int c = iloc.getChromosome();
			// Both bounds are inclusive, so region [10,20] contains query [10,20].
			if (c == chr && iloc.getStart() <= start && end <= iloc.getEnd()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the selected tracks cover the region under test; see hasRegion.
	 */
	public boolean matches(nexus.ui.options.FilterOptions.CallRegion criterion) {
		return hasRegion(criterion.getRegion());
	}

	/**
	 * The regions of the map without the parts the selected tracks overlap; see applyFilter.
	 */
	public RegionList<Integer> filter(RegionMap<Integer> regions) {
		return applyFilter(regions);
	}

	/**
	 * Custom tracks are tried before probe types, and the first overlap returns true. Names with
	 * no track or mapping in the current BuildSource are skipped, so with nothing selected the
	 * answer is false. Probe types are checked with overlapsSorted against only the regions of
	 * loc's chromosome, which keeps them in the order the binary search needs.
	 */
	public boolean hasRegion(Region<Integer> loc) {
		BuildSource source = BuildSource.getCurrentInstance();
		int chr = loc.getChromosome();
		double start = loc.getStart();
		double end = loc.getEnd();
		for (String s : customTracks) {
			CustomTrack custom = source.getCustomTrack(s);
			if (custom != null && custom.overlaps(chr, start, end)) {
				return true;
			}
		}
		for (String name : probeTypes) {
			MappingSource probeType = source.getProbeMappings().findMapping(name);
			if (probeType != null && overlapsSorted(probeType.getIndex().regionsOf(chr), chr, start, end)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Feeds every found custom track's table and every found probe mapping's index into one
	 * GenomeRegionFilter, then applies it to the mask in a single call. Names that resolve to
	 * nothing add no input.
	 */
	public RegionList<Integer> applyFilter(RegionMap<Integer> mask) {
		BuildSource source = BuildSource.getCurrentInstance();
		GenomeRegionFilter filter = new GenomeRegionFilter();
		for (String s : customTracks) {
			CustomTrack custom = source.getCustomTrack(s);
			if (custom != null) {
				filter.buildFromTable(custom.getTable());
			}
		}
		for (String str : probeTypes) {
			MappingSource p = source.getProbeMappings().findMapping(str);
			if (p != null) {
				filter.fromRegions(p.getIndex());
			}
		}
		return filter.filterRegions(mask);
	}
}
