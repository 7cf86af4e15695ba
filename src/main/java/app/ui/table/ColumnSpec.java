/*
 * Keeps, for each named group of table columns, a byte of visibility flags per label and mirrors
 * changes into a Properties store under the key prefix + group name + label. addGroup seeds each
 * label's flags from the store. activate, resetFlag and fireChanged change or save them.
 * getVisibleColumns turns the flags into table column indices, where a group's kind decides how
 * many columns each label spans. Listeners registered with addListener hear only of changes
 * announced through fireChanged, which first saves every flag.
 */
package app.ui.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

/**
 * Maintains a representation of the visible columns, the user's selection of
 * the visible columns. Takes care of storing the visibility status of columns in
 * a Properties store.
 * <p>
 * Each group is comprised of several columns.
 */
public class ColumnSpec
{
    /**
     * One group of labels; kind selects how getVisibleColumns maps each item to columns (1, 5 or
     * 7), and name is the first part of each stored key.
     */
    static class Group
    {
        final String name;
        final byte kind;
        final List<Item> items;
        private Group(String name, byte kind, List<Item> items)
        {
            this.name = name;
            this.kind = kind;
            this.items = items;
        }
    }
    
    /**
     * One label with its flags; zero means hidden, and in groups of kind 5 or 7 each set bit shows
     * one of the label's columns.
     */
    static class Item
    {
        final String label;
        byte flags;
        private Item(String label, byte flags)
        {
            this.label = label;
            this.flags = flags;
        }
    }

    /* 0 is the absent state */
    public static final byte FLAG_BIT4 = 4;
    public static final byte FLAG_BIT2 = 2;
    public static final byte FLAG_BIT1 = 1;

    private static final String COUNT_PREFIX = "Count of ";
    private static final String ELLIPSIS_PREFIX = "<..>";


    /**
     * Groups in the order they were added; getVisibleColumns numbers columns in this order.
     */
    private ArrayList<Group> groups;

    private String prefix;
    
    /**
     * May be null, as with the no-argument constructor; then nothing is read or written and every
     * label starts hidden.
     */
    private Properties store;

    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
    
    public ColumnSpec()
    {
        groups = new ArrayList<Group>(1);
    }

    public ColumnSpec(String _prefix, Properties _store)
    {
        groups = new ArrayList<Group>(10);
        prefix = _prefix;
        store = _store;
    }

