/*
 * Builds a tabbed view of GISTIC results with three tabs: a regions table over the scorer's
 * amplification and deletion peaks, a genome-wide profile, and a chromosome view. Two editable
 * cut-off fields sit below the tabs. A single q-bound model and a single g-score model are created
 * per panel and shared by the table model and both profile tabs, so editing either field reaches
 * all three. Selecting a region in the table switches to the chromosome tab and asks it to show
 * that region. Panels are built only through createFrame, which returns the frame without showing
 * it.
 */
package bd.nexus.ui.profiles;

import genome.valregs.GenomicRange;
import app.framework.ProductInfo;
import nexus.data.BuildSource;
import nexus.data.SampleResults;
import bd.nexus.significance.GisticScorer;
import app.nexus.ui.ActionFactory;
import app.nexus.ui.PropertyMenuListener;
import app.ui.BoundedDoubleModel;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.ui.ModelTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTable;

/**
 * Shows the results of GISTIC calculations in Regions, Genome and Chromosome tabs,
 * with the Q-bound and G-score cut-offs below them.
 */
public class ProfilePanel extends JPanel {

    private static final String REGIONS_TAB = "Regions";
    private static final String GENOME_TAB = "Genome";
    private static final String CHROMOSOME_TAB = "Chromosome";

    private JTabbedPane tabs;
    private JXTable table;
    private ProfileTableModel regionsModel;

    private ActionFactory viewOptions;
    private PropertyMenuListener legend;
    private ProfileSelectionPanel chromosomeTab;
    private GisticScorer significance;
    private Set<String> names;

    public static JFrame createFrame(GisticScorer results, SampleResults sampleResults, BuildSource buildSource, Set<String> names) {
        ProfilePanel panel = new ProfilePanel(results, sampleResults, buildSource, names);
        JFrame frame = new JFrame("Profile");
        // The frame size is 0.75 of the screen on each axis, as clamped by DialogUtils.
        frame.setSize(DialogUtils.getClampedScreenSize(0.75, 0.75));
        Point pos = DialogUtils.getComponentCenterLocation(frame);
        // The location DialogUtils gives for the frame is shifted by 20 pixels right and 20 pixels
        // down.
        pos.x += 20; pos.y += 20;
        frame.setLocation(pos);
        frame.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
        frame.getContentPane().add(panel);
        // The frame is returned hidden, so the caller must call setVisible.
        return frame;
    }

    private ProfilePanel(final GisticScorer results, SampleResults sampleResults, BuildSource buildSource, Set<String> names) {
        this.significance = results;
        this.names = names;
        tabs = new JTabbedPane();
        // The q-bound starts at 0.05 and is limited to the range 0.0 to 1.0; the g-score model
        // gets only the value 1.0.
        BoundedDoubleModel qBoundModel = new BoundedDoubleModel(0.05, 0.0, 1.0);
        BoundedDoubleModel gScoreModel = new BoundedDoubleModel(1.0);
        regionsModel = new ProfileTableModel(results.amplifications.peaks, results.deletions.peaks, qBoundModel, gScoreModel);

        // Collects each scored sample's source, and the HashSet drops duplicates. For example, ten
        // samples drawn from two sources give a set of two.
        Set sources = new HashSet<>();
        for (GisticScorer.SampleData sampleData : results.samples) {
            sources.add(sampleData.source);
        }
        tabs.add(REGIONS_TAB, new RegionResultsPanel(regionsModel, sampleResults, sources, buildSource) {
            @Override
            public void onRegionSelected(GenomicRange region) {
                // chromosomeTab is assigned only after this panel is built. The callback reads the
                // field when a region is selected, and by then the constructor has already set it.
                selectTab(CHROMOSOME_TAB);
                chromosomeTab.showProbe(region);
            }
        });
        tabs.add(GENOME_TAB, new GenomeProfileTab(results, sampleResults, qBoundModel, gScoreModel, names));
        // This tab is kept in a field, unlike the genome tab, because the regions callback needs
        // to reach it.
        chromosomeTab = new ProfileSelectionPanel(results, sampleResults, qBoundModel, gScoreModel, names);
        tabs.add(CHROMOSOME_TAB, chromosomeTab);
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        // add view options

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ModelTextField qBoundField = new ModelTextField(qBoundModel);
        qBoundField.setPreferredSize(new Dimension(60, qBoundField.getPreferredSize().height));
        ModelTextField gScoreField = new ModelTextField(gScoreModel);
        gScoreField.setPreferredSize(new Dimension(60, gScoreField.getPreferredSize().height));
        panel.add(new JLabel("Q-Bound cut-off"));
        panel.add(qBoundField);
        panel.add(new JLabel("G-Score cut-off"));
        panel.add(gScoreField);
        add(panel, BorderLayout.SOUTH);
    }

    /**
     * Tab titles are matched case-insensitively. If no title matches, the current selection is
     * left unchanged.
     */
    private void selectTab(String name) {
        int index = -1;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.equalsIgnoreCase(tabs.getTitleAt(i))) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            tabs.setSelectedIndex(index);
        }
    }
}
