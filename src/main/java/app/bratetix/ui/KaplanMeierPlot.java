/*
 * Shows a dialog that draws one survival curve per sample group for a chosen time column, and a
 * second tab with pairwise p-values between the groups. The constructor builds the toolbar, the
 * plot and a combo of column headers, then calls updatePlot. updatePlot builds a RankSumTest for
 * each group from its samples' status and time values, draws each test as a coloured curve, and
 * fills the significance table from the same tests. The last column drawn is kept in a static
 * field, so a dialog opened later starts on it.
 */
package app.bratetix.ui;

import app.framework.ProductInfo;
import app.math.RankSumTest;
import app.bratetix.data.Dataset;
import bd.bratetix.ui.options.ImageOptions;
import app.ui.ApplicationUi;
import app.ui.ImagePrinter;
import app.ui.ImageResources;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.Borders;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.FillSeries;
import chart.ui.continuous.SignificanceSeries;
import app.ui.continuous.event.TransformedMouseEvent;
import app.util.Mapper;
import app.util.Pair;
import app.util.TextUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

public class KaplanMeierPlot extends JDialog
{
    private final String significanceTab = "Significance";

    /**
     * All instances share this field. updatePlot sets it whenever it draws an existing column, and
     * restoreSelection reads it when a new dialog is built.
     */
    private static String selectedFactor = null;

    /**
     * Sample names per group, fetched once in the constructor. The group keys also decide the
     * colour map and the loop in updatePlot.
     */
    private final Map<String, List<String>> groups;
    private final Map<String, Color> colors;
    private JPanel plotPanel = new JPanel();
    private JToolBar toolBar = new JToolBar();
    private DiagramPanel plot = new DiagramPanel(new BoundsOnlyElement(), false, true);
    private JTabbedPane tabs = new JTabbedPane();
    private JComboBox factorCombo = new JComboBox();
    private Dataset data;

