/*
 * Lays out one small diagram per chromosome in a two-row grid for each kind of event data the
 * sample has (copy number, allelic, sequence variant), and stacks these grids as cards in a
 * CardLayout that a View menu switches between. The constructor decides which grids exist from
 * what the SampleData holds, and builds an extra combined grid only when two or more exist.
 * updateData later pushes new region maps into the already built views by chromosome index and
 * refreshes each panel. A click on any chromosome diagram is forwarded to the caller's listener,
 * with the chromosome's index as the event id.
 */
package app.nexus.ui.sampledrilldown;

import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.Sex;
import nexus.data.SampleData;
import app.nexus.ui.MessagePanel;
import app.nexus.ui.ViolinRenderer;
import app.framework.license.LicenseManager2;
import app.ui.ImageResources;
import chart.ui.continuous.DiagramPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Panel used in the sample drilldown interface, showing per-chromosome overview views of the
 * events of a sample.
 */
class SampleOverviewPanel extends JPanel implements ActionListener {
	/**
	 * Used both as the card name and as the menu item text; the two must match because
	 * actionPerformed shows the card named by the item's action command.
	 */
	private static final String COMBINED_EVENTS_LABEL = "Combined Events";
	/**
	 * Kept so the constructor can call doClick on it, which selects the combined item and shows
	 * its card.
	 */
	private JRadioButtonMenuItem combinedItem;
	private MessagePanel overviewPane;
	JPanel cardPanel;
	/**
	 * These view and panel arrays are indexed like the chromosome array and stay null when their
	 * tab was not built; updateData relies on that null check.
	 */
	SampleMarkerLayer[] allelicViews;
	SampleDrilldownTrack[] cnViews;
	SampleDrilldownTrack[] combinedViews;
	VariantMarkerLayer[] variantViews;
	DiagramPanel[] cnPanels;
	DiagramPanel[] allelicPanels;
	DiagramPanel[] combinedPanels;
	DiagramPanel[] variantPanels;
	/**
	 * Counts only the copy-number, allelic and variant tabs, not the combined one.
	 */
	private int viewCount;

