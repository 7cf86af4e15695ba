/*
 * Builds a summary view with one small chart for every chromosome of the build, laid out in a
 * two-row grid, and keeps one grid per data kind as a named card in a CardLayout. The constructor
 * always builds the "Copy Number" card. It adds the "Allelic Ratio", "Seq. Variant Regions" and
 * "Expression Results" cards when the matching flags are set. Each chart layers a ViolinRenderer
 * for the chromosome with bar tracks that affine transforms place to its left and right. Every
 * chromosome pane shares one model range and forwards clicks to the supplied Action with the
 * chromosome index and name. Cards are switched through actionPerformed, onMutationSelected and
 * showForFeature, and the seq-variant card is rebuilt whenever its region or entire-gene mode is
 * chosen.
 */
package app.nexus.ui;

import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import app.framework.ProductInfo;
import app.bratetix.ui.SavePlotButton;
import app.nexus.collections.MutationType;
import nexus.data.BuildSource;
import nexus.data.CnvStates;
import bd.nexus.ui.ProfileAggregate;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.ui.options.OptionsManager;
import bd.nexus.ui.vis.BarTrack;
import app.ui.ImagePrinter;
import app.ui.ImageResources;
import chart.ui.continuous.ChartElement;
import chart.ui.continuous.CompositeChart;
import chart.ui.continuous.DiagramPanel;
import chart.ui.continuous.OffsetChart;
import chart.ui.continuous.PolylineLayer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Summary panel showing per-chromosome charts in switchable cards.
 */
public class RegionViewPanel extends JPanel implements ActionListener, SelectionListener {
	/**
	 * Every card grid has this many rows; the column count is derived from it so all chromosomes
	 * fit.
	 */
	private static final int GRID_ROWS = 2;
	
	/**
	 * Holds one grid per card under CardLayout; names passed to add and show must match exactly,
	 * such as "Copy Number" or "Allelic Ratio".
	 */
	private JPanel cardPanel;
	
	private ResultsViewController session;
	/**
	 * Kept after construction because onMutationSelected asks it again for the chromosomes when it
	 * rebuilds the seq-variant grid.
	 */
	private BuildSource probeData;

	/**
	 * Column count shared by every card grid, including grids rebuilt later by onMutationSelected.
	 */
	private int columnCount;

	
	/**
	 * The listener every chromosome pane notifies on click; kept for panes built later by
	 * onMutationSelected.
	 */
	private Action action;

	/**
	 * Model bounds for every chromosome pane, computed once in the constructor from the longest
	 * chromosome and reused by all cards.
	 */
	Rectangle2D range;
	
