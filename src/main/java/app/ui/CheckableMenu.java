package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Collects option and checkable items, each with an initial and a current state. They are shown in
 * a paged popup that stays open until OK, Cancel or the window closing. isModified reports changes
 * only after OK.
 */
public class CheckableMenu {
    private boolean accepted;

    private boolean cancelled;

    private boolean sorted;

    /** All checkable items. */
    private LinkedHashMap<Object, ToggleState> checkableItems =
            new LinkedHashMap<>();

    /** All option items. */
    private LinkedHashMap<Object, ToggleState> optionItems =
            new LinkedHashMap<>();

    /** All actions for the menu. */
    private ArrayList<Action> actions = new ArrayList<>();


    /** PopupMenu instance */
    JPopupMenu popupMenu;

    /**
     * Defines wether the items are sorted or not.
     */
    public void setSorted(boolean aFlag) {
        sorted = aFlag;
    }


    /**
     *  Adds a menu item. The item is added to the end of the menu.
     */
    public void addItem(Object aObject, boolean aState) {
        // Adding an existing key replaces its state but keeps its place in the order.
        checkableItems.put(
            aObject,
            new ToggleState(aState));
    }


    /**
     * Adds an option that is grouped at the top of the menu.
     */
    public void addOption(Object aObject, boolean aState) {
        optionItems.put(
            aObject,
            new ToggleState(aState));
    }


    /**
     * Adds a menu action to the button actions.
     */
    public void addAction(Action anAction) {
        actions.add(anAction);
    }


    /**
     * <code>true</code> if a given object is selected.
     */
    public boolean isSelected(Object aObject) {
        // The object must have been added with addItem; an unknown key gives a null state and this
        // throws.
        ToggleState state = checkableItems.get(aObject);
        return state.current;
    }


    /**
     * <code>true</code> if a given object was selected before.
     */
    public boolean isDefaultSelected(Object aObject) {
        ToggleState state = checkableItems.get(aObject);
        return state.initial;
    }

    /**
     * <code>true</code> if a given object is selected.
     */
    public boolean isOptionSelected(Object aObject) {
        ToggleState state = optionItems.get(aObject);
        return state.current;
    }


    /**
     * <code>true</code> if a given object was selected before.
     */
    public boolean isOptionDefault(Object aObject) {
        ToggleState state = optionItems.get(aObject);
        return state.initial;
    }

    /**
     * Step one, create a checkbox menu item.
     */
    private JCheckBoxMenuItem createMenuItem(HashMap<Object, ToggleState> aDataGroup, Object aItemObject) {
        JCheckBoxMenuItem menuItem =
            new JCheckBoxMenuItem(aItemObject.toString());

        // The listener holds this same state object, so toggling writes straight into the map.
        // Each show starts the checkbox from the initial state.
        final ToggleState state = aDataGroup.get(aItemObject);
        menuItem.setState(state.initial);
        state.current = state.initial;

        menuItem.addActionListener(new AbstractAction() {

                // Records the new state when the item is toggled
                public void actionPerformed(ActionEvent aEvent) {
                    state.current = menuItem.getState();
                }
            });

        return menuItem;
    }

    /**
     * Step two, determine, if a entry was modified
     */
    private boolean hasChanges(LinkedHashMap<Object, ToggleState> aDataGroup) {
        boolean modified = false;

        for (Iterator<Object> iterator = aDataGroup.keySet().iterator();
                iterator.hasNext();
                ) {
            Object key = iterator.next();
            ToggleState state = aDataGroup.get(key);

            modified |= (state.current != state.initial);
        }


        return modified;
    }



    /**
     * Step three, returns the keys of an item group, sorted if requested.
     */
    private Object[] sortedKeys(Set<Object> aKeys) {
        Object[] keys = aKeys.toArray();

        if (sorted) {
            // Sorting uses natural order, so all keys must be mutually Comparable; otherwise this
            // throws ClassCastException.
            Arrays.sort(keys);
        }

        return keys;
    }


