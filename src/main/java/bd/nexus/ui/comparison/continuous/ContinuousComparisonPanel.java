/*
 * Builds a Swing panel that stacks a range-lookup control, a shared axis track and two charts in
 * one grid, with a toolbar above and a hidden chromosome selector below. Each chart draws its
 * track through a composite with the same axis layer, and vertical zoom is limited to the union of
 * both tracks' y bounds. Chromosome changes go through setLabel to the selector, whose action
 * sends the name to every registered LabelSetter and to the message body. Each toolbar toggle runs
 * a matching tool on both charts, and search results pan both charts' x ranges together.
 */
package bd.nexus.ui.comparison.continuous;

import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;
import genome.model.ChromosomeInfo;
import genome.model.RegionList;
import nexus.data.BuildSource;
import app.nexus.ui.CnvQueryView;
import app.nexus.ui.GenomeTrackPanel;
import app.nexus.ui.SearchPanel;
import app.nexus.ui.LookupRangePanel;
import app.nexus.ui.MessagePanel;
import bd.nexus.ui.options.ResultsViewOptions;
import bd.nexus.ui.vis.ChromosomeRangeLayer;
import bd.nexus.ui.vis.CompositeLayer;
import bd.nexus.ui.vis.Track;
import bd.nexus.ui.vis.LabelSetter;
import app.ui.ImageResources;
import chart.ui.continuous.TickBorder;
import chart.ui.continuous.BoundedRange;
import chart.ui.continuous.DiagramPanel;
import app.ui.continuous.event.TransformedMouseEvent;
import chart.ui.continuous.ChartElement;
import app.ui.continuous.tool.PanTool;
import app.ui.continuous.tool.ToolController;
import app.ui.continuous.tool.ZoomTool;
import app.util.AppException;
import app.util.Transformer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class ContinuousComparisonPanel extends JPanel implements LabelSetter {
	
	/**
	 * Left margin shared by the controls, the axis track and both tick borders, so every row's
	 * plot area starts at the same x.
	 */
	private static final int LEFT_INSET = 100;
	private static final int TOP_INSET = 0;

	/**
	 * Tooltip number format with one to two decimals, e.g. 3.456 gives "3.46" and 3 gives "3.0".
	 */
	private static DecimalFormat format = new DecimalFormat("##0.0#");
	
	private JPanel gridPanel;
	
	private BuildSource source;
	/**
	 * Everything that receives the chromosome name in broadcastSelection; update swaps the chart
	 * layers in and out of this list.
	 */
	private ArrayList<LabelSetter> listeners = new ArrayList<LabelSetter>();
	
	private JComboBox selector;
	private LookupRangePanel controls;
	DiagramPanel upperChart, lowerChart, unusedChart, settings;
	
	
	
	private MessagePanel body = new MessagePanel("");
	/**
	 * Union of both tracks' vertical bounds, computed once in the constructor; used as fixed
	 * limits for vertical zoom and not recomputed by update.
	 */
	private double minY;
	private double maxY;
	private Track upperVis;
	private Track axis;
	private Track lowerVis;
	
	
	public ContinuousComparisonPanel(BuildSource source, Track upper, Track lower) {
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setBackground(Color.white);
		
		// data panels
		this.source = source;
		this.gridPanel = new JPanel();
		this.gridPanel.setBackground(Color.WHITE);
		this.gridPanel.setLayout(new GridBagLayout());
		
		// controls
		{
			// Controls get the shared left inset and a 20-pixel bottom gap.
			Insets i = new Insets(TOP_INSET, LEFT_INSET, 20, 0);
			controls = new LookupRangePanel(source, i, this.gridPanel);
		}
		// The range controls also take part in chromosome broadcasts.
		listeners.add(controls);

		// Row 0: controls stretch horizontally but take no extra vertical space.
		GridBagConstraints c = new GridBagConstraints();
		{	
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			this.gridPanel.add(controls, c);
		}
		
		// axis panel
		axis = ChromosomeRangeLayer.create(source, null, false);
		{
			// Row 1: an axis-only track panel, registered for chromosome changes and with its view
			// added as a series of the range controls.
			GenomeTrackPanel u = new GenomeTrackPanel(source, LEFT_INSET, TOP_INSET, axis);
			listeners.add(u);
			u.setBackground(Color.WHITE);
			u.applyOptions((ResultsViewOptions)null);
			
			// grid panel
			c = new GridBagConstraints();
			c.gridy = 1;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			controls.addSeries(u.getView());
			controls.setLabel((java.lang.String)null);
			this.gridPanel.add(u, c);
		}
		
		// upper-chart panel
		{
			// determine y axis
			Rectangle2D d = upper.getBounds();
			Rectangle2D d1 = lower.getBounds();
			minY = Math.min(d.getMinY(), d1.getMinY());
			maxY = Math.max(d.getMaxY(), d1.getMaxY());
			
			// The upper track is layered with the same axis layer; the composite is registered so
			// it gets chromosome changes.
			upperVis = new CompositeLayer(axis, upper);
			listeners.add(upperVis);
			upperChart = new DiagramPanel(upperVis, false, true);
			upperChart.setBackground(Color.WHITE);
			// 15-pixel top and bottom margins plus the shared left inset keep the tick labels
			// aligned with the axis row.
			upperChart.setBorder(new TickBorder(upperChart.getRange(), new Insets(15, LEFT_INSET, 15, 0), 50));
			upperChart.setTooltipProvider(labelFor(upper));
			controls.addSeries(upperChart.getRange());
			
			// grid panel
			c = new GridBagConstraints();
			c.gridy = 2;
			c.fill = GridBagConstraints.BOTH;
			// Both chart rows have weighty 1, so they split the extra height equally while rows 0
			// and 1 stay at their preferred height.
			c.weighty = 1;
			this.gridPanel.add(upperChart, c);
		}

	
		// lower panel
		{
			lowerVis = new CompositeLayer(axis, lower);
			listeners.add(lowerVis);
			lowerChart = new DiagramPanel(lowerVis, false, true);
			
			lowerChart.setBackground(Color.WHITE);
			lowerChart.setBorder(new TickBorder(lowerChart.getRange(), new Insets(15, LEFT_INSET, 15, 0), 50));
			lowerChart.setTooltipProvider(labelFor(lower));
			controls.addSeries(lowerChart.getRange());
			
			// grid panel
			c = new GridBagConstraints();
			c.gridy = 3;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1;
			this.gridPanel.add(lowerChart, c);
		}

		// add components into layout 
		this.setLayout(new BorderLayout());
		
		body.add(gridPanel);
		body.add(body.createBox(5), "span");
		
		// The toolbar sits inside a menu bar placed at the top of the panel.
		JMenuBar menuBar = new JMenuBar();
		JToolBar toolBar = new JToolBar();
		{
			toolBar.setFloatable(false);
			toolBar.addSeparator( new Dimension( 50, 1 ) );
			populateToolBar(toolBar, upperChart, lowerChart, controls);
			menuBar.add(toolBar);
			
		}
		
		this.add(menuBar, BorderLayout.NORTH);
		this.add(body, BorderLayout.CENTER);
		
		// selector
		{
			JPanel app = new JPanel();
			// Lists the source's names and starts hidden; while hidden, selectedItem returns null.
			selector = new JComboBox(source.getNames());
			selector.setVisible(false);
			// Each selection sent through the combo box goes to broadcastSelection.
			selector.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					java.lang.String n = selector.getSelectedItem().toString();
					broadcastSelection(n);
				}
			});
			app.setLayout(new BorderLayout());
			app.add(selector, BorderLayout.WEST);
			this.add(app, BorderLayout.SOUTH);
		}
	}

	/**
	 * Replaces both charts' composite layers but keeps the shared axis. The old composites leave
	 * the listener list so they no longer get labels, and each new one gets the current selection
	 * at once because it missed earlier broadcasts.
	 */
	public void update(Track upper, Track lower) {
		// first
		listeners.remove(upperVis);
		upperVis = new CompositeLayer(axis, upper);
		listeners.add(upperVis);
		upperVis.setLabel(selectedItem());
		upperChart.setContent(upperVis);
		upperChart.setTooltipProvider(labelFor(upper));

		// second
		listeners.remove(lowerVis);
		lowerVis = new CompositeLayer(axis, lower);
		listeners.add(lowerVis);
		lowerVis.setLabel(selectedItem());
		lowerChart.setContent(lowerVis);
		lowerChart.setTooltipProvider(labelFor(lower));

	}
	
	/**
	 * Tooltip that asks the given element to describe the point under each mouse event.
	 */
	private Transformer<TransformedMouseEvent, java.lang.String> labelFor(final ChartElement element) {
		return new Transformer<TransformedMouseEvent, java.lang.String>() {
			@Override
			public java.lang.String apply(TransformedMouseEvent param) {
				return element.describe(param);
			}
		};
	}
	
	private Transformer<TransformedMouseEvent, java.lang.String> tooltipFor(final java.lang.String noMatch, final DiagramPanel chart, final RegionMap<ContinuousResultImpl> map) {
		
		return new Transformer<TransformedMouseEvent, java.lang.String>() {
			
			@Override
			public java.lang.String apply(TransformedMouseEvent param) {
				// Points left of the chart's model bounds return the noMatch text.
				final double x = param.getTransformedX();
				if (x < ((DiagramPanel) param.getComponent()).getRange().getModelBounds().getMinX()) return noMatch;
				
				// One screen pixel in model units, e.g. scaleX 0.01 gives width 100, used as the
				// overlap tolerance.
				double width = 1.0 / param.getTransform().getScaleX();
				GenomicRange range = source.pointRange(selectedItem(), x);
				final RegionList hits = map.regionsOverlapping(range, width);
				// Shows the first overlapping region's in and out means; no overlap gives null.
				if (hits.size() > 0) {
					ContinuousResultImpl value = (ContinuousResultImpl) hits.get(0).getValue();
					return "<html>" + 
							"in  :" + format.format(value.inMean) + "<br>" + 
							"out :" + format.format(value.outMean) +  
							"</html>";
				} else {
					return null;
				}
			}
		};
	}
	
	/**
	 * Adds the zoom and pan toggles, a drill-down button, the print button, the body's task and a
	 * search box.
	 */
	private void populateToolBar(JToolBar toolBar, final DiagramPanel left, final DiagramPanel right, final LookupRangePanel g) {
		List<JToggleButton> zoomButtons = createZoomButtons(left, right, g);
		if ( zoomButtons.size() > 0 ) {
			// The button group keeps only one tool toggled at a time.
			ButtonGroup group = new ButtonGroup();
			for ( JToggleButton button : zoomButtons ) {
				toolBar.add( button );
				group.add( button );
			}
			final JToggleButton firstButton = zoomButtons.get( 0 );
			// The first tool is clicked later on the event queue, after the constructor has
			// returned.
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					firstButton.doClick();						
				}

			} );
		}
		
		toolBar.addSeparator( new Dimension( 3, 1 ) );
		
		toolBar.addSeparator( );

		toolBar.addSeparator( new Dimension( 3, 1 ) );
		toolBar.add(createDrillDownButton());
		toolBar.addSeparator( new Dimension( 3, 1 ) );
		
		toolBar.addSeparator( );
		
		toolBar.addSeparator( new Dimension( 3, 1 ) );
		{
			JButton printButton = new JButton( ImageResources.loadImageIcon( "plot_print.gif" ) );
			printButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					body.refresh();
				}
			});
			toolBar.add( printButton ) ;
		}
		
		toolBar.add(body.createTask());
		{
			SearchPanel search = new SearchPanel(source) {
				
				@Override
				protected void onResultSelected(java.lang.String chromosome, double start, double end) {
					// Example: a hit at 1000..2000 pans to 1000.0001..1999.9999.
					double eps = 0.0001;
					double offset = genome.getLengthOf(chromosome);
					ChromosomeInfo info = genome.getChromosome(chromosome);
					// Out-of-range hits throw before either chart moves.
					if (start < info.minStart || end > info.maxEnd) {
						throw new AppException(outOfRangeMessage(info));
					}
					// With a chromosome selected, the label switches to the hit's chromosome and
					// chromosome-local positions are used. Otherwise positions are shifted by the
					// value genome.getLengthOf returns, e.g. offset 5000 and hit 100..200 give
					// 5100.0001..5199.9999.
					if (getChromosomeName() != null) {
						ContinuousComparisonPanel.this.setLabel(chromosome);
						ContinuousComparisonPanel.this.setRange(start + eps, end - eps);
					} else {
						ContinuousComparisonPanel.this.setRange(offset + start + eps, offset + end - eps);
					}
					
				}
				
				@Override
				protected java.lang.String getChromosomeName() {
					return selectedItem();
				}
			};
			toolBar.add( new JToolBar.Separator( new Dimension( 50, 1 ) ) );
			toolBar.add( search );
		}
		
	
	}
	
	/**
	 * Pans both charts to the same x interval so they stay aligned.
	 */
	private void setRange(double b, double e) {
		upperChart.getRange().panX(b, e);
		lowerChart.getRange().panX(b, e);
	}
	
	/**
	 * Opens a CnvQueryView over the controls' current start and end, split across chromosomes; the
	 * top-level ancestor must be a JFrame for the cast.
	 */
	protected JButton createDrillDownButton() {
		JButton button = new JButton( ImageResources.loadImageIcon( "drill_down.gif" ) );
		button.setToolTipText( "Drill Down" );
		final ContinuousComparisonPanel panel = this;
		button.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				CnvQueryView.show( (JFrame) panel.getTopLevelAncestor(), getPoints() );
			}
		} );
		return button;
	}	
	
	private GenomicRange[] getPoints() {
		return source.splitAcrossChromosomes(selectedItem(), controls.getStart(), controls.getEnd());
	}


	/**
	 * Each chart gets its own ToolController, registered as listener and overlay. Each button
	 * pairs one action per controller, in the order horizontal zoom, vertical zoom, pan, so the
	 * first is the default tool. Vertical zoom is bounded by minY..maxY.
	 */
	private List<JToggleButton> createZoomButtons(final DiagramPanel left, final DiagramPanel right, final LookupRangePanel g) {
		final ToolController b1 = new ToolController(left);
		left.addListener(b1);
		left.setOverlay(b1.getStateManager());
		
		final ToolController b2 = new ToolController(right);
		right.addListener(b2);
		right.setOverlay(b2.getStateManager());

		JToggleButton button1 = createToggleButton( 
			b1.createAction( new ZoomTool( left, true, g.getRangeModel(), false, null), "Horizontal Zoom"),
			b2.createAction( new ZoomTool( right, true, g.getRangeModel(), false, null), "Horizontal Zoom"),
			ZoomTool.horZoomIcon);
		
		JToggleButton button2 = createToggleButton( 
			b1.createAction(new ZoomTool( left, false, g.getRangeModel(), true, new BoundedRange(minY, minY, maxY, maxY)), "Vertical Zoom" ),
			b2.createAction(new ZoomTool( right, false, g.getRangeModel(), true, new BoundedRange(minY, minY, maxY, maxY) ), "Vertical Zoom" ),
			ZoomTool.vertZoomIcon);
		
		JToggleButton button3 = createToggleButton( 
			b1.createAction(new PanTool( left.getRange(), true, g.getRangeModel(), false, null ), "Pan"),
			b2.createAction(new PanTool( right.getRange(), true, g.getRangeModel(), false, null ), "Pan"),
			PanTool.ICON);

		return Arrays.asList(button1, button2, button3);
	}

	/**
	 * Tooltip comes from the first action's name; a click runs the left action, then the right,
	 * with the same event.
	 */
	private JToggleButton createToggleButton(final Action action1, final Action action2, Icon icon) {
		final JToggleButton buttonRep = new JToggleButton( icon );
		buttonRep.setToolTipText(action1.getValue(Action.NAME).toString());
		buttonRep.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				action1.actionPerformed( e );
				action2.actionPerformed(e);
			}
		} );
		
		return buttonRep;

	}

	/**
	 * Null hides the selector and broadcasts directly, since nothing is selected. For a name
	 * already selected it broadcasts explicitly, then reselects. Otherwise it relies on the
	 * selector's action listener to broadcast after selecting.
	 */
	@Override
	public void setLabel(java.lang.String chromosome) {
		if (chromosome == null) {
			selector.setVisible(false);
			broadcastSelection(chromosome);
		} else {
			selector.setVisible(true);
			if (chromosome.equals(selector.getSelectedItem())) {
				broadcastSelection(chromosome);					
				selector.setSelectedItem(chromosome);
			} else {
				selector.setSelectedItem(chromosome);
			}
		}
	}

	/**
	 * Null means no chromosome is chosen.
	 */
	private java.lang.String selectedItem() {
		if (!selector.isVisible()) return null;
		return selector.getSelectedItem().toString();
	}

	/**
	 * Each registered listener gets the name first, then the message body shows it.
	 */
	private void broadcastSelection(java.lang.String chromosome) {
		for (LabelSetter l: listeners) {
			l.setLabel(chromosome);
		}
		body.setMessage(chromosome);
	}
}
