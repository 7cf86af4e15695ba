/*
 * Table model listing scored terms, one row per term with at least one occurrence, showing its
 * p-value, a Benjamini-Hochberg q-value bound, its occurrence count and its frequency. Row order
 * follows the map's key iteration order and is fixed at construction in the terms list. The
 * q-bounds are computed once at that point and stored by row index, so later changes to the map do
 * not reach that column.
 */
package app.bratetix.ui;

import app.math.MathUtil;
import app.math.TagScorer.Score;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class TermScoreTableModel extends AbstractTableModel {

    /**
     * Column indices; getValueAt, getColumnName and getColumnClass all switch on these, and
     * getColumnCount hardcodes five.
     */
    private static final int COLUMN_TERM = 0;
    public static final int COLUMN_P_VALUE = 1;
    private static final int COLUMN_Q_BOUND = 2;
    private static final int COLUMN_PRESENT = 3;
    private static final int COLUMN_TOTAL = 4;

    private Map<String, Score> scores;
    private List<String> terms;
    private double[] qBounds;

    private double bound;

    public TermScoreTableModel(Map<String, Score> scores,
                               int totalTagCount) {

        this.scores = scores;

        //create a reference list of keys for direct row -> key lookup
        Set<String> keys = this.scores.keySet();
        this.terms = new ArrayList<>(keys.size());

        //ignore terms that are not present
        for (String key : keys) {
            // Terms with no occurrences get no row and are left out of the q-value input.
            if (this.scores.get(key).occurrences > 0) {
                this.terms.add(key);
            }
        }

        //compute q-bounds
        qBounds = computeQBounds(totalTagCount);
    }

    /**
     * Returns the bounds of the q-values of the score values
     * of the listed terms.
     */
    private double[] computeQBounds(int totalTagCount) {

        //collate the scores
        double[] pValues = new double[totalTagCount];
        // Pads the array to totalTagCount with p = 1, so the correction counts every tag while
        // unlisted ones can never look significant. totalTagCount must be at least the number of
        // present terms, or the next loop overruns the array. E.g. three present terms and ten
        // tags give slots 0-2 from the scores and slots 3-9 set to 1.
        Arrays.fill(pValues, 1d);
        for (int i = 0, length = terms.size(); i < length; i++) {
            pValues[i] = scores.get(terms.get(i)).score;
        }

        //compute the q-values
        double[] qValues = MathUtil.benjaminiHochberg(pValues);

        //we only care for the first part of the array
        double[] dest = new double[terms.size()];
        // Keeps only the first terms.size() q-values, the slots the present terms were written
        // into, so qBounds[i] belongs to row i.
        System.arraycopy(qValues, 0, dest, 0, dest.length);

        return dest;
    }

    //TableModel
    @Override
    public int getRowCount() {
        return terms.size();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        String key = terms.get(rowIndex);
        Score score = scores.get(key);

        switch(columnIndex) {

            case COLUMN_TERM:
                return key;

            case COLUMN_P_VALUE:
                return score.score;

            case COLUMN_PRESENT:
                return score.occurrences;

            case COLUMN_TOTAL:
                return score.frequency;

            case COLUMN_Q_BOUND:
                return qBounds[rowIndex];

            default:
                // Any index outside 0-4 is a caller error.
                throw new IllegalStateException();
        }
    }

    @Override
    public String getColumnName(int columnIndex) {

        switch (columnIndex) {

            case COLUMN_TERM:
                return "Term";

            case COLUMN_P_VALUE:
                return "P-Value";

            case COLUMN_Q_BOUND:
                return "Q-Bound";

            case COLUMN_PRESENT:
                return "Present";

            case COLUMN_TOTAL:
                return "Total";

            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        switch (columnIndex) {

            case COLUMN_TERM:
                return String.class;

            case COLUMN_P_VALUE:
            case COLUMN_Q_BOUND:
                return Double.class;

            case COLUMN_PRESENT:
            case COLUMN_TOTAL:
                return Integer.class;

            default:
                throw new IllegalStateException();
        }
    }
}
