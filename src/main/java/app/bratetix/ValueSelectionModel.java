/*
 * Keeps one toggle model for each distinct value collected from the items, and regroups the items
 * by whichever values are selected. Every selection change, from selectValue or from a model's
 * action, runs updateSelection. That method rebuilds the group map and the label-sorted group
 * list, then notifies change listeners. refresh rebuilds the models from the items but keeps
 * earlier selections, and it makes each menu built by createMenu repopulate so its check boxes use
 * the new models.
 */
package app.bratetix;

import app.bratetix.ui.ValueColorPanel;
import app.ui.PagedMenu;
import app.util.ChangeListenerRegistry;
import app.util.MapUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ValueSelectionModel<T extends Attributes> implements ChangeListenerRegistry {


    /**
     * The constructor copies the collection and refresh reads only this copy, so later changes to
     * the caller's collection are never seen.
     */
    private List<T> items;
    private Set<String> values;
    private List<String> selectedValues;
    /**
     * One model for each value, sorted by value, with the value as its action command.
     */
    private List<ButtonModel> models;
    private Map<AttributeView, Set<T>> groups;
    private List<AttributeView> groupList;

    /**
     * Change listeners hear about regrouping and color edits. Menu listeners hear only about model
     * rebuilds.
     */
    private Set<ChangeListener> changeListeners = new HashSet<ChangeListener>();
    private Set<ChangeListener> menuListeners = new HashSet<ChangeListener>();
    private String title;


    public ValueSelectionModel(String value, Collection<T> items) {
        this.title = value;
        this.items = new ArrayList<T>(items);
        this.refresh();
    }

    /**
     * This only ever selects. An unknown value changes nothing and fires no event. Calling
     * setSelected on a toggle model does not fire its action listeners, so updateSelection is
     * called here directly.
     */
    public void selectValue(String value) {
        for (ButtonModel m : models) {
            if (m.getActionCommand().equals(value)) {
                m.setSelected(true);
                updateSelection();
                return;
            }
        }
    }


    public void refresh() {
        // The old selection is captured before the models are replaced. Values that still exist
        // stay selected and vanished values drop out. On the first call, from the constructor,
        // selectedValues is null, so nothing starts selected.
        Set<String> selected = selectedValues == null ? new HashSet<String>(0) : new HashSet<String>(selectedValues);
        values = ValueGroups.collectKeys(items);
        selectedValues = new ArrayList<String>();
        models = new ArrayList<ButtonModel>();
        List<String> valueList = new ArrayList<String>(values);
        Collections.sort(valueList);
        for (String value : valueList) {
            JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel();
            model.setSelected(selected.contains(value));
            model.setActionCommand(value);
            model.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateSelection();
                }
            });
            models.add(model);
        }
        // Menus are rebuilt first, so the updateSelection call below reads the new models.
        notifyMenuListeners();
        updateSelection();
    }

    private List<String> collectSelected() {
        List<String> list = new ArrayList<String>();
        for (ButtonModel m : models) {
            if(m.isSelected()) list.add(m.getActionCommand());
        }
        return list;
    }

    private void updateSelection() {
        selectedValues = collectSelected();
        // listeners are notified once, after the groups have been recalculated
        groups = groupBy(ValueGroups.groupByValues(items, selectedValues));
        // The list object is reused instead of replaced, so a list already returned by getGroups
        // shows the new groups.
        if (groupList == null) {
            groupList = new ArrayList<AttributeView>(groups.keySet());
        } else {
            groupList.clear();
            groupList.addAll(groups.keySet());
        }
        // Labels are compared ignoring case, so "beta" sorts after "Alpha" and before "Gamma".
        Collections.sort(groupList, new Comparator<Attributes>() {
            @Override
            public int compare(Attributes o1, Attributes o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        notifyChangeListeners();
    }

    public List<String> getSelectedValues() {
        return selectedValues;
    }

    /**
     * Each key map is wrapped in an AttributeView that also carries the group's item count. The
     * LinkedHashMap keeps the input map's iteration order.
     */
    private LinkedHashMap<AttributeView, Set<T>> groupBy(Map<LinkedHashMap<String, String>, Set<T>> map) {
        LinkedHashMap<AttributeView, Set<T>> newMap = new LinkedHashMap<AttributeView, Set<T>>();
        for (Map.Entry<LinkedHashMap<String, String>, Set<T>> e : map.entrySet()) {
            newMap.put(new AttributeView(e.getKey(), e.getValue().size()), e.getValue());
        }
        return newMap;
    }

    private void notifyMenuListeners() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : menuListeners) {
            l.stateChanged(event);
        }
    }

    private void notifyChangeListeners() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : changeListeners) {
            l.stateChanged(event);
        }
    }

    @Override
    public void addListener(ChangeListener listener) {
        this.changeListeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        this.changeListeners.remove(listener);
    }

    /**
     * The menu listener is never removed, so every menu created here is rebuilt on each refresh
     * for as long as this model lives.
     */
    public PagedMenu createMenu(final Map<String,Map<String,Color>> colors, final JComponent component){
        final PagedMenu menu = new PagedMenu(title);
        populateMenu(menu,colors,component);
        menuListeners.add(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                populateMenu(menu,colors,component);
            }
        });
        return menu;
    }

    /**
     * Each check box shares its model with this class, so ticking one fires the model's action
     * listener and regroups the items.
     */
    private void populateMenu(PagedMenu menu, Map<String, Map<String, Color>> colors,JComponent component) {
        menu.clearItems();
        for (ButtonModel model : models) {
            JCheckBoxMenuItem i = new JCheckBoxMenuItem(model.getActionCommand());
            i.setModel(model);
            menu.addItem(i);
        }
        menu.addSeparator();
        addEditColorsItem(menu, colors, component);
    }

    private void addEditColorsItem(PagedMenu menu, final Map<String, Map<String, Color>> colors,
                                   final JComponent parent) {
        menu.addItem(new JMenuItem(new AbstractAction("Edit Colors") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The editor receives only the colors for the current values. After showDialog
                // returns, change listeners are notified without any regrouping.
                Map<String,Map<String,Color>> m =MapUtils.subMap(colors,values);
                // The top-level frame is passed on when there is one.
                if(parent.getTopLevelAncestor() instanceof JFrame){
                    ValueColorPanel.showDialog(m,parent,(JFrame)parent.getTopLevelAncestor());
                }else{
                    ValueColorPanel.showDialog(m, parent);
                }

                notifyChangeListeners();
            }
        }));
    }

    /**
     * The same list instance is returned every time, and its contents are replaced on each
     * selection change.
     */
    public List<AttributeView> getGroups() {
        return groupList;
    }

    public Map<AttributeView, Set<T>> getGroupMap() {
        return groups;
    }

}
