/*
 * Row holding one byte state per group column, for display in a grouped table. createGroupInfo
 * supplies a layout for such groups, each comparator orders rows by one group's state, and
 * toString renders the states as a compact list. Subclasses provide the GroupInfo.
 */
package bd.norvitia.ui.results;

import ui.table.groupable.GroupableColumn;

import java.util.Comparator;

public abstract class TriStateRow implements GroupableColumn {
  private byte[] states;

  /**
   * Every group column gets width 16 and an empty title.
   */
  public static GroupInfo createGroupInfo(int size) {
    GroupInfo info = new GroupInfo();
    info.widths = new float[size];
    info.titles = new String[size];
    for (int i = 0; i < info.widths.length; i++) {
      info.widths[i] = 16;
      info.titles[i] = "";
    }
    return info;
  }

  public TriStateRow() {
  }

  /**
   * The array is held by reference, so later changes to it show in this row.
   */
  public TriStateRow(byte[] states) {
    this.states = states;
  }

  public int getGroupCount() {
    return states.length;
  }

  public Byte getGroupValue(int index) {
    return new Byte(states[index]);
  }

  public Comparator<GroupableColumn> getGroupComparator(final int groupIndex) {
    return new Comparator<GroupableColumn>() {
      // The Byte values unbox to ints before subtracting, so the difference can't overflow; both
      // arguments must be TriStateRows or the cast fails.
      public int compare(GroupableColumn thisColumn, GroupableColumn otherColumn) {
        return ((TriStateRow) thisColumn).getGroupValue(groupIndex)
            - ((TriStateRow) otherColumn).getGroupValue(groupIndex);
      }
    };
  }

  public abstract GroupInfo getGroupInfo();

  /**
   * Each state maps to one character: 0 to '-', 1 to 'U' and any other value to 'D', so states {0,
   * 1, 2} print as [-,U,D].
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer("[");
    for (int index = 0; index < states.length; index++) {
      byte value = getGroupValue(index);
      String charString;
      if (value == 0) {
        charString = "-";
      } else if (value == 1) {
        charString = "U";
      } else {
        charString = "D";
      }
      buffer.append(charString);
      if (index != states.length - 1) {
        buffer.append(",");
      }
    }
    buffer.append("]");
    return buffer.toString();
  }
}