    /**
     * Makes the first column with the given label visible if it was absent.
     * @return true if the column was absent and is now visible
     */
    public boolean activate(String label)
    {
        // Searches groups and items in insertion order and stops at the first label match, so a
        // label repeated in a later group is never reached; only that one flag is saved and no
        // listener is told.
        for(Group g : groups)
        {
            for(Item i : g.items)
            {
                if(i.label.equals(label))
                {
                    if(i.flags == 0)
                    {
                        i.flags = FLAG_BIT1;
                        saveFlag(g.name, i.label, i.flags);
                        return true;
                    }
                    else
                    {
                        return false; // already visible
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Writes the flags of all columns to the store.
     */
    public void persistAll()
    {
        for(Group g : groups)
        {
            for(Item i : g.items)
                saveFlag(g.name, i.label, i.flags);
        }
    }

    public void addListener(ChangeListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Stores the flags of all columns, then tells the listeners that the selection changed.
     */
    public void fireChanged()
    {
        persistAll();
        ChangeEvent event = new ChangeEvent(this);
        // Iterates over a copy so a listener may add or remove listeners while being notified
        // without breaking the loop.
        for(ChangeListener l : new ArrayList<ChangeListener>(listeners))
            l.stateChanged(event);
    }

    public void addGroup(List<String> titles, String name, byte kind)
    {
        for(Group g : groups)
        {
            // A group whose name equals an existing one, null included, is ignored entirely, so
            // the first titles and kind given for a name are kept.
            if((g.name == null && name == null) || (g.name != null && g.name.equals(name)))
                return;
        }
        ArrayList<Item> columns = new ArrayList<Item>(titles.size());
        for(String t : titles)
        {
            byte v = 0;
            // Flags come from the store, so labels saved as visible reappear visible when the
            // group is added again.
            v = readFlag(name, t);
            columns.add(new Item(t, v));
        }
        Group g = new Group(name, kind, columns);
        groups.add(g);
    }
    
    List<Group> getGroups()
    {
        return groups;
    }

    private String readStored(String key)
    {
        if(store != null)
            return (String)store.get(prefix + key);
        return null;
    }

    private byte readFlag(String gname, String cname)
    {
        byte v = 0;
        // The key is the group name followed directly by the label with no separator, and a null
        // or empty group name leaves the label alone; group "Stats" and label "Mean" give
        // "StatsMean", to which readStored adds the prefix.
        if(gname != null && gname.length() > 0)
            cname = gname + cname;
        String s = readStored(cname);
        if(s != null)
        {
            try
            {
                // A stored number is taken as the flag byte itself; other text, including an
                // out-of-range number such as "300", counts as FLAG_BIT1 only when it reads as
                // true ignoring case, and otherwise as hidden.
                v = Byte.parseByte(s);
            }
            catch(NumberFormatException nfe)
            {
                boolean b = Boolean.parseBoolean(s);
                if(b)
                    v = FLAG_BIT1;
            }
        }
        return v;
    }

    /**
     * Reads the stored value rather than the in-memory item, so it reflects the store even for
     * groups never added.
     */
    public boolean isFlagSet(String gname, String cname)
    {
        return readFlag(gname, cname) != 0;
    }

    public void resetFlag(String gname, String cname)
    {
        // The store entry is removed first even when no matching group or item is loaded;
        // afterwards only the first matching item in memory is cleared.
        saveFlag(gname, cname, (byte)0);
        for(Group g : groups)
        {
            if(gname.equals(g.name))
            {
                for(Item c : g.items)
                {
                    if(cname.equals(c.label))
                    {
                        c.flags = 0;
                        return;
                    }
                }
            }
        }
    }
    
    private void storeValue(String key, String value)
    {
        if(store != null)
            store.put(prefix + key, value);
    }
    
    private void saveFlag(String gname, String cname, byte v)
    {
        if(gname != null && gname.length() > 0)
            cname = gname + cname;
        // Zero is never written; the key is removed instead, so an absent key and a hidden label
        // read back the same.
        if(v != 0)
            storeValue(cname, Byte.toString(v));
        else
            removeValue(cname);
    }
    
    private void removeValue(String key)
    {
        if(store != null)
            store.remove(prefix + key);
    }

    private static boolean hasBit(byte v, int bit)
    {
        return (v & bit) != 0;
    }

    private static int countBits(byte v)
    {
        int c = 0;
        if(hasBit(v, FLAG_BIT4))
            c++;
        if(hasBit(v, FLAG_BIT1))
            c++;
        if(hasBit(v, FLAG_BIT2))
            c++;
        return c;
    }

    public int getStateCount()
    {
        return 0;
    }

    /**
     * For example (true, false, true) gives 4 | 1 = 5.
     */
    static byte packFlags(boolean b4, boolean b2, boolean b1)
    {
        int v = 0;
        if(b4)
            v |= FLAG_BIT4;
        if(b2)
            v |= FLAG_BIT2;
        if(b1)
            v |= FLAG_BIT1;
        return (byte)v;
    }

    /**
     * Returns the indices of the visible columns; group kind 1 has one column per item,
     * kind 5 two and kind 7 three.
     */
    public int[] getVisibleColumns()
    {
        ArrayList<Integer> visibleColumns = new ArrayList<Integer>(200);
        int ix = 0;
        for(Group g : groups)
        {
            // ix counts columns across all groups in order, so each group's indices start after
            // the columns of the groups before it; a group of any other kind adds no columns and
            // does not advance ix.
            if(g.kind == 1)
            {
                for(Item c : g.items)
                {
                    if(c.flags != 0)
                        visibleColumns.add(ix);
                    ix++;
                }
            }
            else if(g.kind == 5)
            {
                // Kind 5 gives each item two columns, the first shown by FLAG_BIT4 and the second
                // by FLAG_BIT1, with FLAG_BIT2 ignored; two hidden kind 1 items followed by a kind
                // 5 item with flags 5 yield columns 2 and 3.
                for(Item c : g.items)
                {
                    if((c.flags & FLAG_BIT4) != 0)
                        visibleColumns.add(ix);
                    ix++;
                    if((c.flags & FLAG_BIT1) != 0)
                        visibleColumns.add(ix);
                    ix++;
                }
            }
            else if(g.kind == 7)
            {
                // Kind 7 gives each item three columns, shown by FLAG_BIT4, FLAG_BIT2 and
                // FLAG_BIT1 in that order.
                for(Item c : g.items)
                {
                    if((c.flags & FLAG_BIT4) != 0)
                        visibleColumns.add(ix);
                    ix++;
                    if((c.flags & FLAG_BIT2) != 0)
                        visibleColumns.add(ix);
                    ix++;
                    if((c.flags & FLAG_BIT1) != 0)
                        visibleColumns.add(ix);
                    ix++;
                }
            }
        }
        int[] va = new int[visibleColumns.size()];
        for(ix = 0; ix < va.length; ix++)
            va[ix] = visibleColumns.get(ix).intValue();
        return va;
    }

    /**
     * Each label spans 3 columns:
     * 0: "Count of " label
     * 1: "<..>" label
     * 2: Item label
     */
    protected String describeColumn(int row, List<String> cparts)
    {
        // Row r names label r / 3 and r % 3 picks the variant; row 4 gives "<..>" followed by the
        // second label.
        String cpart = cparts.get(row / 3);
        switch(row % 3)
        {
        case 0:
            return COUNT_PREFIX + cpart;
        case 1:
            return ELLIPSIS_PREFIX + cpart;
        default:
            return cpart;
        }
    }

    /**
     * Table model paired with a ColumnSpec through bind, which getState returns.
     */
    public interface StateModel extends TableModel
    {
        public void bind(ColumnSpec s);
        public ColumnSpec getState();

        void refresh();

        void release();
    }
}
