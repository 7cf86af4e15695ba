/*
 * Presents every region of every sample as one Swing table row, with fixed columns for sample
 * label, location and event type name, plus a Type column added only when some mutation note has
 * an effect. The constructor flattens the per-sample region lists into two parallel row arrays,
 * and getValueAt resolves each row through them back to its sample and region. Further columns
 * come from attribute keys parsed from the mutation notes and from a GeneMappingTableModel that
 * reads rows back through count and getRow. bind must run before refresh or release, since both
 * use the stored ColumnSpec.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionList;
import genome.model.RegionCollection;
import genome.model.SegmentStats;
import nexus.data.Sample;
import nexus.settings.mutation.MutationProcessing;
import app.ui.table.ColumnSpec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the regions of all samples, with sample label, location, event type,
 * an optional mutation type column, attribute columns and gene columns.
 * Each row is mapped to its sample and region through 2 parallel arrays.
 */

public class ResultTableModel extends AbstractTableModel implements GeneMappingTableModel.RowSource, ColumnSpec.StateModel{

public final List<Sample> samples;
private Sample[] sampleArray;
private List<RegionList<Integer>> sampleRegions;
private List<RegionList<MutationProcessing.AnnotatedEffect>> rowSources;	// mutation notes of each sample

private int rowCount;	// number of rows (all regions of all samples)
int[] rowSampleIndex;	// sample index of each row
int[] rowRegionIndex;  // region index in each sample;

// customization
private String[] fixedColumnNames;// sample label, locus, +type
private ColumnSpec columnModel;	// column customization model
private int[] dynamicColumnIndexes;
private GeneMappingTableModel geneModel;  // gene columns
private String[] attributeNames;
private Class[] columnClasses;
private List<RegionList<Map<String, String>>> rowAttributes;


// samples and their regions
public ResultTableModel(List<Sample> samples, List<RegionList<Integer>> d) {

	this.samples = samples;
	sampleRegions = d;
	rowSources = new ArrayList<>();
	fixedColumnNames = new String[] {"Sample", "Chromosome region", "Event"};
	attributeNames = new String[0];
	columnClasses = new Class[0];
	// There are no dynamic columns until release takes them from the bound ColumnSpec.
	dynamicColumnIndexes = new int[0];
	geneModel = new GeneMappingTableModel(this, true);
	rowAttributes = new ArrayList<>();
	buildRows();
	}	// ResultTableModel

	
private void buildRows() {
	sampleArray = new Sample[samples.size()];
	for (int i=0;i<samples.size();i++) {
		Sample s = samples.get(i);
		sampleArray[i] = s;
		// rowSources is filled in the order of samples but later indexed by position in
		// sampleRegions, so both lists must hold the same samples in the same order; a sample
		// without analysis gets an empty notes list.
		rowSources.add(s.hasAnalysis()? s.loadRecords("mutation notes", MutationProcessing.reader) : SegmentStats.<MutationProcessing.AnnotatedEffect>newEmpty());
		}
	rowCount = 0;
	// A null region list adds no rows but still uses up a sample index below. For example, lists
	// of sizes 2, null and 1 give rowCount 3, rowSampleIndex {0,0,2} and rowRegionIndex {0,1,0}.
	for (RegionList<Integer> l : sampleRegions) if (l != null) rowCount += l.size();
	rowSampleIndex = new int[rowCount];
	rowRegionIndex = new int[rowCount];

	int rowIndex = 0, sampleIndex = 0;
	for (RegionList<Integer> l : sampleRegions) {
		if (l != null) {
			int regionIndex = 0;
			for (Region r : l) {
				rowSampleIndex[rowIndex] = sampleIndex;
				rowRegionIndex[rowIndex] = regionIndex++;
				rowIndex++;
				}
			}
		sampleIndex++;
		}

	// Keys from all samples are merged, so duplicates become one column, and the column order
	// follows HashSet iteration rather than note order.
	Set<String> keys = new HashSet<String>();
	for (RegionList<MutationProcessing.AnnotatedEffect> l : rowSources)  
		collectAttributeNames(l, keys);
	if (needsTypeColumn()) fixedColumnNames = TextUtil.appendToArray(fixedColumnNames, "Type");
	int index = 0, size = keys.size();
	attributeNames = new String[size];
	columnClasses = new Class[size];
	for (String key:keys) {
		attributeNames[index] = key;
		columnClasses[index] = String.class;
		index++;
		}
	
	// make row attributes per sample
	int regionIndex = 0;
	for (RegionList<Integer> l : sampleRegions) {
		// Every sample gets a list, empty when its regions are null, so rowAttributes stays
		// indexed like sampleRegions.
		RegionCollection collection = SegmentStats.newList();
		
		if (l != null) {
			for (int j=0;j<l.size();j++)  
				collection.add(createAttributeCell(regionIndex, l.get(j).getLocation(), j));
			}
		rowAttributes.add(collection.build());
		regionIndex++;
		}
	}	// buildRows

/**
 * A single note with a non-null effect in any sample is enough to add the Type column for all
 * rows.
 */
private boolean needsTypeColumn() {
	for (RegionList<MutationProcessing.AnnotatedEffect> l : rowSources) 
		for (Region r : l) 
			if (((MutationProcessing.AnnotatedEffect) r.getValue()).effect !=null) return true;
	return false;
	}	// needsTypeColumn

Region<Map<String, String>> createAttributeCell(int sampleId, GenomicRange loc, int rowId) {
	// Note j of a sample's mutation notes is taken as the note of its region j, so both lists must
	// have the same order. A region past the notes (a sample without analysis has none) gives an
	// empty map.
	Map<String,String> map = rowId < rowSources.get(sampleId).size() ? TextUtil.parseAttributes(rowSources.get(sampleId).get(rowId).getValue().annotations) : new HashMap<>();
	return RegionFactory.createRegion(loc, map);
	}

/**
 * Null note lists contribute no keys.
 */
private static void collectAttributeNames(RegionList<MutationProcessing.AnnotatedEffect> info, Set<String> keys) {
	if (info == null) return;
	for (Region s : info) 
		for (String key:TextUtil.parseAttributes(((MutationProcessing.AnnotatedEffect) s.getValue()).annotations).keySet()) keys.add(key);
	}
 
// TableModel implementation
@Override public int getRowCount() { return rowCount; }

@Override public int getColumnCount() {
	// Until release runs, dynamicColumnIndexes is empty and only the fixed columns show.
	return fixedColumnNames.length + dynamicColumnIndexes.length;
	}

@Override public String getColumnName(int column) {
	if (column < fixedColumnNames.length) return fixedColumnNames[column];
	// With 3 fixed names, 2 attributes and visible indexes {1,4}, column 3 maps to index 1, which
	// is attributeNames[1], and column 4 maps to index 4, which is gene column 4 - 2 = 2.
	int index = dynamicColumnIndexes[column - fixedColumnNames.length];
	if (index<attributeNames.length) return attributeNames[index];
	return geneModel.getColumnName(index-attributeNames.length);
	}

@Override public Class getColumnClass(int column) {
	if (column < fixedColumnNames.length) return String.class;
	int index = dynamicColumnIndexes[column - fixedColumnNames.length];
	if (index<attributeNames.length) return columnClasses[index];
	return geneModel.getColumnClass(index-attributeNames.length);
	}
@Override public boolean isCellEditable(int row, int column) { return false; }

@Override public Object getValueAt(int rowIndex, int columnIndex) {
	Region region = sampleRegions.get(rowSampleIndex[rowIndex]).get(rowRegionIndex[rowIndex]);
	if (columnIndex < fixedColumnNames.length) {
		switch (columnIndex) {
			case 0: return sampleArray[rowSampleIndex[rowIndex]].getLabel();
			case 1: return region.getLocation();
			case 2: return MutationProcessing.getTypeName(((Integer) region.getValue()).intValue());
			// Reachable only when the Type column was appended; it returns null for a region past
			// its sample's notes.
			case 3:
				int sampleIndex = rowSampleIndex[rowIndex];
				if (rowRegionIndex[rowIndex] >= rowSources.get(sampleIndex).size()) return null;
				return rowSources.get(sampleIndex).get(rowRegionIndex[rowIndex]).getValue().effect;
			default: return null;
			}
		}
	int index = dynamicColumnIndexes[columnIndex - fixedColumnNames.length];
	// Attribute values are looked up by the column's displayed name, not by index.
	if (index<attributeNames.length) return getAttributeValue(rowIndex, columnIndex);
	else return geneModel.getValueAt(rowIndex, index-attributeNames.length);
	}	// getValueAt

private String getAttributeValue(int rowIndex, int columnIndex) {
	Map<String,String> map = rowAttributes.get(rowSampleIndex[rowIndex]).get(rowRegionIndex[rowIndex]).getValue();
	// A region whose notes lack this key yields null.
	return map.get(getColumnName(columnIndex));
	}

@Override public void setValueAt(Object value, int rowIndex, int columnIndex) { }

// customization - GeneMappingTableModel.RowSource, ColumnSpec.StateModel
@Override public void bind(ColumnSpec t) {
	columnModel = t;
	// Attribute names are registered as one group, and the gene model then adds its own columns to
	// the same ColumnSpec.
	t.addGroup(Arrays.asList(attributeNames), null, (byte) 1);
	geneModel.registerTracks(t);
	}

@Override public ColumnSpec getState() { return columnModel; }

@Override public void refresh() {
	// Delegates to the gene model, which needs the ColumnSpec stored by bind.
	geneModel.load(columnModel);
	}

@Override public void release() {
	// Takes the visible column list from the bound ColumnSpec, and the structure event makes a
	// JTable rebuild its columns.
	dynamicColumnIndexes = columnModel.getVisibleColumns();
	fireTableStructureChanged();
	}

@Override public int count() { return getRowCount(); }

/**
 * The gene model reads each row's location through this method, in the same row order as the
 * table.
 */
@Override public GenomicRange getRow(int rowIndex) {
	return sampleRegions.get(rowSampleIndex[rowIndex]).get(rowRegionIndex[rowIndex]).getLocation();
	}

}