	/**
	 * Builds the cards in this order: copy number, then the menu bar, then the optional allelic,
	 * seq-variant and expression cards; the copy-number card is added first, so CardLayout shows
	 * it initially.
	 */
	public RegionViewPanel(BuildSource probeData, ResultsViewController session,
			ProjectSampleTableModel sampleTableModel, Action action,
			boolean isAllelicRatio, boolean isSeqVariants, boolean isExpreCheck )
	{
		this.session = session;
		this.probeData = probeData;
		this.action = action;
		
		// Aggregated profile data from which every chart builder reads its region maps and sample
		// count.
		ProfileAggregate genomeData = session.getRenderSettings();
		
		ChromosomeInfo[] chromosomes = probeData.getChromosomes();
		// With 23 chromosomes this gives ceil(11.5) = 12 columns: the first row holds 12 panes and
		// the second 11, leaving one empty cell.
		columnCount = (int)Math.ceil(chromosomes.length / (double)GRID_ROWS);
		
		setLayout(new BorderLayout());
		
		cardPanel = new JPanel();
		
		// Tracks the longest chromosome so the shared range covers it; it stays 0 when there are
		// no chromosomes.
		int max_len = 0;

		// Build chart panels for copy number
		{
			JPanel panel = new JPanel();
			panel.setLayout(new GridLayout(GRID_ROWS, columnCount, 0, 0));
			panel.setBackground(Color.WHITE);
			DiagramPanel[] panes = new DiagramPanel[chromosomes.length];
			ChartElement[] charts = new ChartElement[chromosomes.length];
			
			// A 10-pixel top margin under each title, reused by every pane's titled border.
			Border margin = BorderFactory.createEmptyBorder(10, 0, 0, 0);
			
			// One pane per chromosome, added in array order, so the grid fills left to right and
			// then top to bottom.
			for(int i=0; i < chromosomes.length; i++) {
				max_len = Math.max(max_len, chromosomes[i].size);
				
				charts[i] = buildCopyNumberChart(chromosomes[i], genomeData);
				panes[i] = new DiagramPanel(charts[i]);
				
				Border border = BorderFactory.createTitledBorder(margin, chromosomes[i].name, 
						TitledBorder.CENTER, TitledBorder.BELOW_TOP);
				
				panes[i].setBorder(border);
				panes[i].setBackground(Color.WHITE);
				panel.add(panes[i]);				
			}
			// x runs from -2.0 to 3.0 to hold both mirrored tracks (see buildCopyNumberChart); y
			// runs from 2% below zero to 2% above the longest chromosome, so max_len 1000 gives y
			// from -20 to 1020.
			range = new Rectangle2D.Double(-2.0, -.02 * max_len, 5.0, 1.04 * max_len);
			
			// Listeners are bound in a second loop because range is only known after the first
			// loop has seen every chromosome length.
			for(int i=0; i < chromosomes.length; i++) {
				bindClickListener(panes[i], action, i, chromosomes[i].name, range);
			}
			
			// The layout must be set before the first add, because CardLayout records a card's
			// name only when the component is added.
			cardPanel.setLayout(new CardLayout());
			cardPanel.add(panel, "Copy Number");
		}
		
		// Arrange child components
		add(cardPanel, BorderLayout.CENTER);
		
		// This panel is handed to buildMenu as its listener; actionPerformed shows the card named
		// by an event's command.
		JMenu menu = session.buildMenu("View", this);
				
		JToolBar toolBar = new JToolBar() {
			// The tool bar background is left unpainted
			@Override
			protected void paintComponent(Graphics g) {
			}
		};
		// Keeps the tool bar fixed so it cannot be dragged out of the menu bar.
		toolBar.setFloatable(false);
		
		
		// A 50-pixel-wide separator followed by a default one pads the buttons away from the menu.
		toolBar.addSeparator(new Dimension(50, 1));
		toolBar.addSeparator();
		
		JButton printButton = new JButton(ImageResources.loadImageIcon("plot_print.gif"));
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {				
				// Prints only the card area, not the menu bar above it.
				ImagePrinter.printComponent(cardPanel, true);
			}						
		});
		
		toolBar.add(printButton);
		
		toolBar.addSeparator();
		
		// Add a save button
		SavePlotButton button = new SavePlotButton(cardPanel, 
				OptionsManager.getInstance().getLayoutOptions(), OptionsManager.getInstance());
		// Suggested save name; a data set named Trial gives "Trial Summary".
		button.setFileName(sampleTableModel.getDataSet().getName() + " Summary");
		
		toolBar.add(button);
		
		toolBar.addSeparator();
		
		// The menu and the tool bar share one menu bar, so they sit on a single row at the top.
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		menuBar.add(toolBar);
		
		// Add the component to the top
		add(menuBar, BorderLayout.NORTH);
		
		// Build chart panels for allelic ratio
		if(isAllelicRatio)
			buildAllelicRatioTabs(genomeData, chromosomes, GRID_ROWS, columnCount, action, range);

		// Build chart panels for seq variant
		if(isSeqVariants) {
			// Built in region mode (last argument false); onMutationSelected replaces it when the
			// mode changes.
			RegionTrackPanel stubGridPanel = new RegionTrackPanel(this, "Seq. Variant Regions", genomeData, chromosomes, GRID_ROWS, columnCount, action, range, false);
			
			cardPanel.add(stubGridPanel, "Seq. Variant Regions");
		}
		
		// Build expression ratio
		if(isExpreCheck)
			buildExpressionTabs(genomeData, chromosomes, GRID_ROWS, columnCount, action, range);
		
		// When the display settings report a tertiary effect, the seq-variant grid is rebuilt in
		// region mode and shown instead of the copy-number card; this adds that card even when
		// isSeqVariants was false.
		if(session.getDisplayModel().getRenderSettings().hasTertiaryEffect()) {
			onMutationSelected("Seq. Variant Regions");
		}
	}
	
	@Override
	public void onMutationSelected(String mutation) {
		// Shows the card with the given name; CardLayout.show does nothing for a name that has no
		// card.
		CardLayout layout = (CardLayout)cardPanel.getLayout();
		
		if("Seq. Variant Entire Gene".equals(mutation) || "Seq. Variant Regions".equals(mutation)) {
			// The seq-variant grid fixes its mode when it is built, so switching between region
			// and entire-gene needs a new grid. This removes any existing seq-variant grid.
			// Adding the new grid under the same name makes CardLayout map that name to it.
			for(Component c : cardPanel.getComponents()) {
				if(c instanceof RegionTrackPanel)
					cardPanel.remove(c);
			}
			
			// Both seq-variant names map to the one card name, and only the last argument differs:
			// it is true for entire-gene mode.
			RegionTrackPanel stubPanel = new RegionTrackPanel(this, "Seq. Variant Regions", session.getRenderSettings(), probeData.getChromosomes(), GRID_ROWS, columnCount, action, range, "Seq. Variant Entire Gene".equals(mutation));
			cardPanel.add(stubPanel, "Seq. Variant Regions");
			
			// Shown after the add, so the name resolves to the new grid.
			layout.show(cardPanel, "Seq. Variant Regions");
		} else {
			// Easy case
			layout.show(cardPanel, mutation);
		}
	}
	
	/**
	 * Maps a feature label to its card. Seq-variant picks region or entire-gene mode from the
	 * display model, the two CNV labels from CnvStates pick copy number, and the three allelic
	 * labels pick the allelic-ratio card; any other feature leaves the current card showing.
	 */
	public void showForFeature(String feature) {
		// Figure out the panel to show
		if("Seq. Variant".equals(feature)) {
			// Show the entire gene view if the display model asks for it
			if(!session.getDisplayModel().isEntireGene())
				onMutationSelected("Seq. Variant Regions");
			else
				onMutationSelected("Seq. Variant Entire Gene");
		} else if(CnvStates.getLabel(1).equals(feature) || CnvStates.getLabel(-1).equals(feature)) {
			onMutationSelected("Copy Number");
		} else if("Allelic Loss".equals(feature) || "Allelic Imbalance".equals(feature) || "LOH".equals(feature)) {
			onMutationSelected("Allelic Ratio");
		}
	}
	
	/**
	 * Satisfies SelectionListener by handing back this panel itself.
	 */
	@Override
	public JComponent asComponent() {
		return this;
	}
	
	/**
	 * Builds the "Allelic Ratio" card from allelic-ratio charts, using the range computed for the
	 * copy-number card.
	 */
	private void buildAllelicRatioTabs(ProfileAggregate genomeData, ChromosomeInfo[] chroms, int rows, int cols, Action action, final Rectangle2D range) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(rows, cols, 0, 0));
		panel.setBackground(Color.WHITE);
		DiagramPanel[] panes = new DiagramPanel[chroms.length];
		ChartElement[] charts = new ChartElement[chroms.length];
		
		Border margin = BorderFactory.createEmptyBorder(10, 0, 0, 0);
		int max_len = 0;
		
		for(int i=0; i < chroms.length; i++) {
			max_len = Math.max(max_len, chroms[i].size);
			
			Border border = BorderFactory.createTitledBorder(margin, chroms[i].name, 
					TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			
			charts[i] = buildAllelicRatioChart(chroms[i], genomeData);
			
			panes[i] = new DiagramPanel(charts[i]);
			panes[i].setBorder(border);
			panes[i].setBackground(Color.WHITE);
			panel.add(panes[i]);
			
			// Unlike the copy-number card, binding happens in the same loop because range arrives
			// already computed.
			bindClickListener(panes[i], action, i, chroms[i].name, range);
		}
		
		// The card name must match the one showForFeature passes, "Allelic Ratio".
		cardPanel.add(panel, "Allelic Ratio");
	}

	/**
	 * Builds the "Expression Results" card from expression charts, using the range computed for the
	 * copy-number card.
	 */
	private void buildExpressionTabs(ProfileAggregate genomeData, ChromosomeInfo[] chroms, int rows, int cols, Action action, final Rectangle2D range) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(rows, cols, 0, 0));
		panel.setBackground(Color.WHITE);
		DiagramPanel[] panes = new DiagramPanel[chroms.length];
		ChartElement[] charts = new ChartElement[chroms.length];
		
		Border margin = BorderFactory.createEmptyBorder(10, 0, 0, 0);
		int max_len = 0;
		
		for(int i=0; i < chroms.length; i++) {
			max_len = Math.max(max_len, chroms[i].size);
			
			Border border = BorderFactory.createTitledBorder(margin, chroms[i].name, 
					TitledBorder.CENTER, TitledBorder.BELOW_TOP);
			
			charts[i] = buildExpressionChart(chroms[i], genomeData);
			
			panes[i] = new DiagramPanel(charts[i]);
			panes[i].setBorder(border);
			panes[i].setBackground(Color.WHITE);
			panel.add(panes[i]);
			
			bindClickListener(panes[i], action, i, chroms[i].name, range);
		}
		
		// Only a caller passing this exact name, through actionPerformed or onMutationSelected,
		// shows this card; showForFeature maps no feature to it.
		cardPanel.add(panel, "Expression Results");
	}

	/**
	 * Gives a pane the shared model range and makes a click on it call listener with an event
	 * whose source is this panel, whose id is the chromosome index (the int parameter named
	 * action) and whose command is the chromosome name. Clicking the third pane of a grid sends id
	 * 2.
	 */
	private void bindClickListener(DiagramPanel pane, final ActionListener listener, final int action, final String command, final Rectangle2D range) {
		pane.getRange().setModelBounds(range);
		
		pane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				listener.actionPerformed(new ActionEvent(RegionViewPanel.this, action, command));
			}
		});
	}
	
	// ActionListener implementation
	@Override
	public void actionPerformed(ActionEvent evt) {
		((CardLayout)cardPanel.getLayout()).show(cardPanel, evt.getActionCommand());
	}
	
	/**********************************************************************/
	/* Various private methods for constructing the different chart types */
	/**********************************************************************/
	
	private static ChartElement buildCopyNumberChart(ChromosomeInfo chrom, ProfileAggregate genomeData) {
		
		// Layers the violin with the gain/loss track on the right and, unless the product code is
		// "NM", the cnGains/cnLosses track mirrored on the left.
		ViolinRenderer violin = new ViolinRenderer(chrom, false);
		ColorScheme colors = ColorScheme.defaults();
		
		// buildDualTrack takes the upper color first, so gainColor paints the gains and lossColor
		// the losses.
		ChartElement upperTrack = buildDualTrack(genomeData.source, chrom.name, genomeData.gains, genomeData.losses, genomeData.sampleCount,
				chrom.size, colors.gainColor, colors.lossColor);
		ChartElement lowerTrack = buildDualTrack(genomeData.source, chrom.name, genomeData.cnGains, genomeData.cnLosses, genomeData.sampleCount,
				chrom.size, colors.lohColor, colors.imbalanceColor);

		// Scale is applied before translate, so x' = 1.75x + 1.25 and a track spanning x 0 to 1
		// lands on 1.25 to 3.0, the right edge of the shared range.
		AffineTransform rtransform = AffineTransform.getTranslateInstance(1.25, 0.00);
		rtransform.concatenate(AffineTransform.getScaleInstance(1.75, 1.0));
		
		// Mirrors the right-hand placement: x' = -1.75x - 0.25, so 0 to 1 lands on -0.25 to -2.0,
		// the left edge of the range; the band from -0.25 to 1.25 stays free of tracks.
		AffineTransform ltransform = AffineTransform.getTranslateInstance(-.25, 0.00);
		ltransform.concatenate(AffineTransform.getScaleInstance(-1.75, 1.0));
		
		OffsetChart upperOffsetTrack = new OffsetChart(upperTrack, rtransform);
		OffsetChart lowerOffsetTrack = new OffsetChart(lowerTrack, ltransform);
		
		
		// With product code "NM" only the violin and the right-hand track are drawn.
		return new CompositeChart(
				"NM".equals(ProductInfo.getProductCodeStatic()) ? new ChartElement[] { 
						violin, upperOffsetTrack 
					}
					:
					new ChartElement[] {
					violin, upperOffsetTrack, lowerOffsetTrack
				});
	}

	/**
	 * Stacks a grey axis and two BarTracks for one chromosome; the axis polyline runs from (1,0)
	 * to (0,0) and then up to (0,ref_len), a unit tick at the base plus a line the chromosome's
	 * length.
	 */
	private static ChartElement buildDualTrack(BuildSource genomeData, String chrom,
			RegionMap<Integer> upperMap, RegionMap<Integer> lowerMap, int bin_count, int ref_len, Color upperColor, Color lowerColor) 
	{
		// construct the component charts
		List<ChartElement> charts = new ArrayList<ChartElement>();		
		
		// Add the axis line
		charts.add(new PolylineLayer(
				new double[] { 1.0, 0.0, 0.0 },
				new double[] { 0.0, 0.0, ref_len },
				new Color(220, 220, 220)));
		
		// Reciprocal of the sample count: 40 samples give 0.025, and 40 such steps add up to 1.0,
		// the width of the axis tick. A count of 0 yields infinity rather than an exception.
		double bin_size = 1.0 / bin_count;
		
		// Add the upper chart
		{
			// Both tracks read from the same BuildSource and use white as their second color.
			BarTrack<Integer> track = new BarTrack<Integer>(genomeData, upperMap, bin_size, upperColor, Color.WHITE, true);
			track.setLabel(chrom);
			charts.add(track);
		}
		
		// Add the lower chart
		{
			BarTrack<Integer> track = new BarTrack<Integer>(genomeData, lowerMap, bin_size, lowerColor, Color.WHITE, true);
			track.setLabel(chrom);
			charts.add(track);
		}
		
		return new CompositeChart(charts);
	}

	/**
	 * Places the paired total-loss/LOH track on the mirrored left side and the imbalance track on
	 * the right, using the same transforms as buildCopyNumberChart.
	 */
	private ChartElement buildAllelicRatioChart(ChromosomeInfo chr, ProfileAggregate genomeData) {
		ViolinRenderer violin = new ViolinRenderer(chr, false);
		
		ChartElement lowerTrack = buildSingleTrack(genomeData.source, chr.name, genomeData.imbalance, genomeData.sampleCount,
				chr.size);
		ChartElement upperTrack = buildPairedTrack(genomeData.source, chr.name, genomeData.totalLoss, genomeData.loh, genomeData.sampleCount,
				chr.size);
		
		AffineTransform rtransform = AffineTransform.getTranslateInstance(1.25, 0.00);
		rtransform.concatenate(AffineTransform.getScaleInstance(1.75, 1.0));
		
		AffineTransform ltransform = AffineTransform.getTranslateInstance(-.25, 0.00);
		ltransform.concatenate(AffineTransform.getScaleInstance(-1.75, 1.0));
		
		OffsetChart upperOffsetTrack = new OffsetChart(upperTrack, ltransform);
		OffsetChart lowerOffsetTrack = new OffsetChart(lowerTrack, rtransform);
		
		return new CompositeChart(violin, lowerOffsetTrack, upperOffsetTrack);
	}
	
	/**
	 * Like one half of buildDualTrack: a single BarTrack over the axis, in the palette's primary
	 * and secondary colors.
	 */
	private ChartElement buildSingleTrack(BuildSource genomeData, String chrom,
			RegionMap<Integer> map, int bin_count, int ref_len) {

		// construct the component charts
		List<ChartElement> charts = new ArrayList<ChartElement>();		
		
		// Add the axis line
		charts.add(new PolylineLayer(
				new double[] { 1.0, 0.0, 0.0 },
				new double[] { 0.0, 0.0, ref_len },
				new Color(220, 220, 220)));
		
		// Add the chart
		double bin_size = 1.0 / bin_count;
		ColorPalette colors = ColorPalette.getInstance();
		
		BarTrack<Integer> track = new BarTrack<Integer>(genomeData, map, bin_size, colors.primary, colors.secondary, true);
		track.setLabel(chrom);
		charts.add(track);
		
		return new CompositeChart(charts);
	}
	
	/**
	 * Two BarTracks over one axis: upperMap in the secondary color and lowerMap in the tertiary
	 * color, both with primary as their second color.
	 */
	private ChartElement buildPairedTrack(BuildSource genomeData, String chrom,
			RegionMap<Integer> upperMap, RegionMap<Integer> lowerMap, int bin_count, int ref_len) {

		// construct the component charts
		List<ChartElement> charts = new ArrayList<ChartElement>();		
		
		// Add the axis line
		charts.add(new PolylineLayer(
				new double[] { 1.0, 0.0, 0.0 },
				new double[] { 0.0, 0.0, ref_len },
				new Color(220, 220, 220)));
		
		// Add the charts
		double bin_size = 1.0 / bin_count;
		ColorPalette colors = ColorPalette.getInstance();
		
		BarTrack<Integer> upperTrack = new BarTrack<Integer>(genomeData, upperMap, bin_size, colors.secondary, colors.primary, true);
		BarTrack<Integer> lowerTrack = new BarTrack<Integer>(genomeData, lowerMap, bin_size, colors.tertiary, colors.primary, true);
		
		upperTrack.setLabel(chrom);
		lowerTrack.setLabel(chrom);
		
		charts.add(upperTrack);
		charts.add(lowerTrack);
		
		return new CompositeChart(charts);
	}
	
	/**
	 * Builds the expression chart from the negative and positive fold-change maps, each drawn in
	 * its own single-color track.
	 */
	private ChartElement buildExpressionChart(ChromosomeInfo chr, ProfileAggregate genomeData) {
		ViolinRenderer violin = new ViolinRenderer(chr, false);
		
		ChartElement lowerTrack = buildBlueTrack(genomeData.source, chr.name, genomeData.negativeFoldChanges, genomeData.sampleCount,
				chr.size);
		ChartElement upperTrack = buildRedTrack(genomeData.source, chr.name, genomeData.positiveFoldChanges, genomeData.sampleCount,
				chr.size);
		
		AffineTransform rtransform = AffineTransform.getTranslateInstance(1.25, 0.00);
		rtransform.concatenate(AffineTransform.getScaleInstance(1.75, 1.0));
		
		AffineTransform ltransform = AffineTransform.getTranslateInstance(-.25, 0.00);
		ltransform.concatenate(AffineTransform.getScaleInstance(-1.75, 1.0));
		
		// The positive fold-change track goes on the mirrored left side and the negative one on
		// the right.
		OffsetChart upperOffsetTrack = new OffsetChart(upperTrack, ltransform);
		OffsetChart lowerOffsetTrack = new OffsetChart(lowerTrack, rtransform);
		
		return new CompositeChart(violin, lowerOffsetTrack, upperOffsetTrack);
	}
	
	private ChartElement buildBlueTrack(BuildSource genomeData, String chrom,
			RegionMap<Integer> map, int bin_count, int ref_len) {

		// construct the component charts
		List<ChartElement> charts = new ArrayList<ChartElement>();		
		
		// Add the axis line
		charts.add(new PolylineLayer(
				new double[] { 1.0, 0.0, 0.0 },
				new double[] { 0.0, 0.0, ref_len },
				new Color(220, 220, 220)));
		
		// Add the chart
		double bin_size = 1.0 / bin_count;
		
		// Blue is passed as both colors, so both parts of each bar look the same.
		BarTrack<Integer> track = new BarTrack<Integer>(genomeData, map, bin_size, Color.BLUE, Color.BLUE, true);
		track.setLabel(chrom);
		charts.add(track);
		
		return new CompositeChart(charts);
	}
	
	private ChartElement buildRedTrack(BuildSource genomeData, String chrom,
			RegionMap<Integer> map, int bin_count, int ref_len) {

		// construct the component charts
		List<ChartElement> charts = new ArrayList<ChartElement>();		
		
		// Add the axis line
		charts.add(new PolylineLayer(
				new double[] { 1.0, 0.0, 0.0 },
				new double[] { 0.0, 0.0, ref_len },
				new Color(220, 220, 220)));
		
		// Add the chart
		double bin_size = 1.0 / bin_count;
		
		// Red is passed as both colors, matching buildBlueTrack.
		BarTrack<Integer> track = new BarTrack<Integer>(genomeData, map, bin_size, Color.RED, Color.RED, true);
		track.setLabel(chrom);
		charts.add(track);
		
		return new CompositeChart(charts);
	}
	
	/**
	 * Grid of per-chromosome region tracks, one series per menu label.
	 */
	private class RegionTrackPanel extends JPanel {
		/**
		 * Kept so buildRegionSeries can look up each mutation's region map and sample count.
		 */
		private final ProfileAggregate genomeData;
		private final ChromosomeInfo[] chromosomes;
		
		/**
		 * Fixed at construction and selects reverse or forward profiles for every series; changing
		 * mode needs a new panel, which onMutationSelected builds.
		 */
		private final boolean isEntireGene;
		
		/**
		 * Builds the same grid as the other cards, but binds clicks through the outer panel passed
		 * in, so click events carry that panel as their source.
		 */
		public RegionTrackPanel(RegionViewPanel panel, String name,
				ProfileAggregate genomeData, ChromosomeInfo[] chromosomes,
				int grid_rows, int grid_cols, Action action, Rectangle2D range,
				boolean isEntireGene) {
			
			this.genomeData = genomeData;
			this.chromosomes = chromosomes;
			
			this.isEntireGene = isEntireGene;
			
			setLayout(new GridLayout(grid_rows, grid_cols, 0, 0));
			setBackground(Color.WHITE);
			
			DiagramPanel[] panes = new DiagramPanel[chromosomes.length];
			ChartElement[] charts = new ChartElement[chromosomes.length];
			
			Border margin = BorderFactory.createEmptyBorder(10, 0, 0, 0);
			int max_len = 0;
			
			for(int i=0; i < chromosomes.length; i++) {
				max_len = Math.max(max_len, chromosomes[i].size);
				
				Border border = BorderFactory.createTitledBorder(margin, chromosomes[i].name, 
						TitledBorder.CENTER, TitledBorder.BELOW_TOP);
				
				charts[i] = buildRegionTrack( chromosomes[i]);
				
				panes[i] = new DiagramPanel(charts[i]);
				panes[i].setBorder(border);
				panes[i].setBackground(Color.WHITE);
				add(panes[i]);
				
				panel.bindClickListener(panes[i], action, i, chromosomes[i].name, range);
			}
		}
		
		/**
		 * Overlays one series per menu label, all under the same transform x' = 3.5x - 0.75, which
		 * maps 0 to 1 onto -0.75 to 2.75; the violin alone is shifted 2.0 to the left.
		 */
		private ChartElement buildRegionTrack( ChromosomeInfo chromosome) {
			AffineTransform at = AffineTransform.getTranslateInstance(-.75, 0.00);
			at.concatenate(AffineTransform.getScaleInstance(3.5, 1.0));
			
			AffineTransform mat = AffineTransform.getTranslateInstance(-.25, 0.00);
			mat.concatenate(AffineTransform.getScaleInstance(-1.75, 1.0));

			List<ChartElement> series = new ArrayList<ChartElement>();
			
			ViolinRenderer violin = new ViolinRenderer(chromosome, false);
			AffineTransform azt = AffineTransform.getTranslateInstance(-2.00, 0.00);
			series.add(new OffsetChart(violin, azt));
			
			
			// Menu label order sets series order, and each series takes its color from its label
			// through MutationType.
			for(int i=0; i < session.getMenuLabels().size(); i++) {
				Color primColor = MutationType.colorForName(session.getMenuLabels().get(i));
				
				// The same color is used for both parts of each bar.
				Color secunColor = primColor;
				
				ChartElement tc;
				tc = buildRegionSeries(i, chromosome, primColor, secunColor);
				
				series.add(new OffsetChart(tc, at));
			}
			
			return new CompositeChart(series);
		}
		
		/**
		 * Builds one label's series: an axis plus a BarTrack over that label's map, with a
		 * secondary source describing its overlap with the labels that follow it.
		 */
		private ChartElement buildRegionSeries(int index, ChromosomeInfo chromosome, Color primaryColor, Color secondaryColor) {
			String chrom = chromosome.name;
			int ref_len = chromosome.size;
			
			String mutation = session.getMenuLabels().get(index);
			// Entire-gene mode reads profileForReverse, and region mode reads profileFor.
			RegionMap<Integer> map = isEntireGene ? genomeData.profileForReverse(mutation) : genomeData.profileFor(mutation);
			
			// construct the component charts
			List<ChartElement> charts = new ArrayList<ChartElement>();		
			
			// Add the axis line
			charts.add(new PolylineLayer(
					new double[] { 1.0, 0.0, 0.0 },
					new double[] { 0.0, 0.0, ref_len },
					new Color(220, 220, 220)));
			
			// Add the upper chart
			{
				// Per-sample step; 20 samples give 0.05.
				double bin_size = 1.0 / genomeData.sampleCount;
				
				BarTrack<Integer> bar = new BarTrack<Integer>(genomeData.source, map, bin_size, primaryColor, secondaryColor, true);
				// The overlap source depends on this series' index and on the mode, so reordering
				// the menu labels changes what each series shows as overlap.
				bar.setSecondarySource(genomeData.overlapWithFollowing(session.getMenuLabels(), index, isEntireGene));
				bar.setLabel(chrom);
				
				charts.add(bar);
			}
			
			return new CompositeChart(charts);
		}
	}
	
}
