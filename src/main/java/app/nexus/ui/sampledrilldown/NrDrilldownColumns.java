/*
 * Holds two fixed name lists for one drill-down layout: table column names and settings column
 * names. The getters return the arrays themselves, so a caller that writes into one changes it for
 * every later caller.
 */
package app.nexus.ui.sampledrilldown;

/**
 * The drill-down column layout of the "NR" product: the CNV overlap in place of the heterozygous
 * share, and the normal percentage among the settings columns.
 */
public class NrDrilldownColumns {
	private static final String[] columnNames = {"Include", "Chromosome Region",
			"Event", "Length", "Cytoband", "Probe Median", "% of CNV Overlap",
			"Probes"};
	private static final String[] settingNames = {"Min Size", "Min Region",
			"Max Size", "Max Region", "Locus IDs", "B/P Genes", "Call PValue",
			"% Normal", "Notes", "Classification"};

	static String[] getColumnNames() {
		return columnNames;
	}

	static String[] getSettingNames() {
		return settingNames;
	}
}