    /**
     * Begin a new instance of KaplanMeierPlot
     */
    public KaplanMeierPlot(Dataset data, ImageOptions plotData, PlotListener listener)
    {
        this.data = data;
        // Datasets without a censor column are rejected before any component is built. Callers can
        // use validateFactors to report this to the user first.
        if (data.getCensorColumn() == null) {
            throw new IllegalArgumentException("Expected factor Event but there wasn't one");
        }
        JButton printButton = new JButton(ImageResources.loadImageIcon("plot_print.gif"));
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImagePrinter.printComponent(plot, true);
            }
        });
        toolBar.add(printButton);
        toolBar.addSeparator();
        SavePlotButton saveButton = new SavePlotButton(plot, plotData, listener);
        toolBar.add(saveButton);
        toolBar.setFloatable(false);
        
        // Groups and colours must be set before updatePlot runs at the end of the constructor,
        // because it reads both.
        groups = data.getSamplesByGroup(false);

        colors = data.getColors(groups.keySet());
        plotPanel.setLayout(new MigLayout());
        plotPanel.add(toolBar, "growx,wrap");
        plot.setPreferredSize(plot.getMaximumSize());
        plot.setBorder(Borders.createFlatBorder(plot.getRange(), new Insets(10, 40, 40, 40), 75, 75));
        plotPanel.add(plot, "grow,wrap");

        factorCombo = new JComboBox(data.getHeaders());
        // Restoring runs before the listener is attached, so it does not trigger a redraw. The
        // explicit updatePlot call at the end draws the first plot.
        restoreSelection();
        factorCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The redraw is deferred to a later turn of the Swing event queue, after the
                // combo's own event handling has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        KaplanMeierPlot.this.updatePlot();
                    }
                });
            }
        });
        plotPanel.add(factorCombo, "align center");

        tabs.add(plotPanel, "Plot");
        tabs.add(new JPanel(), significanceTab);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        setTitle("Kaplan Meier Plot for " + data.getTitle());
        setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));

        updatePlot();
    }

    /**
     * Returns false after showing an error when there is no censor column. If some samples are
     * unclassified, it asks the user to confirm, reporting the unclassified count against the size
     * of getFactorNames, and returns the answer. Otherwise it returns true.
     */
    public static boolean validateFactors(Dataset data, String selectedFactor) {
        String factorCensor = data.getCensorColumn();
        String censorColumnMsg = "\"alive\", \"living\", \"Censored\", \"dead\", \"deceased\" or \"Relapse\".";
        if (factorCensor == null) {
            ApplicationUi.getInstance().showError(selectedFactor + " requires a factor used as a censor with values " + censorColumnMsg);
            return false;
        }
        List unclassified = data.getUnclassifiedNames();
        if (unclassified.size() > 0) {
            List allNames = data.getFactorNames();
            String msg = "" + unclassified.size() + " of " + allNames.size() + 
                " selected samples have values in the " + factorCensor + 
                " column other than values\n" + censorColumnMsg + "\nDo you want to proceed?";
            return ApplicationUi.getInstance().confirm("Confirm", msg);
        }
        return true;
    }

    /**
     * Selects the combo entry equal to the stored static choice. If nothing is stored or no entry
     * matches, the combo keeps its initial selection.
     */
    private void restoreSelection() {
        if (selectedFactor != null) {
            for (int i = 0; i < factorCombo.getItemCount(); i ++) {
                if (factorCombo.getItemAt(i).equals(selectedFactor)) {
                    factorCombo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Redraws for the combo's current column. If the dataset has no such column, the plot is
     * blanked, tooltips are removed, the bounds are set to a padded unit square and the
     * significance tab is emptied.
     */
    private void updatePlot() {
        String selectedFactor = factorCombo.getSelectedItem().toString();
        if (! data.hasColumn(selectedFactor)) {
            plot.setContent(new FillSeries(Color.WHITE));
            plot.setTooltipProvider((Mapper)null);
            plot.getRange().setModelBounds(pad(new Rectangle2D.Double(0, 0, 1, 1)));
            updateSignificanceTable((Map)null);
        } else {                                                
            // Only a column that exists is remembered for later dialogs.
            KaplanMeierPlot.selectedFactor = selectedFactor;           
                                                                    
            final Map<String, SignificanceSeries> survivalSeries = new HashMap<String, SignificanceSeries>();
            final Map<String, RankSumTest> pValues = new HashMap<String, RankSumTest>();
            //Firstly compute the survival
            for (String group : groups.keySet()) {
                // Groups with no usable samples return null and are left out of both maps, so they
                // get no curve and no row in the table.
                RankSumTest ranks_test = computeSurvival(group, selectedFactor);
                if(ranks_test != null) {
                    pValues.put(group, ranks_test);
                    survivalSeries.put(group, new SignificanceSeries(colors.get(group), ranks_test));
                } 
            }
       
            List chartlist = new ArrayList();
            BoundsOnlyElement yAxis = new BoundsOnlyElement(new Rectangle2D.Double(0, 0, 0, 1));
            chartlist.add(yAxis);
            chartlist.add(new FillSeries(Color.WHITE));
            chartlist.addAll(survivalSeries.values());
            
            CompositeChart compositeChart = new CompositeChart(chartlist);
            plot.setContent(new CompositeChart(chartlist));
            plot.getRange().setModelBounds(pad(compositeChart.getBounds()));
           
            // Tooltip lookup: it finds the group whose curve is nearest the pointer, using the
            // event's transformed coordinates and inverse scales. It returns that group's name
            // only if the distance is under 5, otherwise null, and it also returns null when there
            // are no curves.
            Mapper<TransformedMouseEvent, String> getCurveAtEvent = new Mapper<TransformedMouseEvent, String>() {
                public String apply(TransformedMouseEvent e) {
                    double min_distance = Double.POSITIVE_INFINITY;
                    String key = null;
                    for(String group : survivalSeries.keySet()) {
                        double distance = survivalSeries.get(group).distanceTo(e.getTransformedX(), e.getTransformedY(), e.getInverseScaleX(), e.getInverseScaleY());
                        if(distance < min_distance) {
                            min_distance = distance;
                            key = group;
                        }
                    }
                    if (min_distance < 5) {
                        return key;
                    } else { 
                        return null;
                    }
                }
            };
            plot.setTooltipProvider(getCurveAtEvent);
            updateSignificanceTable(pValues);
        }
    }

    /**
     * A null map puts an empty panel in the significance tab. Otherwise the table is square, with
     * groups sorted by name. The first column holds the row's group, and cell (row, column) holds
     * the p-value of the row group tested against the column group, diagonal included. For groups
     * B and A, the headers are blank, A, B.
     */
    private void updateSignificanceTable(Map<String, RankSumTest> groupSurvivals) {
        if (groupSurvivals == null) {
            tabs.setComponentAt(tabs.indexOfTab(significanceTab), new JPanel());
        } else {
            List<String> groupNames = new ArrayList<String>(groupSurvivals.keySet());
            Collections.sort(groupNames);

            Map<Pair<String, String>, Double> pairwise = computePairwise(groupSurvivals);
            Vector rows = new Vector();
            Vector headers = new Vector();
            headers.add("");
            for (String groupName : groupNames) {
                headers.add(groupName);
                Vector row = new Vector();
                row.add(groupName);
                for (String compare : groupNames) {
                    Double p = pairwise.get(Pair.of(groupName, compare));
                    row.add(p);
                }
                rows.add(row);
            }
            DefaultTableModel model = new DefaultTableModel(rows, headers);
            JXTable table = new JXTable(model);
            JScrollPane scroll = new JScrollPane(table);
            tabs.setComponentAt(tabs.indexOfTab(significanceTab), scroll);
        }
    }
    
    /**
     * Calls pValue for every ordered pair, including each group against itself, so n groups take n
     * times n calls. Keys are (row group, column group) pairs, as the table looks them up.
     */
    private Map<Pair<String, String>, Double> computePairwise(Map<String, RankSumTest> groups) {
        Map<Pair<String, String>, Double> result = new HashMap<Pair<String, String>, Double>();
        List<String> groupNames = new ArrayList<String>(groups.keySet());
        for (String groupName : groupNames) {
            for (String compare : groupNames) {
                double p = groups.get(groupName).pValue(groups.get(compare));
                result.put(Pair.of(groupName, compare), p);
            }
        }
        return result;
    }

    /**
     * Grows the width and height by 2% while keeping the origin, so the extra space lies only past
     * the maximum x and y. For example, the unit square becomes 1.02 by 1.02.
     */
    private Rectangle2D pad(Rectangle2D r) {
        double dx = r.getWidth() * 0.02; 
        double dy = r.getHeight() * 0.02;
        return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth() + dx, r.getHeight() + dy);
    }
    
    /**
     * Compute survival for a group
     * 
     * @param groupName name of the current group
     * @param selectedTimepoint the column holding the time values
     * @return RankSumTest object for this group, or null if no sample has usable values
     */
    private RankSumTest computeSurvival(String groupName, String selectedTimepoint) {
        List<String> samples = groups.get(groupName);
        List<Pair<Boolean, Double>> vals = new ArrayList<Pair<Boolean, Double>>();
        for (String sample : samples) {
            Boolean statusBlock = data.statusOf(sample);
            Double val = TextUtil.toDouble(data.lookup(sample, selectedTimepoint));
            // A sample counts only when its status is known and its time value parses to a number;
            // all other samples are skipped.
            if(statusBlock != null && !val.isNaN()) {
                vals.add(Pair.of(statusBlock, val));
            }
        }
        // Returning null here keeps empty groups out of both the plot and the table.
        if (vals.size() == 0) return null;
        // Unpacks the pairs into parallel arrays, where index j of each array belongs to the same
        // sample.
        boolean statuses[] = new boolean[vals.size()];
        double doubledata[] = new double[vals.size()];
        for(int j = 0; j < statuses.length; j++) {
            statuses[j] = vals.get(j).first;
            doubledata[j] = vals.get(j).second;
        }
     
        return new RankSumTest(doubledata, statuses);
    }
}