    /**
     * Show the menu to the user. If the user confirms the selection
     * with the OK button, the status is preserved, allowing
     * a change afterwards.
     */
    public void show(JComponent aInvoker, String aTitle) {
        final Color menuItemBackground = new Color(230,230,230);

        final PagedMenu menu = new PagedMenu(null);
        menu.setItemHeight(18);
        menu.addSeparator();

        // First step: add all options groyed by the setting
        for (Object key : sortedKeys(optionItems.keySet())) {

            JCheckBoxMenuItem menuItem = createMenuItem(
                    optionItems,
                    key);

            menuItem.setBackground(menuItemBackground);
            menu.add(menuItem);
        }

        // Second step: add all the plugins
        for (Object key : sortedKeys(checkableItems.keySet())) {

            JCheckBoxMenuItem menuItem = createMenuItem(
                    checkableItems,
                    key);

            menuItem.setBackground(menuItemBackground);
            menu.addItem(menuItem);
        }

        // Ok - Button
        menu.addSeparator();
        JMenuItem okButton = new JMenuItem(
                new AbstractAction("OK") {

                    public void actionPerformed(ActionEvent aEvent) {
                        accepted = true;
                        // The flag must be set before hiding so the invisibility listener does not
                        // reopen the popup.
                        close(true);
                    }
                });

        okButton.setBackground(Color.lightGray);
        menu.add(okButton);

        menu.addSeparator();
        JMenuItem cancelButton = new JMenuItem(
                new AbstractAction("Cancel") {

                    public void actionPerformed(ActionEvent aEvent) {
                        cancelled = true;
                        close(false);
                    }
                });

        cancelButton.setBackground(Color.lightGray);
        menu.add(cancelButton);

        // Third step: set the page size and keep the popup open until OK or Cancel
        menu.setPageSize(25);
        popupMenu = menu.getPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                popupMenu.getSelectionModel().setSelectedIndex(5);
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Deferred until the hide has finished. Any hide not caused by OK, Cancel or the
                // window closing, such as a click outside, reopens the popup.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!accepted && !cancelled) {
                            popupMenu.setVisible(true);
                        }
                    }
                });
            }
            public void popupMenuCanceled(PopupMenuEvent e) {
                // do nothing
            }
        });

        Dimension dimension = popupMenu.getPreferredSize();

        // Reset on each show so an earlier answer does not carry over. isModified stays false
        // until OK is chosen.
        accepted = false;
        cancelled = false;

        if (aTitle != null && aTitle.length() > 0) {
            popupMenu.setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEmptyBorder(),
                    aTitle,
                    TitledBorder.CENTER,
                    TitledBorder.BELOW_TOP,
                    new Font("Dialog", Font.PLAIN, 14),
                    new Color(56,56,6)));
        }

        // A heavyweight popup can extend past the window's bounds.
        popupMenu.setLightWeightPopupEnabled(false);
        popupMenu.setBackground(new Color(200,200,250));
        popupMenu.setBorderPainted(true);
        // The invoker must already be inside a Window, or the cast fails.
        attachCloseListener(aInvoker, popupMenu);
        // Places the popup to the left of the invoker, offset by the popup's preferred width.
        popupMenu.show(aInvoker,-dimension.width,0);
    }


    /**
     * <code>true</code> if the user has modified the menu status.
     */
    public boolean isModified() {
        boolean modified = false;

        // After Cancel or the window closing, accepted stays false, so any toggles report no
        // change.
        if (accepted) {
            modified |= hasChanges(checkableItems);
            modified |= hasChanges(optionItems);
        }

        return modified;
    }


    /**
     * Hides the popup menu.
     */
    public void close(boolean aOk) {
        popupMenu.setVisible(false);
    }


    /**
     * Cancels and hides the menu when the invoker's window is closing.
     */
    private void attachCloseListener(JComponent aInvoker, JPopupMenu aMenu) {

        ((Window) aInvoker.getTopLevelAncestor()).addWindowListener(
            new WindowAdapter() {

                public void windowClosing(WindowEvent aEvent) {
                    cancelled = true;
                    aMenu.setVisible(false);
                }
            });
    }

    /**
     * Object that stores the current and the initial state of
     * a menu item.
     */
    private static class ToggleState {

        /** Initial state */
        private boolean initial;

        /** Current state */
        private boolean current;


        private ToggleState(boolean aState) {
            initial = aState;
            current = aState;
        }


        /**
         * <code>true</code> if the object has changed.
         */
        private boolean hasChanged() {
            return initial != current;
        }


        /**
         * <code>true</code> if the object has changed.
         */
        private boolean isChanged() {
            return initial != current;
        }


    }
}
