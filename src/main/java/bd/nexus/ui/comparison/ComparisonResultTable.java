/*
 * Enrichment results for the regions and event values picked in ComparisonPanel. Selecting a gene
 * entry opens a table dialog that joins the entry's rows with the provider's model for the
 * comparison and, when the project has any, external data for the same genes, highlighting cells
 * by the aberration categories of each row.
 */
package bd.nexus.ui.comparison;

import genome.valregs.GenomicRange;
import app.nexus.ProviderRegistry;
import nexus.data.Project;
import bd.nexus.ui.EnrichmentView;
import app.ui.table.CombinedTableModel;
import app.ui.table.TableDialog;
import app.ui.util.RendererFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class ComparisonResultTable extends EnrichmentView {
	private ProfileComparison comparison;
	
	/**
	 * Yellow background for rows whose id in column 0 has categories: column 0 always, and column
	 * pairs 2-3, 4-5, 6-7 and 8-9 only for CN Gain, CN Loss, Allelic Imbalance and LOH; e.g.
	 * {"LOH"} highlights columns 0, 8 and 9.
	 */
	public class AberrationHighlighter extends ColorHighlighter {
		public AberrationHighlighter() {
			super(Color.YELLOW, null);
			
			HighlightPredicate visiblePredicate = new HighlightPredicate() {
				public boolean isHighlighted(Component component, ComponentAdapter adapter) {
					String regionId = adapter.getStringAt(adapter.row, 0);
					Set aberrations = (Set) ComparisonResultTable.this.geneToCategories.get(regionId);
					
					// Rows whose id has no category entry are never highlighted.
					if(aberrations == null)
						return false;
					if(adapter.column == 0)
						return true;
					else if((adapter.column == 2||adapter.column == 3) && aberrations.contains("CN Gain"))
						return true;
					else if((adapter.column == 4||adapter.column == 5) && aberrations.contains("CN Loss"))
						return true;
					else if((adapter.column == 6||adapter.column == 7) && aberrations.contains("Allelic Imbalance"))
						return true;
					else if((adapter.column == 8||adapter.column == 9) && aberrations.contains("LOH"))
						return true;
					else
						return false;
				}
			};
			setHighlightPredicate(visiblePredicate);
		}
	}
	
	public ComparisonResultTable(ProfileComparison comparison, GenomicRange[] regions, String[] ids) {
		// regions and ids are parallel arrays, matching the order ComparisonPanel builds them in.
		super(comparison.options, regions, ids);
		this.comparison = comparison;
    }
	
	@Override
	protected void onGeneSelected(final String columnId, final String ID, final Set<String> keySet) {
		// External data for the row's genes is layered over the provider's model only when the
		// project has some.
		RowsModel rowSource = rowsFor(columnId, ID);
		TableModel model = ProviderRegistry.getProvider().createTableModel(comparison, rowSource.getLocations());
		TableModel hModel1 = new CombinedTableModel(rowSource, model);
		TableModel hModel2 = Project.getCurrent().getExternalDataHandler().getTableModel(rowSource.getGeneNames());
		if(hModel2 != null)
			hModel1 = new CombinedTableModel(hModel1, hModel2);
		
		TableDialog dlg = new TableDialog(columnId + " : " + ID, hModel1);
		
		// The aberration highlighter is added before the one from createHighlighter(0).
		dlg.getTable().addHighlighter(new AberrationHighlighter());
		dlg.getTable().addHighlighter(createHighlighter(0));
		dlg.getTable().setDefaultRenderer(Double.TYPE, RendererFactory.createPatternRenderer("0.0"));
		dlg.getTable().addMouseListener(termClickListener("Gene"));
		// The dialog opens at half size, owned by this view's dialog frame.
		dlg.showInFrame((JFrame)dialog.getOwner(), false, .5);
	}
}
