/*
 * Groups samples by the attribute columns whose toggle buttons are selected, and keeps one
 * ProfileAggregate per distinct combination of values. setSelection and addCategory rebuild the
 * category set, the shared colour cache and the buttons. Toggling a button, or either of those
 * calls, runs refresh, which regroups every sample, sorts the group keys and notifies the list
 * model's listeners. The listModel, getGroup, getButtons and getColorMap expose this state to
 * views. addCategory also notifies change listeners.
 */
package app.nexus.ui;

import nexus.data.BuildSource;
import nexus.data.ExperimentFactor;
import nexus.data.Sample;
import nexus.data.SampleDetail;
import bd.nexus.ui.ProfileAggregate;
import app.bratetix.ValueGroups;
import app.ui.NullTaskMonitor;
import app.util.Comparators;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SampleGroupModel
{
    private final BuildSource config;

    /**
     * Source of all grouping; each sample's detail ends up in exactly one group list.
     */
    private final Map<Sample, SampleDetail> samples;

    /**
     * Columns offered as buttons, always including "Data Type".
     */
    private Set<String> categoryKeys;

    public List<ButtonModel> buttons;

    /**
     * Aggregates keyed by column-to-value maps; replaced wholesale by each refresh.
     */
    private Map<Map<String, String>, ProfileAggregate> groups;

    /**
     * Sorted copy of the group keys that backs listModel's indices.
     */
    private List<Map<String, String>> groupKeys;

    private Set<ListDataListener> listDataListeners = new HashSet<>();
    /**
     * A LinkedHashSet, so change listeners are called in the order they were added.
     */
    private Set<ChangeListener> changeListeners = new LinkedHashSet<>();

    /**
     * Reads groupKeys live, so its contents change only when refresh replaces that list.
     */
    public final ListModel listModel = new ListModel()
    {

        @Override
        public void addListDataListener(ListDataListener l)
        {
            listDataListeners.add(l);

        }

        @Override
        public void removeListDataListener(ListDataListener l)
        {
            listDataListeners.remove(l);
        }

        @Override
        public Object getElementAt(int index)
        {
            return groupKeys.get(index);
        }

        @Override
        public int getSize()
        {
            return groupKeys.size();
        }

    };

    private Set<String> selection;

    public SampleGroupModel( BuildSource config, Map<Sample, SampleDetail> samples )
    {
        this.config = config;
        this.samples = samples;
        // Runs the full build once, so buttons, groups and groupKeys are non-null before any other
        // call.
        setSelection( null );
    }

    /**
     * Adds a "Data Type" entry to the value-by-column map, holding every sample's processing type,
     * created on first use.
     */
    private Map<String, Set<String>> buildFilterMap( Set<String> columns )
    {
        Map<String, Set<String>> filterMap = ValueGroups.valuesByKey( samples.keySet(), columns );
        for (Sample sample : samples.keySet())
        {
            String type = sample.getProcessingType();

            Set<String> dataTypes = filterMap.get( "Data Type" );
            if (dataTypes == null)
            {
                dataTypes = new HashSet<>();
                filterMap.put( "Data Type", dataTypes );
            }
            dataTypes.add( type );
        }
        return filterMap;
    }

    public final void setSelection( Set<String> columns )
    {
        this.selection = columns;

        Map<String, Set<String>> filterMap = buildFilterMap( columns );
        // "Data Type" is added to the copy even if the filter map lacks it, so a button for it
        // always exists.
        categoryKeys = new HashSet<>( filterMap.keySet() );
        categoryKeys.add( "Data Type" );

        // builds the shared color cache for the current categories
        colorsFor( filterMap );

        // Fresh buttons start unselected, so the first refresh groups every sample under one key.
        buttons = new ArrayList<>();
        for (String button : categoryKeys)
        {
            JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel();
            model.setActionCommand( button );
            model.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    refresh();
                }
            } );
            buttons.add( model );
        }
        refresh();
    }

    private static Map<String, Map<String, Color>> colorsFor( Map<String, Set<String>> filterMap )
    {
        return ExperimentFactor.buildColorCache( filterMap );
    }

    /**
     * Rebuilds every group profile from scratch. The panels from the previous grouping are dropped.
     */
    public void refresh()
    {
        Map<Map<String, String>, List<SampleDetail>> groups = groupBy( selectedKeys() );

        this.groups = new HashMap<>();
        for (Map<String, String> key : groups.keySet())
            this.groups.put( key, new ProfileAggregate( config, groups.get( key ), new NullTaskMonitor() ) );

        this.groupKeys = new ArrayList<>( this.groups.keySet() );
        // Sorting gives list positions a fixed order regardless of HashMap iteration order.
        Collections.sort( groupKeys, Comparators.STRING_ORDER );
        fireContentsChanged();
    }

    private void fireContentsChanged()
    {
        // Type 0 is ListDataEvent.CONTENTS_CHANGED, covering indices 0 to the new group count.
        ListDataEvent e = new ListDataEvent( listModel, 0, 0, groupKeys.size() );
        for (ListDataListener l : listDataListeners)
            l.contentsChanged( e );
    }

    /**
     * Samples with equal picked values share a key. For keys [Tissue, Data Type], a liver sample
     * of type X goes under {Tissue=liver, Data Type=X} with every other such sample.
     */
    private Map<Map<String, String>, List<SampleDetail>> groupBy( List<String> keys )
    {
        Map<Map<String, String>, List<SampleDetail>> groupSets = new HashMap<>();
        for (Sample sample : samples.keySet())
        {
            Map<String, String> groupKey = ValueGroups.pickValues( sample, keys );
            // The processing type is added only when its button is selected, since it is not one
            // of the picked attribute values.
            if (keys.indexOf( "Data Type" ) != -1)
                groupKey.put( "Data Type", sample.getProcessingType() );

            List<SampleDetail> groupItems = groupSets.get( groupKey );
            if (groupItems == null)
            {
                groupItems = new ArrayList<>();
                groupSets.put( groupKey, groupItems );
            }
            groupItems.add( samples.get( sample ) );
        }
        return groupSets;
    }

    ProfileAggregate getGroup( Map<String, String> key )
    {
        return groups.get( key );
    }

    Set<String> getDataTypes()
    {
        return categoryKeys;
    }

    private List<String> selectedKeys()
    {
        List<String> keys = new ArrayList<>();
        // Keys follow button order; the selected ones decide which columns split the groups.
        for (ButtonModel col : buttons)
            if (col.isSelected())
                keys.add( col.getActionCommand() );
        return keys;
    }

    public Map<String, Map<String, Color>> getColorMap()
    {
        return ExperimentFactor.getColorCache();
    }

    public List<ButtonModel> getButtons()
    {
        return buttons;
    }

    public void addCategory( String key )
    {
        // A category that is already present is ignored, with no refresh and no event.
        if (!categoryKeys.add( key ))
            return;
        // With a null selection, the key is added only to the buttons and categories, not to a
        // column set.
        if (selection != null)
            selection.add( key );

        JToggleButton.ToggleButtonModel model = new JToggleButton.ToggleButtonModel();
        // The new column starts unselected, so the refresh below gives the same grouping until it
        // is toggled.
        model.setSelected( false );
        model.setActionCommand( key );
        model.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                refresh();
            }
        } );
        buttons.add( model );

        // Rebuilds the shared colour cache with the widened selection before regrouping.
        colorsFor( buildFilterMap( selection ) );
        refresh();

        // Change listeners hear of the new button only after groups and list listeners are up to
        // date.
        ChangeEvent e = new ChangeEvent( this );
        for (ChangeListener l : changeListeners)
            l.stateChanged( e );
    }

    public void addChangeListener( ChangeListener changeListener )
    {
        changeListeners.add( changeListener );
    }
}
