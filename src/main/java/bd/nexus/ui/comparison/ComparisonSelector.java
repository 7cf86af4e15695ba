/*
 * Keeps a map of named ComparisonPairs and the currently selected key, and tells ChangeListeners
 * whenever the selection or the stored result regions change. The selection starts at the first
 * key the map's iterator yields. Radio menu items change the selection through setSelectedKey,
 * which notifies listeners. Tracks from createView hold every layer and reselect the current key
 * before each call they forward, so they follow the selection without registering as listeners.
 */
package bd.nexus.ui.comparison;

import genome.valregs.Region;
import app.nexus.ui.GeneProfile;
import bd.nexus.ui.vis.Track;
import bd.nexus.ui.vis.TrackGroup;
import app.ui.continuous.event.ContinuousEventListener;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.ChangeListenerRegistry;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Allows for selection of a type of comparison to use.
 */
public class ComparisonSelector implements ChangeListenerRegistry {
    private Map<String, ComparisonPair> comparisons;
    private String selectedKey;
    /**
     * A LinkedHashSet notifies listeners in the order they were added and ignores a listener added
     * twice.
     */
    private LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();
    /**
     * Stays null until the first createMenuItems call, and after that call acts as the shared set
     * of models behind every menu.
     */
    private ArrayList<ButtonModel> buttonModels;
    private List<Region> results;
    
    public ComparisonSelector(Map<String, ComparisonPair> initData) {
        this.comparisons = initData;
        Iterator<String> selectedKeyIt = initData.keySet().iterator();
        // An empty map makes next() throw NoSuchElementException, so at least one comparison is
        // required.
        this.selectedKey = selectedKeyIt.next();
    }
    public List<JRadioButtonMenuItem> createMenuItems() {
        // The first call creates the models, puts them in one ButtonGroup and ticks the item for
        // the current key.
        if(buttonModels == null) {
            ButtonGroup group = new ButtonGroup();
            buttonModels = new ArrayList<ButtonModel>();
            List<JRadioButtonMenuItem> menuItems = new ArrayList<JRadioButtonMenuItem>();
            for(String s : this.comparisons.keySet()) {
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
                final ButtonModel buttonModel = item.getModel();
                buttonModel.setActionCommand(s);
                buttonModel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The action command holds the comparison key, so choosing an item selects
                        // that key and fires notifyListeners.
                        setSelectedKey(buttonModel.getActionCommand());
                    }
                });
                buttonModel.setSelected(s.equals(selectedKey));
                group.add(item);
                buttonModels.add(buttonModel);
                menuItems.add(item);
            }
            return menuItems;
        }
        // Later calls wrap the existing models in fresh items; each model already carries the
        // group, so every menu shares one exclusive selection.
        List<JRadioButtonMenuItem> toRet = new ArrayList<JRadioButtonMenuItem>();
        for(ButtonModel model : buttonModels) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(model.getActionCommand());
            item.setModel(model);
            toRet.add(item);
        }
        return toRet;
    }

    public ProfileComparison getSelectedProfile() {
        return getSelectedComparison().getComparison();
    }
    /**
     * The key is stored without checking it against the map; a missing key makes
     * getSelectedComparison return null.
     */
    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
        notifyListeners();
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    Track createView(GeneProfile profile) {
        // One layer per comparison key is built for the given profile, so switching keys only
        // changes which layer is shown.
        Map toShow = new HashMap();
        for (String s : comparisons.keySet()) {
            toShow.put(s, comparisons.get(s).createLayer(profile));
        }
        final TrackGroup<String> switcher = new TrackGroup<String>(toShow, null);
        // Every method first calls syncSelection, so the group shows the key selected at that
        // moment.
        return new Track() {

            @Override
            public Rectangle2D getBounds() {
                syncSelection();
                return switcher.getBounds();
            }

            @Override
            public void draw(Graphics2D g2, AffineTransform transformX,
                              Rectangle bounds2d, Rectangle clipBounds) {
                syncSelection();
                switcher.draw(g2, transformX, bounds2d, clipBounds);
            }

            @Override
            public void removeListener(ContinuousEventListener listener) {
                syncSelection();
                switcher.removeListener(listener);
            }

            @Override
            public void addListener(ContinuousEventListener continuousEventListener) {
                syncSelection();
                switcher.addListener(continuousEventListener);
            }

            @Override
            public String describe(TransformedMouseEvent event) {
                syncSelection();
                return switcher.describe(event);
            }

            @Override
            public void setLabel(String s) {
                syncSelection();
                switcher.setLabel(s);
            }

            public void syncSelection() {
                // selectedKey is read from the enclosing selector on each call, not copied when
                // the track is created.
                switcher.select(selectedKey);
            }
        };
    }

    ComparisonPair getSelectedComparison() {
        return comparisons.get(selectedKey);
    }

    private void notifyListeners() {
        // A single event with this selector as source is shared by all listeners for one change.
        ChangeEvent e = new ChangeEvent(this);
        for(ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }

    @Override
    public void addListener(ChangeListener l) {
            listeners.add(l);
    }

    @Override
    public void removeListener(ChangeListener l) {
            listeners.remove(l);
    }

    public void setResults(List<Region> selectedRegions) {
        // The list is stored as given, and listeners are told even though the selected key has not
        // changed.
        this.results = selectedRegions;
        notifyListeners();
    }

    public List<Region> getResults() {
            return results;
    }

    public boolean hasResults() {
        // A null list and an empty list both count as having no results.
        return results != null && !results.isEmpty();
    }
}
