/*
 * Tabbed view of one comparison result. The first tab is a ResultsPanel table, and a "Heat Map"
 * tab is rebuilt from a row subset of the result's data matrix. The heat map is first built from
 * the panel's selected model rows. It is rebuilt when the panel reports new selected rows, and
 * again from the checked rows when its tab is opened while the panel is log-scaled. While the
 * panel is busy, tab 0 shows a loading label instead. createFrame wraps the whole view in a window
 * titled with the compared groups.
 */
package bd.norvitia.ui.results;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.data.ComparisonSettings;
import app.norvitia.model.Sample;
import app.ui.ButtonBar;
import app.ui.DemoWatermarkPane;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.ui.StatusBar;
import app.util.TextUtil;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXFrame;

/**
 * A panel containing tabs to switch between views of the results data
 * (probe set table, heat map), so that each view shares the same probe selection.
 */
public class ComparisonResultView extends JTabbedPane {
    
    private static final String TABLE_VIEW_TITLE = "Table View";
    private static final String HEAT_MAP_TITLE = "Heat Map";
    private ResultsPanel primaryChart;
    private String analysis;
    private ComparisonResult result;
    
    
    public ComparisonResultView(ComparisonResult comparisonResult) {
       
        // The defaults are no preselected probe sets, enrichment enabled and a fresh settings
        // object.
        this(comparisonResult, null, true, new ComparisonSettings());
    
    }

    public ComparisonResultView(ComparisonResult comparisonResult, Set<String> selectedProbeSetIds, boolean enableEnrichment, ComparisonSettings comparisonSettings) {
        result = comparisonResult;
        
        primaryChart = new ResultsPanel(comparisonResult, selectedProbeSetIds, enableEnrichment, comparisonSettings) {
 
            @Override
            public void onRowsSelected(int[] selectedModelRows) {
                applyGeneSet(selectedModelRows);
            }
            
            @Override
            public void setBusy(boolean busy) {
                // show a 'loading' panel
                if (busy) {
                    JLabel l = new JLabel(ButtonBar.getLoadingText());
                    l.setBackground(Color.GRAY);
                    // Tab 0 is always the table, since it is added first and applyGeneSet only
                    // removes and re-adds the heat map tab after it.
                    ComparisonResultView.this.setComponentAt(0, l);
                } else {
                    // Puts the panel itself back as tab 0's component once work ends.
                    ComparisonResultView.this.setComponentAt(0, this);
                    repaint();
                }
            }
        };
        // The compared groups joined with ", " become the frame title in createFrame.
        analysis = TextUtil.joinObjects(comparisonResult.getGroups(), ", ");
        addTab(TABLE_VIEW_TITLE, primaryChart);
      
        // when the heat map tab is selected, rebuild it from the rows checked in the table view
        this.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                
                int idx = indexOfTab(HEAT_MAP_TITLE);
                // Before the first heat map exists there is nothing to rebuild.
                if (idx == -1) return;
                
                // check if the newly opened view is the heat map
                if (idx == getSelectedIndex() && primaryChart.isLogScaled()) {
                    applyGeneSet(primaryChart.getCheckedRows());
                    primaryChart.setNormalized(false);
                    // applyGeneSet removed and re-added the heat map tab, so it is selected again
                    // by its new index.
                    setSelectedIndex(indexOfTab(HEAT_MAP_TITLE));
                }
            }
            
        });
        
        // The heat map starts from the panel's selected rows, and the change listener above then
        // takes over on tab switches.
        applyGeneSet(primaryChart.getSelectedModelRows());
    }
    
    public JFrame createFrame() {
            
        final JXFrame f = new JXFrame(analysis);
            // The watermark pane receives the demo flag and is made visible over the content.
            f.setGlassPane(new DemoWatermarkPane(f, LicenseManager2.isDemo()));
            f.getGlassPane().setVisible(true);
            // Closing is handled by the window listener below, which hides and then disposes the
            // frame.
            f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            StatusBar sb = new StatusBar();
            
            f.getRootPaneExt().setStatusBar(sb);
            f.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    f.setVisible(false);
                    f.dispose();
                }
                public void windowClosed(WindowEvent event) {
                }
                
            });
            f.getContentPane().add(this);
            f.setSize(DialogUtils.getClampedDialogSize(1.0, 0.8));
            f.setLocation(DialogUtils.getCenteredLocation(f));
                    
            f.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));

        return f;
    }
    
    /**
     * The heat map tab is always removed and re-added, so it ends up last and never appears twice.
     * Rows are model rows of the result's data matrix.
     */
    private void applyGeneSet(int[] selectedRows) { 
        int idx = indexOfTab(HEAT_MAP_TITLE);
        if (idx != -1) {
            removeTabAt(idx);
        }
        Matrix<String, Sample> subm = new SubMatrix<String, Sample>(result.getDataMatrix(),  selectedRows, null);
                
        HeatMapPanel heatMap = new HeatMapPanel(subm);
        addTab(HEAT_MAP_TITLE, heatMap);
    }

    public ResultsPanel getPrimaryChart() {
        return primaryChart;
    }
}
