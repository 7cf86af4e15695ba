/*
 * Hosts several named cluster chart views in a card layout. A "View" menu of radio items switches
 * between them, and a toolbar of zoom and pan toggles drives every view at once. setup must run
 * before addView: it stores the two selection models and colour lookups that addView uses to build
 * each view's heat-map label grids, and it lays out the menu bar above the card panel. Change
 * listeners on the selection models keep every grid's labels up to date. applyGeneSet passes a
 * highlight set to all views.
 */
package bd.norvitia.ui.results;

import app.bratetix.Attributes;
import app.bratetix.ValueSelectionModel;
import bd.bratetix.clustering.ClusterTree;
import bd.bratetix.ui.continuous.HeatMapGrid;
import app.ui.ColorLookup;
import app.ui.TableData;
import app.ui.continuous.tool.PanTool;
import app.ui.continuous.tool.ZoomTool;
import app.util.Pair;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewSwitcherPanel<F extends Attributes> extends JPanel {
    protected JMenuBar menuBar=new JMenuBar();
    protected JToolBar toolBar=new JToolBar();
    /**
     * Keyed by view name, which also serves as the card name and the menu item's action command;
     * adding a name twice replaces the map entry.
     */
    private HashMap<String,ClusterChartPanel<Attributes,F>> views=new HashMap<String,ClusterChartPanel<Attributes,F>>();
    private JPanel cardPanel=new JPanel();
    private JMenu viewMenu=new JMenu("View");
    private ButtonGroup viewGroup=new ButtonGroup();
    protected ValueSelectionModel<F> primaryChart;
    protected ValueSelectionModel<Attributes> secondaryChart;
    private ColorLookup primaryState;
    private ColorLookup secondaryState;
    protected Pair<ClusterTree, Double> analysis;

    public ViewSwitcherPanel() {
    }

    /**
     * Must be called once before any addView, which reads these four fields and casts cardPanel's
     * layout to CardLayout.
     */
    public void setup(ValueSelectionModel<F> primaryGrid, ColorLookup primaryState, ValueSelectionModel<Attributes> secondaryGrid, ColorLookup secondaryState) {
        this.primaryChart=primaryGrid;
        this.primaryState=primaryState;
        this.secondaryChart=secondaryGrid;
        this.secondaryState=secondaryState;
        cardPanel.setLayout(new CardLayout());
        setLayout(new GridBagLayout());


        GridBagConstraints gbc=new GridBagConstraints();
        gbc.gridx=0;
        gbc.gridy=0;
        gbc.weightx=1;
        gbc.anchor=GridBagConstraints.EAST;
        gbc.fill=GridBagConstraints.HORIZONTAL;
        menuBar.add(viewMenu);
        add(menuBar,gbc);
        gbc=new GridBagConstraints();
        gbc.fill=GridBagConstraints.BOTH;
        gbc.weightx=1;
        gbc.weighty=1;
        gbc.gridy=1;
        add(cardPanel,gbc);
        addToolButtons();
        toolBar.setFloatable(false);
    }

    public void addView(TableData<Attributes, F> ia,String name,LabelProvider zoomImage,LabelProvider panImage) {
        // 0 = column mode, 1 = row mode
        final HeatMapGrid primaryChartComponent = new HeatMapGrid<>(primaryState, ia.getColumns(), primaryChart.getSelectedValues(), 0);
        // These listeners are never removed, so each view's grids keep receiving selection changes
        // for as long as the selection models live.
        primaryChart.addListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                primaryChartComponent.setLabels(primaryChart.getSelectedValues());
            }
        });

        final HeatMapGrid secondaryChartComponent = new HeatMapGrid<>(secondaryState, ia.getRows(), secondaryChart.getSelectedValues(), 1);
        secondaryChart.addListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                secondaryChartComponent.setLabels(secondaryChart.getSelectedValues());
            }
        });
        ClusterChartPanel<Attributes,F> view = new ClusterChartPanel<Attributes, F>(ia, primaryChartComponent, secondaryChartComponent, zoomImage, panImage);
        views.put(name,view);
        JRadioButtonMenuItem menuItem=new JRadioButtonMenuItem(name);
        // Only the first view's item starts selected, which matches CardLayout showing the first
        // card added.
        menuItem.setSelected(views.size()==1);
        // getSelectedView turns this action command back into a view through the map.
        menuItem.getModel().setActionCommand(name);
        menuItem.getModel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ((CardLayout) cardPanel.getLayout()).show(cardPanel,name);

            }
        });
        viewMenu.add(menuItem);
        viewGroup.add(menuItem);
        cardPanel.add(view,name);
    }

    protected ClusterChartPanel getView(String key){
        return views.get(key);
    }

    protected ClusterChartPanel getSelectedView(){
        // Needs at least one added view; with no selected item, getSelection returns null.
        return getView(viewGroup.getSelection().getActionCommand());
    }

    private void addToolButtons() {
        final JToggleButton zoomButton=new JToggleButton(ZoomTool.zoomIcon);
        zoomButton.setToolTipText("Zoom");
        // Sends the click to every view's zoom action, hidden views included, so switching cards
        // keeps the same tool active.
        zoomButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                zoomButton.setSelected(true);
                for (ClusterChartPanel view:views.values()){
                    view.getZoomAction().actionPerformed(e);
                }
            }
        });
        final JToggleButton panButton=new JToggleButton(PanTool.ICON);
        panButton.setToolTipText("Pan");
        panButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                panButton.setSelected(true);
                for (ClusterChartPanel view:views.values()){
                    view.getPanAction().actionPerformed(e);
                }
            }
        });
        List<JToggleButton> buttons=new ArrayList<JToggleButton>();
        buttons.add(zoomButton);
        buttons.add(panButton);
        // The group makes zoom and pan mutually exclusive.
        ButtonGroup buttonGroup=new ButtonGroup();
        for (JToggleButton jb:buttons) {
            toolBar.add(jb);
            buttonGroup.add(jb);
        }
        final JToggleButton firstButton= buttons.get(0);

        // The click is deferred to the event queue. If setup and the addView calls run in the same
        // event-dispatch task, every view added there gets zoom as its starting tool.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                firstButton.doClick();
            }
        });

    }

    protected void applyGeneSet(Set<Integer> genesToSelect) {
        // The highlight is applied to every view, not only the one shown.
        for (ClusterChartPanel view:views.values())
            view.setHighlight(genesToSelect);
    }
}
