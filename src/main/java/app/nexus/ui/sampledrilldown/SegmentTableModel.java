/*
 * Builds a read-only Swing table of per-row segment statistics for one genomic range of a sample,
 * all filled in the constructor. The constructor loads segments over an expanded range and reduces
 * them to exactly size rows with SegmentStats.find. It then walks those rows in order, alongside
 * forward-only cursors over segmentation values and over probe-id regions. The accessors share one
 * column scheme: column 0 is the probe id when a probe-id column exists, and otherwise indexes
 * shift up by one so that Start stays at logical index 1.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.ArrayValue;
import genome.valregs.RegionMap;
import genome.valregs.GenomicLocation;
import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.model.SegmentStats;
import genome.model.SegmentList;
import nexus.data.AppContext;
import nexus.data.SampleData;

import java.io.IOException;

import javax.swing.table.AbstractTableModel;

public class SegmentTableModel extends AbstractTableModel {
  private String[] probeIds;
  private Integer[] starts;
  private Integer[] ends;
  private Double[] ratios;
  private Double[] segValues;
  private boolean usesProbes;
  private boolean logRatio;
  
  public SegmentTableModel(SampleData data, GenomicRange range, int size, boolean usesProbes) {
    int chromosome = range.getChromosome();
    this.usesProbes = usesProbes;
    starts = new Integer[size];
    ends = new Integer[size];
    ratios = new Double[size];
    segValues = new Double[size];
    SegmentList probeIdList = null;
    String probeIdColumn = data.sample.getProbeIdColumn();
    if (probeIdColumn != null) {
    	probeIds = new String[size];
    	probeIdList = AppContext.getInstance()
    	    .getProject().getAnnotations().getColumn(probeIdColumn).getPositions().regionsOf(chromosome);
    } else {
    	probeIds = null;
    }
    logRatio = data.isLogRatio();

    SegmentList segs = null;
    try {
      // Segments are fetched over the expanded range, but the statistics below are taken for the
      // original range.
      GenomicRange expandedRange = range.expand();
      segs = data.sample.getSegments(usesProbes ? "probes" : "snps", expandedRange);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    SegmentList stats = SegmentStats.find(segs, (GenomicLocation)range);
    // The arrays were sized from the caller's size, so a different row count fails here rather
    // than leaving null rows.
    if (stats.size() != size) {
      throw new IllegalStateException("must be " + size + ", is " + stats.size());
    }
    int segIndex = -1;
    RegionMap segmentSource = usesProbes ? data.getScores() : data.doubleValues;
    SegmentList segments = null;
    // An empty or absent source leaves seg null, so every segValues entry stays null.
    if ((segmentSource != null) && (segmentSource.countAll() != 0)) {
      segments = segmentSource.regionsOverlapping(range);
    }
    Region seg = null;
    if ((segments != null) && !segments.isEmpty()) {
      segIndex++;
      seg = segments.get(segIndex);
    }
    
    int probeIndex = -1;
    Region probeId = null;
    if (probeIdList != null) {
      probeIndex++;
      probeId = probeIdList.get(probeIndex);
    }
    
    for (int i = 0; i < stats.size(); i++) {
      Region e = stats.get(i);
      starts[i] = (int)e.getStart();
      ends[i] = (int)e.getEnd();
      ratios[i] = ((ArrayValue)e.getValue()).value;
      if (seg != null) {
        // The segment cursor only moves forward, so rows must come in position order; a
        // non-overlapping segment that does not end before the row lies past it and throws.
        if (!seg.getChromosome().overlaps(e.getChromosome())) {
          // advance to the segment covering this position; segments must not pass it
          for (segIndex++, seg = segments.get(segIndex); ; segIndex++, seg = segments.get(segIndex)) {
        	  if (seg.getChromosome().overlaps(e.getChromosome())) break;
            if (seg.getEnd() < e.getChromosome().getStart()) continue;
            throw new IllegalStateException(seg.toString() + " > " + e.getChromosome());
          }

        }
        segValues[i] = (Double)seg.getValue();
      }
      if (probeIdList != null) {
        // Each row needs a probe region whose location equals the row's exactly; the cursor never
        // moves back, so probe regions must follow the same order.
        while (!probeId.getChromosome().equals(e.getChromosome())) {
          probeIndex++;
          probeId = probeIdList.get(probeIndex);
        }
        probeIds[i] = ((String)probeId.getValue());
      }
    }
  }
  
  public int getRowCount() {
    return starts.length;
  }
  
  public int getColumnCount() {
    return probeIds != null ? 5 : 4;
  }
  
  public Object getValueAt(int rowIndex, int columnIndex) {
	if (probeIds != null) {
		if (columnIndex == 0) return probeIds[rowIndex];
	} else {
	    // With no probe ids, visible column 0 becomes case 1, "Start".
	    ++columnIndex;
	}
    switch (columnIndex) { 
      case 1: return starts[rowIndex];
      case 2: return ends[rowIndex];
      case 3: return ratios[rowIndex];
      case 4: return segValues[rowIndex];
    }
    throw new ArrayIndexOutOfBoundsException(columnIndex);
  }
  
  public Class getColumnClass(int columnIndex) {
	if (probeIds != null) {
		if (columnIndex == 0) return String.class;
	} else {
		columnIndex++;
	}
    // For example, with no probe ids visible column 2 becomes 3, a Double; logical 1 and 2 are the
    // integer Start and End.
    return columnIndex < 3 ? Integer.class : Double.class;
  }
  
  public String getColumnName(int columnIndex) {
	if (probeIds != null) {
		if (columnIndex == 0) return "Probe Id";
	} else {
	    ++columnIndex;
	}
    switch (columnIndex) {
      case 1: return "Start";
      case 2: return "End";
      // Probe data labels its ratio by the sample's log flag; otherwise the column is labelled
      // BAF.
      case 3: return (usesProbes) ? (logRatio) ? "Log Ratio" : "Ratio" : "BAF";
      case 4: return (logRatio) ? "Seg Value" : "Seg Value Linear";
    }
    throw new ArrayIndexOutOfBoundsException(columnIndex);
  }
}