	public SampleOverviewPanel(SampleData sampleData, ActionListener listener, Action action) {
		Sex sex = sampleData.sample.getSex();
		sampleData.sample.getControlGender();
		ChromosomeInfo[] chromosomes = null;
		// chrY is left out for female samples
		if (sex == Sex.Female) chromosomes = sampleData.buildSource.excludeChromosomes(Arrays.asList(new String[] { "chrY" }));
		else chromosomes = sampleData.buildSource.getChromosomes();

		// determine number of columns
		int columns = (int) Math.ceil(chromosomes.length / 2d), rows = 2;
		setLayout(new BorderLayout());
		// Largest chromosome size, used below so every diagram shares one vertical scale.
		int maxSize = 0;

		for (int i = 0; i < chromosomes.length; i++) {
			maxSize = Math.max(maxSize, chromosomes[i].size);
		}
		// The y range runs from 2% below zero to 2% above maxSize; for example, maxSize 1000 gives
		// y from -20 to 1020. The x range is fixed at -2 to 3.
		Rectangle2D.Double bounds = new Rectangle2D.Double(-2, -0.02 * maxSize, 5, 1.04 * maxSize);

		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		cardPanel.setBackground(Color.white);
		overviewPane = new MessagePanel("Sample: " + sampleData.sample.getDisplayName());
		overviewPane.setBackground(Color.white);
		overviewPane.add(cardPanel);
		overviewPane.addLabelBox();
		overviewPane.setPayload(sampleData.sample.getDisplayName() + " Overview");
		add(overviewPane, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		// The empty paintComponent keeps the toolbar from painting its own background behind the
		// buttons.
		JToolBar toolBar = new JToolBar() {
			@Override
			protected void paintComponent(Graphics g) {}
		};
		toolBar.setFloatable(false);
		JMenu viewMenu = new JMenu("View");
		ButtonGroup group = new ButtonGroup();
		menuBar.add(viewMenu);

		toolBar.add(new JButton(action));

		toolBar.addSeparator();
		// Adds a 50-pixel gap before the print button.
		toolBar.addSeparator(new Dimension(50, 1));
		JButton button = new JButton(ImageResources.loadImageIcon("plot_print.gif"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				overviewPane.refresh();
			}
		});
		button.setToolTipText("Print Image");
		toolBar.add(button);
		toolBar.addSeparator();
		toolBar.add(overviewPane.createTask());
		toolBar.addSeparator();

		menuBar.add(toolBar);
		add(menuBar, BorderLayout.NORTH);

		// Tabs are added in a fixed order: copy number, then allelic, then variant. The CardLayout
		// shows the first card added until a menu item fires an action.
		boolean hasCnRegions = sampleData.hasForIndices();
		boolean hasFilteredPositions = sampleData.hasFilteredPositions();
		viewCount = 0;
		if (hasCnRegions) {
			addCnAberrationsTab(sampleData, chromosomes, rows, columns, viewMenu, group, listener, bounds);
			viewCount++;
		}
		if (hasFilteredPositions) {
			addAllelicTab(sampleData, chromosomes, rows, columns, viewMenu, group, listener, bounds, !hasCnRegions);
			viewCount++;
		}
		// The variant tab needs depth values and also requires LicenseManager2.isExportAllowed().
		if (sampleData.hasDepthValues() && LicenseManager2.isExportAllowed()) {
			addVariantTab(sampleData, chromosomes, rows, columns, viewMenu, group, listener, bounds, !hasCnRegions && !hasFilteredPositions);
			viewCount++;
		}

		// With two or more tabs, for example copy number plus allelic, the combined tab is added.
		// doClick fires actionPerformed, so the combined card is both selected and shown.
		if (viewCount > 1) {
			addCombinedTab(sampleData, chromosomes, rows, columns, viewMenu, group, listener, bounds);
			combinedItem.doClick();
		}
	}

	/**
	 * Indicates if at least one valid view has been established.
	 * 
	 * @return <code>true</code> if at least one view was added to the panel, <code>false</code>
	 *         otherwise
	 */
	public boolean hasViews() {
		// Lets callers tell whether the sample had any displayable data at all.
		return viewCount > 0;
	}

	/**
	 * Applies the new data to the views encapsulated in this panel.
	 * 
	 * @param cnRegions map containing the cn values for all events
	 * @param variantRegions map containing the variant values for all events
	 * @param allelicRegions map containing the LOH/allelic values for all events
	 */
	public void updateData(RegionMap<Integer> cnRegions, RegionMap<Integer> allelicRegions, RegionMap<Integer> variantRegions) {
		// Region maps are read by index i, so entry i is paired with the view built for
		// chromosomes[i]. The copy-number branch also reads variantRegions without a null check,
		// so callers that pass cnRegions must pass variantRegions too.
		if (cnRegions != null) {
			if (cnViews != null) {
				for (int i = 0; i < cnViews.length; i++) {
					cnViews[i].setRegions(cnRegions.regionsOf(i), variantRegions.regionsOf(i));
					cnPanels[i].refresh();
				}
			}
		}
		if (allelicViews != null) {
			if (allelicRegions != null) {
				for (int i = 0; i < allelicViews.length; i++) {
					allelicViews[i].setRegions(allelicRegions.regionsOf(i));
					allelicPanels[i].refresh();
				}
			}
		}
		if (variantRegions != null) {
			if (variantViews != null) {
				for (int i = 0; i < variantViews.length; i++) {
					variantViews[i].setVariants(variantRegions.regionsOf(i));
					variantPanels[i].refresh();
				}
			}
		}
		if (combinedViews != null) {
			for (int i = 0; i < combinedViews.length; i++) {
				if (cnRegions != null) combinedViews[i].setRegions(cnRegions.regionsOf(i), variantRegions.regionsOf(i));
				// The combined view's allelic part lives in its renderer, which addCombinedTab set
				// up as a ViolinRenderer.
				if (allelicRegions != null) combinedViews[i].renderer.setRegions(allelicRegions.regionsOf(i));
				combinedPanels[i].refresh();
			}
		}
	}

