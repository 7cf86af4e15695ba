/*
 * Fixed drilldown column headers and setting names. The getters return the arrays themselves
 * rather than copies, so a caller's write changes them for every later caller.
 */
package app.nexus.ui.sampledrilldown;

public class DrilldownColumns {
	private static final String[] columnNames = {"Include", "Chromosome Region",
			"Event", "Length", "Cytoband", "Probe Median", "% Heterozygous",
			"Probes"};
	private static final String[] settingNames = {"Min Size", "Min Region",
			"Max Size", "Max Region", "Locus IDs", "B/P Genes", "Call PValue",
			"Notes", "Classification"};

	static String[] getColumnNames() {
		return columnNames;
	}

	static String[] getSettingNames() {
		return settingNames;
	}
}
