/*
 * Describes a cell value that can be grouped at several levels, each with its own value and
 * comparator; GroupInfo holds per-level header data in parallel arrays.
 */
package ui.table.groupable;

import java.awt.Color;
import java.util.Comparator;

public interface GroupableColumn {

    int getGroupCount();
    Object getGroupValue(int level);
    Comparator<GroupableColumn> getGroupComparator(int level);

    GroupableColumn.GroupInfo getGroupInfo();

    public class GroupInfo {
        public String[] titles;
        public String[] subtitles;
        public float[] widths;
        public boolean[] enabled;
        public Color[] colors;

        // Selected state info
        public boolean[] selected;
    }

}