	/**
	 * A menu item's action command defaults to its text, for example "Allelic Events", and that
	 * text is also the card name passed to show.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		((CardLayout) cardPanel.getLayout()).show(cardPanel, e.getActionCommand());
	}

	private void addCnAberrationsTab(SampleData sampleData, ChromosomeInfo[] chromosomes, int rows, int columns, JMenu viewMenu, ButtonGroup group, ActionListener listener, Rectangle2D bounds) {
		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		// Two rows with ceil(n/2) columns; for example, 23 chromosomes give 12 columns, which
		// leaves the last cell empty.
		panel.setLayout(new GridLayout(rows, columns));
		cnPanels = new DiagramPanel[chromosomes.length];
		cnViews = new SampleDrilldownTrack[chromosomes.length];
		// Empty padding of 10 pixels above and 15 below; each titled border draws the chromosome
		// name centered just below its top edge.
		Border border = BorderFactory.createEmptyBorder(10, 0, 15, 0);
		
		for (int i = 0; i < chromosomes.length; i++) {
			TitledBorder tb = BorderFactory.createTitledBorder(border, chromosomes[i].name, TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			// At build time regions are looked up by chromosome name, while updateData looks them
			// up by index.
			cnViews[i] = new SampleDrilldownTrack(chromosomes[i], sampleData.forIndices.regionsOf(chromosomes[i].name), false, false);
			cnPanels[i] = new DiagramPanel(cnViews[i]);
			cnPanels[i].setBorder(tb);
			cnPanels[i].setBackground(Color.white);
			panel.add(cnPanels[i]);
			addClickHandler(cnPanels[i], listener, i, bounds);
		}

		// The card name must equal the menu item text below for actionPerformed to find this card.
		cardPanel.add(panel, "CN Abberations");
		JRadioButtonMenuItem item = new JRadioButtonMenuItem("CN Abberations");
		item.addActionListener(this);
		viewMenu.add(item);
		group.add(item);
		// setSelected only marks the radio item and fires no action, so it does not change which
		// card is shown.
		item.setSelected(true);
	}

	private void addAllelicTab(SampleData sampleData, ChromosomeInfo[] chromosomes, int rows, int columns, JMenu viewMenu, ButtonGroup group, ActionListener listener, Rectangle2D bounds, boolean select) {
		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new GridLayout(rows, columns));
		allelicPanels = new DiagramPanel[chromosomes.length];
		allelicViews = new SampleMarkerLayer[chromosomes.length];
		Border border = BorderFactory.createEmptyBorder(10, 0, 15, 0);
		int maxSize = 0;
		
		for (int i = 0; i < chromosomes.length; i++) {
			maxSize = Math.max(maxSize, chromosomes[i].size);
			TitledBorder tb = BorderFactory.createTitledBorder(border, chromosomes[i].name, TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			allelicViews[i] = new SampleMarkerLayer(chromosomes[i], sampleData.filteredPositions.regionsOf(chromosomes[i].name));
			allelicPanels[i] = new DiagramPanel(allelicViews[i]);
			allelicPanels[i].setBorder(tb);
			allelicPanels[i].setBackground(Color.white);
			panel.add(allelicPanels[i]);
			addClickHandler(allelicPanels[i], listener, i, bounds);
		}

		cardPanel.add(panel, "Allelic Events");
		JRadioButtonMenuItem item = new JRadioButtonMenuItem("Allelic Events");
		item.addActionListener(this);
		viewMenu.add(item);
		group.add(item);
		item.setSelected(true);
	}

	/**
	 * Gives each diagram the shared model bounds, then turns any mouse click into an ActionEvent
	 * with this panel as source, the chromosome index as id and an empty command.
	 */
	private void addClickHandler(DiagramPanel panel, final ActionListener listener, final int eventId, Rectangle2D bounds) {
		panel.getRange().setModelBounds(bounds);
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				listener.actionPerformed(new ActionEvent(SampleOverviewPanel.this, eventId, ""));
			}
		});
	}

	/**
	 * Each combined track gets the copy-number regions, the depth values when present (otherwise
	 * null) and the position counts. A ViolinRenderer over the filtered positions then replaces
	 * its renderer. The menu item is not selected here; the constructor's doClick does that.
	 */
	private void addCombinedTab(SampleData sampleData, ChromosomeInfo[] chromosomes, int rows, int columns, JMenu viewMenu, ButtonGroup group, ActionListener listener, Rectangle2D bounds) {
		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new GridLayout(rows, columns));
		combinedPanels = new DiagramPanel[chromosomes.length];
		combinedViews = new SampleDrilldownTrack[chromosomes.length];
		Border border = BorderFactory.createEmptyBorder(10, 0, 15, 0);
		int maxSize = 0;
		
		for (int i = 0; i < chromosomes.length; i++) {
			maxSize = Math.max(maxSize, chromosomes[i].size);
			TitledBorder tb = BorderFactory.createTitledBorder(border, chromosomes[i].name, TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			combinedViews[i] = new SampleDrilldownTrack(chromosomes[i], sampleData.forIndices.regionsOf(chromosomes[i].name), false, false,
					sampleData.hasDepthValues() ? sampleData.depthValues.regionsOf(chromosomes[i].name) : null, sampleData.positionCounts);
			combinedViews[i].renderer = new ViolinRenderer(chromosomes[i], sampleData.filteredPositions.regionsOf(chromosomes[i].name), false);
			combinedPanels[i] = new DiagramPanel(combinedViews[i]);
			combinedPanels[i].setBorder(tb);
			combinedPanels[i].setBackground(Color.white);
			panel.add(combinedPanels[i]);
			addClickHandler(combinedPanels[i], listener, i, bounds);
		}

		cardPanel.add(panel, COMBINED_EVENTS_LABEL);
		combinedItem = new JRadioButtonMenuItem(COMBINED_EVENTS_LABEL);
		combinedItem.addActionListener(this);
		viewMenu.add(combinedItem);
		group.add(combinedItem);
	}

	/**
	 * The select flag is true only when neither a copy-number nor an allelic tab was built, so
	 * this item is marked only when it is the sole tab.
	 */
	private void addVariantTab(SampleData sampleData, ChromosomeInfo[] chromosomes, int rows, int columns, JMenu viewMenu, ButtonGroup group, ActionListener listener, Rectangle2D bounds, boolean select) {
		JPanel panel = new JPanel();
		panel.setBackground(Color.white);
		panel.setLayout(new GridLayout(rows, columns));
		variantPanels = new DiagramPanel[chromosomes.length];
		variantViews = new VariantMarkerLayer[chromosomes.length];
		Border border = BorderFactory.createEmptyBorder(10, 0, 15, 0);
		int maxSize = 0;
		
		for (int i = 0; i < chromosomes.length; i++) {
			maxSize = Math.max(maxSize, chromosomes[i].size);
			TitledBorder tb = BorderFactory.createTitledBorder(border, chromosomes[i].name, TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			// Unlike the combined tab, this reads depthValues unconditionally; the constructor
			// calls it only when hasDepthValues is true.
			variantViews[i] = new VariantMarkerLayer(chromosomes[i], sampleData.depthValues.regionsOf(chromosomes[i].name), sampleData.positionCounts);
			variantPanels[i] = new DiagramPanel(variantViews[i]);
			variantPanels[i].setBorder(tb);
			variantPanels[i].setBackground(Color.white);
			panel.add(variantPanels[i]);
			addClickHandler(variantPanels[i], listener, i, bounds);
		}

		cardPanel.add(panel, "Seq. Variant Regions");
		JRadioButtonMenuItem item = new JRadioButtonMenuItem("Seq. Variant Regions");
		item.addActionListener(this);
		viewMenu.add(item);
		group.add(item);
		item.setSelected(select);
	}
}
