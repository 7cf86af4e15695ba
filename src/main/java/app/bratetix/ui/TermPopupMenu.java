/*
 * Builds a popup of link targets from a Properties map, sorted by key with the default entry left
 * out, and optionally headed by extra actions. Picking an item records its key in a static field
 * shared by every instance, then opens that key's value with this instance's suffix appended
 * through the browser launcher. applySelection can reopen the last choice later, and the static
 * getter and setter let other code read or preset it.
 */
package app.bratetix.ui;

import app.ui.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Popup menu listing the configured link targets; choosing one opens
 * its URL with the given suffix appended.
 */
public class TermPopupMenu implements ActionListener {

    public static final String DEFAULT_KEY = "default";

    private String suffix;
    private JPopupMenu popupMenu;
    private Properties properties;
    /**
     * Static, so a choice made in one menu carries over to every other menu and survives new
     * instances.
     */
    private static String selectedKey;

    public TermPopupMenu(Properties resources, String suffix) {

        this.suffix = suffix;
        this.properties = resources;

        //preselect the first key if nothing has been selected yet
        if (selectedKey == null) {
            // Uses the Properties iteration order, not the sorted menu order, and may pick the
            // default key.
            Iterator iter = properties.keySet().iterator();
            if (iter.hasNext()) {
                selectedKey = iter.next().toString();
            }
        }
    }

    public void show(JComponent comp, int x, int y) {

        String[] menuItems = getMenuKeys();

        popupMenu = new JPopupMenu();

        for (String key : menuItems) {

            JMenuItem item = new JMenuItem(key);
            item.addActionListener(this);
            popupMenu.add(item);
        }

        popupMenu.show(comp, x, y);
    }

    public void showWithAction(JComponent comp, int x, int y, Action action) {
        showWithActions(comp, x, y, new Action[]{action});
    }

    public void showWithActions(JComponent comp, int x, int y, Action[] actions) {

        String[] menuItems = getMenuKeys();

        popupMenu = new JPopupMenu();

        // A null array leaves out both the actions and the separator.
        if (actions != null) {

            for (Action a : actions) {
                popupMenu.add(a);
            }

            //add a separator between the actions and the term menu items
            popupMenu.addSeparator();
        }

        for (String key : menuItems) {

            JMenuItem item = new JMenuItem(key);
            item.addActionListener(this);
            popupMenu.add(item);
        }

        popupMenu.show(comp, x, y);
    }

    private String[] getMenuKeys() {

        //alphabetically sort keys
        Set sortedKeys = new TreeSet();
        sortedKeys.addAll(properties.keySet());
        // The default key is never shown as a menu item, though it can still be selected and
        // opened through select or setSelectedKey.
        sortedKeys.remove(DEFAULT_KEY);

        return (String[])sortedKeys.toArray(new String[0]);
    }

    public void applySelection() {

        if (selectedKey != null) {

            //only open existing entries
            String value = properties.getProperty(selectedKey);
            if (value != null) {
                BrowserLauncher.openUrl(value + suffix);
            }
        }
    }

    public void select(String title) {
        selectedKey = title;
        applySelection();
    }

    //ActionListener
    @Override
    public void actionPerformed(ActionEvent e) {
        // Menu items carry their key as their text, so the label is read back as the key.
        JMenuItem item = (JMenuItem)e.getSource();
        select(item.getText());
    }

    public static String getSelectedKey() {
        return selectedKey;
    }

    public static void setSelectedKey(String key) {
        selectedKey = key;
    }
}
