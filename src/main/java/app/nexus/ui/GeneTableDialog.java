/*
 * Opens gene tables for the aberration types picked in an enrichment view and adds drill-down to
 * them. When a gene set is selected, onGeneSelected builds a combined table of per-gene rows,
 * sample summary columns and, when the current project supplies it, external gene data. It shows
 * that table in its own frame with highlighting and a query action. The static entry points build
 * the dialog around a SampleResults object: it is kept for the summary columns and for queries,
 * and its source goes to the parent view.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import app.nexus.ProviderRegistry;
import nexus.data.Project;
import nexus.data.SampleResults;
import app.nexus.query.QueryDialog;
import app.ui.table.CombinedTableModel;
import bd.nexus.ui.EnrichmentView;
import app.ui.table.TableDialog;
import app.ui.util.RendererFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

/**
 * Dialog that shows gene tables for the selected aberration types, highlighting
 * the genes and the aberration columns observed for each gene.
 */
public class GeneTableDialog extends EnrichmentView {

	private SampleResults source;

	public static void show( JFrame parent, ResultsViewController project, GenomicRange[] geneIntervals, String[] selectedTypes )
	{
		// Delegates to showDialog with the controller's data source.
		showDialog( parent, project.getDataSource(), geneIntervals, selectedTypes );
	}


	public static void showDialog( JFrame parent, SampleResults results, GenomicRange[] geneIntervals, String[] selectedTypes )  
	{
		GeneTableDialog dlg = new GeneTableDialog( results, geneIntervals, selectedTypes );
		// Sizes the dialog at 0.7 of the parent; create stops after this step and returns the
		// dialog, while this method goes on to call showDialog(false).
		dlg.showInDialogScaled( parent, 0.7);
        dlg.showDialog(false);
	}
	
	public static GeneTableDialog create( JFrame parent, SampleResults results, GenomicRange[] geneIntervals, String[] selectedTypes)
	{
		GeneTableDialog dlg = new GeneTableDialog( results, geneIntervals, selectedTypes);
		dlg.showInDialogScaled( parent, 0.7);
		return dlg;
	}
	
	private GeneTableDialog( SampleResults view, GenomicRange[] geneIntervals, String[] selectedTypes )
	{
		super( view.getSource(), geneIntervals, selectedTypes);
		source = view;
	}
	
	
	@Override
	protected void onGeneSelected( String title, String selectedType, Set<String> genes )
	{
		// These rows give both the gene names and the locations the summary columns are computed
		// for, so the added tables line up with its rows.
		RowsModel selection= rowsFor( title, selectedType);
		TableModel sampleColumns = ProviderRegistry.getProvider().createSummaryTableModel( source, selection.getLocations());
		TableModel geneColumns = new CombinedTableModel( selection, sampleColumns);
		
		// External columns are optional; a null model leaves the table as rows plus summary
		// columns.
		TableModel model= Project.getCurrent().getExternalDataHandler().getTableModel( selection.getGeneNames());
		if (model != null)
			geneColumns = new CombinedTableModel( geneColumns, model);
	
		
		TableDialog table= new TableDialog( title + " : " + selectedType, geneColumns);
		table.getTable().addHighlighter( new AberrationHighlighter());
		table.getTable().addHighlighter( createHighlighter( 0) );
		table.getTable().addMouseListener( termClickListener( "Gene"));
		table.getTable().setDefaultRenderer( double.class, RendererFactory.createPatternRenderer(".0"));
		table.setPackColumns( true);
		
		
		// The inherited dialog's owner must be a JFrame; it parents both the new frame and any
		// query window.
		final JFrame owner= (JFrame) dialog.getOwner();
		Action queryAction= new AbstractAction( "Query")
		{
			@Override
			public void actionPerformed( ActionEvent e)
			{	QueryDialog.runQuery( "Genes", "Gene", table.getTable(), source, owner);
			}
		};
		
		table.showInFrameWithActions( owner, new Action[]{queryAction}, false, 0.5);
	}
	

	/**
	 * Table highlighter that marks in yellow the gene names, and the aberration
	 * columns matching the set of aberrations observed for that gene.
	 */
	public class AberrationHighlighter extends ColorHighlighter
	{
		public AberrationHighlighter()
		{	super( Color.YELLOW, null);
			setHighlightPredicate( new HighlightPredicate()
			{
				public boolean isHighlighted( Component renderer, ComponentAdapter adapter)
				{
					// Column 0 holds the gene name, which keys the inherited geneToCategories map.
					String gene= adapter.getStringAt( adapter.row, 0);
					Set aberrations= GeneTableDialog.this.geneToCategories.get( gene);
					if (aberrations == null)
						return false;  // no highlight
					if (adapter.column == 0)
						return true;   // highlight gene names
					
					// Each test pairs a fixed column index with one aberration label, so a gene
					// whose set holds only "LOH" lights column 4 of these; the indexes rely on the
					// combined model's column order.
					if (adapter.column == 2 && aberrations.contains( "CN Gain")
							|| adapter.column == 3 && aberrations.contains( "CN Loss")
							|| adapter.column == 4 && aberrations.contains( "LOH")
							|| adapter.column == 5 && aberrations.contains( "Allelic Imbalance")
							) {
						return true;   // highlight one of the aberration columns
					}
					
					return false;  // no highlight
				}
			});
		}
	}
	
}
