/*
 * Holds probe rows as five parallel column lists and shows them read-only in a Swing table with
 * fixed column headers. addRow appends one value to every list, so a row index selects the
 * matching entry in each list. getValueAt picks the list by column and converts the chromosome
 * number to its name only when it is read.
 */
package bd.nexus.ui.probeview;

import genome.valregs.GenomicRange;
import app.util.DoubleList;
import app.util.FloatList;
import app.util.IntArrayList2;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table model for probe values.
 */
public class ProbeTableModel extends AbstractTableModel {
    /**
     * All five lists stay the same length because addRow is the only method that appends to them.
     * getRowCount therefore reads just the size of this list.
     */
    private List<String> samples = new ArrayList<String>();
    private IntArrayList2 chromosomes = new IntArrayList2();
    private DoubleList starts = new DoubleList();
    private DoubleList ends = new DoubleList();
    private FloatList values = new FloatList();

    ProbeTableModel() {
    }

    public void addRow(String sample, int chromosome, double start, double end,
            float value) {
        samples.add(sample);
        chromosomes.append(chromosome);
        starts.appendValue(start);
        ends.appendValue(end);
        values.append(value);
    }

    public int getRowCount() {
        return samples.size();
    }

    public int getColumnCount() {
        return 5;
    }

    @Override
    public String getColumnName(int column) {
        switch(column) {
        case 0:
            return "Sample";
        case 1:
            return "Chromosome";
        case 2:
            return "Start";
        case 3:
            return "End";
        case 4:
            return "Value";
        default:
            return null;
        }
    }

    public Object getValueAt(int row, int column) {
        switch(column) {
        case 0:
            return samples.get(row);
        case 1:
            // Chromosomes are stored as int indexes and turned into display names by GenomicRange
            // on every read. Nothing is cached.
            return GenomicRange.nameOfChromosome(chromosomes.get(row).intValue());
        case 2:
            return starts.get(row);
        case 3:
            return ends.get(row);
        case 4:
            return values.get(row);
        // Any column index past 4 yields null here, the same as getColumnName does.
        default:
            return null;
        }
    }
}
