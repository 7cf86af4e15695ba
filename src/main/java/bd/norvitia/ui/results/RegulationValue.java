/*
 * Holds one comparison cell: a log ratio, a p-value and a regulation direction (DOWN -1, NONE 0,
 * UP 1). The groupable table sees it as three groups: direction, log ratio and p-value. Each group
 * has its own value and comparator, selected by the same index 0 to 2. Every instance returns one
 * shared static GroupInfo, so changing its p-value title through setPValueHeader relabels every
 * column that uses it.
 */
package bd.norvitia.ui.results;

import bd.norvitia.data.ComparisonResult;
import ui.table.groupable.GroupableColumn;

import java.util.Comparator;
import java.util.Formatter;
import java.util.Locale;

public class RegulationValue implements GroupableColumn {

    public static final byte NONE=0;
    public static final byte UP=1;
    public static final byte DOWN=-1;
    public static final String LOG_RATIO_TITLE="Log Ratio";
    public static final String P_VALUE_TITLE="P-Value";

    private static GroupInfo columnInfo;

    float logRatio;
    float pValue;
    private byte direction;

    /**
     * The floats are widened and compared with Double.compare, which puts NaN after every number.
     */
    private static Comparator<GroupableColumn> LOG_RATIO_ORDER=new Comparator<GroupableColumn>() {
        public int compare(GroupableColumn o1, GroupableColumn o2) {
            return Double.compare(((RegulationValue)o1).logRatio,((RegulationValue)o2).logRatio);
        }
    };

    private static Comparator<GroupableColumn> P_VALUE_ORDER=new Comparator<GroupableColumn>() {
        public int compare(GroupableColumn o1, GroupableColumn o2) {
            return Double.compare(((RegulationValue)o1).pValue,((RegulationValue)o2).pValue);
        }
    };


    private static Comparator<GroupableColumn> DIRECTION_ORDER=new Comparator<GroupableColumn>() {
        public int compare(GroupableColumn o1, GroupableColumn o2) {
            RegulationValue regulationValue1=(RegulationValue) o1;
            RegulationValue regulationValue2=(RegulationValue) o2;
            // Subtracting two bytes in the range -1..1 gives -2..2 with no risk of overflow, which
            // orders DOWN before NONE before UP.
            int cDif=regulationValue1.direction-regulationValue2.direction;
            return cDif;
        }
    };
    static {
        // This one info object is shared by every instance through getGroupInfo.
        columnInfo=createInfo("None");
    }

    public RegulationValue(float logRatio,float pValue) {
        this.logRatio=logRatio;
        this.pValue=pValue;
    }

    /**
     * Leaves both numbers at 0 and the direction at NONE.
     */
    public RegulationValue() {
    }

    public void setDirection(byte i) {
        direction=i;
    }

    @Override
    public Comparator<GroupableColumn> getGroupComparator(int i) {
        switch (i) {
            case 0: return DIRECTION_ORDER;
            case 1: return LOG_RATIO_ORDER;
            case 2: return P_VALUE_ORDER;
            default: throw new IllegalArgumentException("Index is "+i);
        }
    }

    public String getDirectionName() {
        // NONE gives null here, while toString prints "NO" for it.
        return direction==NONE? null: direction==UP? "UP": "DOWN";
    }

    public String toString() {
        // Locale.US keeps '.' as the decimal mark. For example, UP with a ratio of 1.5 and a
        // p-value of 0.01 gives "UP", " 1.5000" and " 0.0100", separated by tabs, each number
        // padded to 7 characters.
        String format = "%7.4f";
        String dir=direction==NONE? "NO": direction==UP? "UP": "DOWN";
        StringBuffer sb=new StringBuffer(dir);
        sb.append("\t");
        sb.append(new Formatter(Locale.US).format(format,logRatio).toString());
        sb.append("\t");
        sb.append(new Formatter(Locale.US).format(format,pValue).toString());
        return sb.toString();
    }

    @Override
    public int getGroupCount() {
        return 3;
    }

    @Override
    public Object getGroupValue(int i) {
        switch (i) {
            // The direction is boxed as an Integer, and both floats are widened to Double.
            case 0: return new Integer(direction);
            case 1: return new Double(logRatio);
            case 2: return new Double(pValue);
            default: throw new IllegalArgumentException("Index is "+i);
        }
    }

    public String getTooltip() {
        return null;
    }

    @Override
    public GroupInfo getGroupInfo() {
        return columnInfo;
    }

    public static GroupInfo createInfo(String pValueType) {
        GroupInfo info=new GroupInfo();
        info.widths =new float[] {16,.5f,.5f};
        // These arrays line up with the group indexes: 0 is direction, 1 is log ratio, 2 is
        // p-value. The direction group has no title and is disabled.
        info.enabled=new boolean[] {false,true,true};
        info.titles=new String[] { "",LOG_RATIO_TITLE, ComparisonResult.toDisplayName(pValueType)};
        info.selected=new boolean[] { false,true,false};
        return info;
    }

    public static void setPValueHeader(GroupInfo columnInfo,String pValueCode) {

        // Changes the given info in place; titles must have at least three entries, as createInfo
        // builds it.
        columnInfo.titles[2] = ComparisonResult.toDisplayName(pValueCode);
    }

    public int getDirection() {
        return direction;
    }

    public double getLogRatio() {
        return logRatio;
    }

    public double getPValue() {
        return pValue;
    }
}
