/*
 * Narrows table rows to those whose value in one column, read as text, is in a list of allowed
 * values. reset must run before each filter pass: it empties the match list and marks every input
 * row as unmapped. filter then stores the matching input row indexes in order, so view row n maps
 * back to the nth match.
 */
package app.bratetix;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.decorator.Filter;

public class ValueRowFilter extends Filter {

    private List<String> allowedValues;
    private int column;
    private ArrayList<Integer> matchedRows;

    public ValueRowFilter(List<String> value, int column) {
        super(column);
        this.allowedValues = value;
        this.column = column;
    }

    @Override
    public int getSize() {
        return matchedRows.size();
    }

    @Override
    protected void init() {
        matchedRows = new ArrayList<Integer>();
    }

    @Override
    protected void reset() {
        matchedRows.clear();
        final int length = getInputSize();
        fromPrevious = new int[length];
        for (int i = 0; i < length; i++) {
            fromPrevious[i] = -1;
        }
    }

    @Override
    protected void filter() {
        // With no allowed values nothing is added, so getSize returns zero and every row is
        // hidden.
        if(allowedValues == null || allowedValues.isEmpty()){
            return;
        }
        final int length = getInputSize();
        int matchIndex = 0;
        for (int i = 0; i < length; i++) {
            if (matches(i)) {
                matchedRows.add(new Integer(i));
                // Matches at input rows 2 and 5 give matchedRows [2, 5], fromPrevious[2] = 0 and
                // fromPrevious[5] = 1, while all other entries stay -1.
                fromPrevious[i] = matchIndex++;
            }
        }
    }

    private boolean matches(int index) {
        if(allowedValues == null || allowedValues.isEmpty()){
            return false;
        }
        if (!adapter.isTestable(getColumnIndex())) {
            return false;
        }
        Object value = getInputValue(index, getColumnIndex());
        if (value == null) {
            return false;
        }
        // The check is exact list membership of the toString form, so case and spacing must match
        // the allowed value.
        return allowedValues.indexOf(value.toString()) >= 0;
    }

    @Override
    protected int mapTowardModel(int row) {
        // A view row past the last match throws IndexOutOfBoundsException.
        return matchedRows.get(row);
    }

}
