/*
 * Builds the per-sample summary view: a card panel holding a copy-number chart grid and, for
 * samples with filtered positions, an allelic grid, under a menu bar that carries an optional View
 * menu and a toolbar. The View menu's radio items send their text to actionPerformed, which shows
 * the card of that name. Callers push new region data through updateValues, which feeds both grids
 * cell by cell. They change the copy-number bounds through updateCnPanel, which rebuilds that grid
 * in place. The inner ChartGridPanel turns the build's chromosome list into a three-band GridBag
 * grid whose band heights follow chromosome size.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.Sex;
import nexus.data.SampleData;
import app.nexus.ui.MessagePanel;
import app.ui.BoundedDoubleModel;
import app.ui.ImageResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;

/**
 * Shows one sample as a card panel of per-chromosome chart grids: a copy-number card and, when the
 * sample has filtered positions, an allelic card.
 */
class SummaryPanel extends JPanel implements ActionListener {
    private static final String CN_ABBERATIONS = "CN Abberations";
    private static final String ALLELIC_EVENTS = "Allelic Events";
    /**
     * sample and listener are kept so that updateCnPanel can build a replacement grid with the
     * same data and the same listener.
     */
    private SampleData sample;
    private ActionListener listener;
    /**
     * cardPanel always uses CardLayout, which is why actionPerformed and updateCnPanel can cast
     * its layout without a check.
     */
    private final JPanel cardPanel;
    private ChartGridPanel cnPanel;
    private ChartGridPanel allelicPanel;

    /**
     * min and max reach only the copy-number grid.
     */
    public SummaryPanel(SampleData sample, BoundedDoubleModel min, BoundedDoubleModel max, ActionListener listener) {
        this.sample = sample;
        this.listener = listener;
        this.cnPanel  = new ChartGridPanel(sample, min, max, true, listener);
        // The allelic grid uses fixed bounds 0.0 and 1.0 rather than the caller's models. It is
        // always built and updated, but only added as a card when filtered positions exist.
        this.allelicPanel = new ChartGridPanel(sample, new BoundedDoubleModel(0.0), new BoundedDoubleModel(1.0), false, listener);

        this.cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout());
        // The copy-number card is added first, so CardLayout shows it at start, which matches the
        // View item selected below.
        cardPanel.add(cnPanel, CN_ABBERATIONS);
        
        final JToolBar toolBar = new JToolBar();
        JMenuBar menuBar = new JMenuBar();
        // The View menu exists only when there is a second card to switch to. Otherwise the menu
        // bar holds only the toolbar.
        if (sample.hasFilteredPositions()) {
            cardPanel.add(allelicPanel, ALLELIC_EVENTS);
            JMenu menu = new JMenu("View");
            ButtonGroup group = new ButtonGroup();
            JRadioButtonMenuItem item;
            // Each item's text is also its action command and matches a card name, which is what
            // lets actionPerformed pass the command straight to CardLayout.show.
            item = new JRadioButtonMenuItem(CN_ABBERATIONS);
            item.addActionListener(this);
            menu.add(item);
            group.add(item);
            item.setSelected(true);
            item = new JRadioButtonMenuItem(ALLELIC_EVENTS);
            item.addActionListener(this);
            menu.add(item);
            group.add(item);
            menuBar.add(menu);
        }
        // messagePanel is final so the print button's anonymous listener can refer to it.
        final MessagePanel messagePanel = new MessagePanel("Sample: " + sample.sample.getName());
        messagePanel.setBackground(Color.white);
        messagePanel.add(cardPanel);
        messagePanel.addLabelBox();
        messagePanel.setPayload(sample.sample.getName() + " Summary");
        this.setLayout(new BorderLayout());
        this.add(messagePanel, BorderLayout.CENTER);
        
        toolBar.setFloatable(false);
        
