/*
 * Holds the genome, chromosome, summary and aggregate tabs over one ResultsViewController and
 * links them, so picking a region in the summary or aggregate tab moves the chromosome view to it.
 * Static fields let view state survive a rebuild: saveState records the selected tab, the
 * chromosome and the bounds of both plots. The next panel constructed restores that state once and
 * then clears it, so saveState must be called on the old panel before the new one is built.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import app.ui.TabPanel;
import bd.nexus.ui.GenomeActionsPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

/**
 * User interface component with tabs for the genome, chromosome, summary and
 * aggregate views of the results.
 */
public class GenomeTabPanel extends JPanel
{
	private static final String genomeTabTitle = "Genome";
	public static final String CHROMOSOME_TAB= "Chromosome";
	private static final String AGGREGATE_TAB = "Aggregate";
	/**
	 * Static, so saved state is shared by all instances; a non-null chromosome marks saved state
	 * as present.
	 */
	private static String pendingChromosome;
	private static Rectangle2D pendingChromosomeBounds, pendingGenomeBounds;
	private static String pendingTab;
	private TabPanel tabs;

	private final ResultsViewController project;

	private final ResultsGenomeViewPanel genomeView;

	private ProbeRegionView chromosomeView;

	private final RegionViewPanel summaryView;
	
	
	/**
	 * Construct the panel and restore any state saved by {@link #saveState()}.
	 */
	public GenomeTabPanel( ResultsViewController project, bd.nexus.ui.loader.ProjectSampleTableModel labels, Set<String> sampleTypes)
	{
		this.project = project;
		this.project.setSelectedGenes( sampleTypes);
		
		tabs = new TabPanel();
		
		genomeView = new GenomeActionsPanel( this.project, labels);
		tabs.add( genomeTabTitle, genomeView);
		
		chromosomeView = new ProbeRegionView( this.project, labels);
		tabs.add( CHROMOSOME_TAB, chromosomeView);
		
		summaryView = new RegionViewPanel( this.project.getSource(), project, labels,
				new AbstractAction()  {
					@Override
					public void actionPerformed( ActionEvent e)  {
						// The action command carries the region key to show; selecting the
						// chromosome tab then makes it visible.
						chromosomeView.setSelectedRegion( e.getActionCommand());
						tabs.selectByTitle( CHROMOSOME_TAB);
					}
				}, this.project.isZygosityAvailable(), this.project.hasCallsMutationData(), this.project.hasSeqVariantData());
		tabs.add( "Summary", summaryView);
		
		tabs.add( AGGREGATE_TAB, new ResultsTablePanel( this.project, createNexusAction()));
		
		setLayout( new BorderLayout());
		add( tabs, BorderLayout.CENTER);

		// Only a saved chromosome triggers the restore; without one the first tab is selected even
		// if a tab was saved.
		if (pendingChromosome != null)
		{
			chromosomeView.setSelectedRegion( pendingChromosome);
			chromosomeView.getPlotModel().setModelBounds( pendingChromosomeBounds);
			genomeView.getPlotModel().setModelBounds( pendingGenomeBounds);
			tabs.selectByTitle( pendingTab);

			// Cleared so that only the next panel built restores this state.
			pendingChromosome= null;
			pendingChromosomeBounds= null; pendingGenomeBounds= null;
			pendingTab= null;
		}
		else
			tabs.selectIndex( 0);
	}
	
	
	public void saveState()
	{
		pendingTab= tabs.getSelectedCommand();
		pendingChromosome= chromosomeView.getSelectedKey();
		pendingChromosomeBounds= chromosomeView.getPlotModel().getBounds();
		pendingGenomeBounds= genomeView.getPlotModel().getBounds();
	}
	
	
	private ActionFactory createNexusAction()
	{
		return new RegionActionFactory( "Nexus")
		{
			@Override
			protected void run( GenomicRange region, String selectedTypes, ActionEvent se)
			{
				// getTab selects the chromosome tab as well as returning it.
				ProbeRegionView chromosomeTab= (ProbeRegionView) getTab( CHROMOSOME_TAB);
				// Spans under 2 are widened by 2 on each side and clamped to the chromosome, e.g.
				// 100..101 becomes 98..103 and 1..2 becomes 0..4.
				if (region.getEnd() - region.getStart() < 2)
				{	double start= region.getStart() - 2, end= region.getEnd() + 2;
					start= Math.max( start, 0);
					end= Math.min( end, GenomeTabPanel.this.project.getSource().getChromosome( region.getChromosome()).size);
					region= new GenomicRange( region.getChromosome(), start, end);
				}
				chromosomeTab.applyRegion( region, selectedTypes);
				
				// Keeps the genome and summary tabs on the same selected types as the chromosome
				// tab.
				genomeView.onSampleTypeChanged( selectedTypes);
				summaryView.showForFeature( selectedTypes);
			}
		};
	}
	
	
	public JPanel getTab( String key)
	{	return (JPanel) tabs.selectByTitle( key);
	}
	
	
	public ResultsViewController getProject() {  return project; }
	
	
}