        toolBar.addSeparator(new Dimension(50, 1));
        toolBar.addSeparator();
        JButton printButton = new JButton(ImageResources.loadImageIcon("plot_print.gif"));
        printButton.setToolTipText("Print Image");
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                messagePanel.refresh();
            }
        });
        toolBar.add(printButton);
        toolBar.addSeparator();
        toolBar.add(messagePanel.createTask());
        toolBar.addSeparator();
        // The toolbar goes into the menu bar after the View menu, so both share the NORTH strip.
        menuBar.add(toolBar);
        this.add(menuBar, BorderLayout.NORTH);
        
    }

    /**
     * Swaps in a new copy-number grid under the same card name, so the View menu keeps switching
     * to it.
     */
    public void updateCnPanel(BoundedDoubleModel min, BoundedDoubleModel max) {
        // shown is read before the removal because CardLayout moves to another card when the
        // visible one is removed and keeps later-added cards hidden. The show call below then
        // brings the new grid back only if the old one was on screen.
        boolean shown = cnPanel.isVisible();
        cardPanel.remove(cnPanel);
        this.cnPanel  = new ChartGridPanel(sample, min, max, true, listener);
        // Index 0 keeps the copy-number card ahead of the allelic card in the container's order.
        cardPanel.add(cnPanel, CN_ABBERATIONS, 0);
        if (shown) {
            ((CardLayout) cardPanel.getLayout()).show(cardPanel, CN_ABBERATIONS);
        }
        // Swing needs both calls after swapping a child, or the new grid is neither laid out nor
        // painted.
        cardPanel.revalidate();
        cardPanel.repaint();
    }

    /**
     * Only the View menu items register this listener, so the command is always one of the two
     * card names.
     */
    public void actionPerformed(ActionEvent e) {
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        cl.show(cardPanel, e.getActionCommand());
    }

    public void updateValues(RegionMap<Integer> cnValues, RegionMap<Integer> allelicValues, RegionMap<Integer> expressionValues) {
        cnPanel.updateCells(cnValues);
        allelicPanel.updateCells(allelicValues);
    }

    /**
     * Lays out one ChromosomePanel per chromosome in three bands. A band's vertical weight is its
     * largest chromosome size divided by the sum of the band maxima.
     */
    private static class ChartGridPanel extends JPanel {
        private ChromosomePanel[] cells;

        private ChartGridPanel(SampleData data, BoundedDoubleModel regionStart, BoundedDoubleModel regionEnd, boolean cnPlot, ActionListener listener) {
            Sex sex = data.sample.getSex();
            final ChromosomeInfo[] chromosomes;
            // Female samples pass chrY to getChromosomes. Every other sex, including null, gets
            // the full list.
            if (sex != null && sex == Sex.Female) {
                chromosomes = data.buildSource.excludeChromosomes(Arrays.asList("chrY"));
            }
            else {
                chromosomes = data.buildSource.getChromosomes();
            }

            int gridColCount = 3;
            // Example: 24 chromosomes give gridRowCount 8.
            int gridRowCount = (int) Math.ceil(chromosomes.length / (double) gridColCount);

            this.setLayout(new BorderLayout());
            MessagePanel messagePanel = new MessagePanel("Sample: " + data.sample.getName());
            messagePanel.setBackground(Color.white);
            this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            this.setBackground(Color.white);
            this.setLayout(new GridBagLayout());

            // find max size of chromosomes
            double maxSize = 0;                
            for (int i = 0; i < chromosomes.length; i++) {
                if (chromosomes[i].size > maxSize) {
                    maxSize = chromosomes[i].size;
                }
            }

            double[] maxRowSize = new double[gridColCount];             // Find max chr size for each row.
            // With no chromosomes gridRowCount is 0, but no loop body runs, so nothing divides by
            // it and the grid stays empty.
            for (int i = 0; i < chromosomes.length; i++) {
                // Here i / gridRowCount is the band (0 to 2) and i % gridRowCount is the position
                // within it, so maxRowSize needs only gridColCount entries. With 24 chromosomes,
                // index 10 lands in band 1, position 2.
                int row = i / gridRowCount;
                if (chromosomes[i].size > maxRowSize[row]) {
                    maxRowSize[row] = chromosomes[i].size;
                }
            }

            // Each band's weighty below is its maximum divided by this sum. For example, band
            // maxima of 200, 150 and 150 give weights 0.4, 0.3 and 0.3.
            double totRowSize = 0;
            for (int i = 0; i < maxRowSize.length; i++) {
                totRowSize += maxRowSize[i];
            }
            
            cells = new ChromosomePanel[chromosomes.length];
            for (int i = 0; i < chromosomes.length; i++) {
                int row = i / gridRowCount;
                int col = i % gridRowCount;

                // Each cell gets its own event, whose id is the cell's chromosome index.
                ActionEvent event = new ActionEvent(this,i,"");
                cells[i] = new ChromosomePanel(data, i, cnPlot, regionStart, regionEnd, maxRowSize[row], listener, event);
                cells[i].setBackground(Color.white);
                // gridx is the position within the band and gridy is the band, so each band
                // becomes one GridBag row of up to gridRowCount cells.
                GridBagConstraints layout = new GridBagConstraints(col, row, 1, 1, 1, maxRowSize[row] / totRowSize, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0,0,0,30), 0,0);
                this.add(cells[i], layout);
            }
        }

        /**
         * Cell i takes the regions of chromosome index i, so the cell order must match the
         * chromosome indices of the map.
         */
        private void updateCells(RegionMap<Integer> profileCn) {
            for (int i = 0; i < cells.length; i++) {
                cells[i].setSelection(profileCn.regionsOf(i));
            }
        }
    }

}
