/*
 * Shows a dialog table of the genes in one category/ontology term, with the share of samples that
 * gain or lose copy number over each gene. show collects the genes through loadGenes, scores each
 * one with computeGainLoss and wraps both lists in GeneTableModel. It then sets renderers and adds
 * a click handler on the Gene column that opens a TermPopupMenu. Gene names are masked when
 * LicenseManager2.isDemo() reports true.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionList;
import app.framework.license.LicenseManager2;
import bd.bratetix.annotations.AnnotationTable;
import app.bratetix.ui.TermPopupMenu;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;
import bd.nexus.ui.cghgsea.EnrichmentAnalysis;
import nexus.ui.options.OptionsManager;
import app.ui.table.TableDialog;
import app.ui.table.BaseCellRenderer;
import app.ui.util.RendererFactory;
import app.util.ArrayUtils;
import app.util.MapUtils;
import app.util.Pair.SamePair;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.table.TableColumnExt;

public class GeneTablePanel
{
    private GeneTableModel model ;
    private SampleResults dataset ;
    
    /**
     * Read once when the class loads, so later licence changes do not affect masking for this
     * session.
     */
    private static boolean maskGeneNames = LicenseManager2.isDemo() ;

    
    public GeneTablePanel(SampleResults dataset)
    {
        this.dataset = dataset ;
    }
    
    public void show(String category, String ontology, JFrame parent)
    {
        RegionList<String> regions = loadGenes(category, ontology) ;
        
        // One gain/loss pair per gene, in the same order as regions, because the model looks
        // scores up by the same row index.
        List<SamePair<Double>> scores = new ArrayList<>(regions.size()) ;
        for (Region<String> region : regions) scores.add(computeGainLoss(region.getRange())) ;
        
        model = new GeneTableModel(regions, scores, dataset.getSource().getAnnotations()) ;
        
        final TableDialog tableDlg = new TableDialog(category + " : " + ontology, model) ;
        
        // GENE_COLUMN is the header text, so it must match the name the model returns for column
        // 0.
        int colorIdx = tableDlg.getTable().getColumn(GENE_COLUMN).getModelIndex() ;
            
        // The Gene column gets a blue foreground and its background stays unchanged, which marks
        // it as clickable.
        tableDlg.getTable().addHighlighter(
                new ColorHighlighter(
                    new HighlightPredicate.ColumnHighlightPredicate(colorIdx),
                    null, Color.BLUE)) ;
            
        BaseCellRenderer formatter = new BaseCellRenderer() ;
        formatter.setMaxWords(10) ;

        // Both columns come from the model, but setColumnRenderer ignores a name that is not
        // found.
        setColumnRenderer(tableDlg.getTable(), "Name", formatter) ;
        setColumnRenderer(tableDlg.getTable(), "Description", formatter) ;
        
        // Only the Gain % and Loss % columns report Double.class, so they alone use this pattern
        // renderer.
        tableDlg.getTable().setDefaultRenderer(Double.class, RendererFactory.createPatternRenderer(".0")) ;
        
        tableDlg.getTable().addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseClicked(MouseEvent evt)
            {
                // columnAtPoint gives a view index, and its header is compared by name, so the
                // check still holds if the user reorders columns.
                int col = tableDlg.getTable().columnAtPoint(evt.getPoint()) ;
                if (tableDlg.getTable().getColumnModel().getColumn(col).getHeaderValue().equals(GENE_COLUMN))
                {
                    int row = tableDlg.getTable().rowAtPoint(evt.getPoint()) ;
                    // rowAtPoint returns -1 for clicks below the last row.
                    if (row < 0 || row >= tableDlg.getTable().getRowCount()) return ;
                    
                    // In masked mode this value is "xxxxx", so the popup is built from the masked
                    // text and not from the real symbol.
                    Object value = tableDlg.getTable().getValueAt(row, col) ;
                    
                    TermPopupMenu popup = new TermPopupMenu(
                            Project.getCurrent().getOrganism().getGeneBases(),
                            value.toString()) ;

                    // A right click shows the popup at the pointer; any other button applies the
                    // popup's selection without showing it.
                    if (evt.getButton() == MouseEvent.BUTTON3)
                    {
                            popup.show(tableDlg.getTable(), evt.getX(), evt.getY());
                    }

                    // Any other button
                    else
                    {
                            popup.applySelection() ;
                    }

                }
            }
            
        });
        
        tableDlg.showInFrame(parent, true, 0.5) ;
    }
    
    private void setColumnRenderer(JXTable table, String column,
            TableCellRenderer renderer)
    {
        TableColumnExt col = table.getColumnExt(column) ;
        
        if (col != null) col.setCellRenderer(renderer) ;
    }
    
    /**
     * Sums each sample's probe values inside the range and counts positive sums as gain and
     * negative sums as loss; zero counts as neither. Both counts are divided by the sample total,
     * e.g. 10 samples with 3 positive and 2 negative sums give (0.3, 0.2).
     */
    private SamePair<Double> computeGainLoss(GenomicRange region)
    {
        int gain = 0 ;
        int loss = 0 ;
        
        for(Sample sample : dataset.getSamples())
        {
            int score = RegionMap.sumIn(dataset.getProbeValues(sample), region) ;
            if (score > 0) gain++ ;
            else if (score < 0) loss++ ;
        }
        
        // n is a double, so the division is floating point; with no samples 0/0.0 gives NaN for
        // both fractions.
        double n = dataset.getSamples().size() ;
        return SamePair.ofSame(gain/n, loss/n) ;
    }
    
    /**
     * Six fixed columns over the given genes, one row per gene; scores must have the same size and
     * order as genes.
     */
    private static class GeneTableModel extends AbstractTableModel
    {
        RegionList<String> genes ;
        List<SamePair<Double>> scores ;

        AnnotationTable<String> annotations ;
        Map<String, String> annotationValues ;

        GeneTableModel(RegionList<String> genes, 
                       List<SamePair<Double>> scores, 
                       AnnotationTable<String> annotations)
        {
            this.genes = genes ;
            this.scores = scores ;
            this.annotations = annotations ;
        }

        @Override
        public int getRowCount()
        {
            return genes.size() ;
        }

        @Override
        public int getColumnCount()
        {
            return 6;
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            // The annotation row is fetched again on every cell request; with no annotation table,
            // or no row for the gene, Name and Description are null.
            annotationValues = annotations != null ?
                annotations.getRow(genes.get(row).getValue()) : null ;

            switch (col)
            {
            case 0: 
                return maskGeneNames ? "xxxxx" : genes.get(row).getValue() ;
            case 1:
                return genes.get(row).getRange() ;
            case 2:
                // Fractions become percentages, e.g. 0.3 is shown as 30.0.
                return 100 * scores.get(row).first ;
            case 3:
                return 100 * scores.get(row).second ;
            case 4:
                return annotationValues != null ?
                    annotationValues.get("Name") : null ;
            case 5:    
                return annotationValues != null ?
                    annotationValues.get("Description") : null ;
            // Columns outside 0 to 5 cannot occur while getColumnCount returns 6.
            default: throw new IllegalStateException() ;
            }
        }
        
        @Override
        public String getColumnName(int col)
        {
            switch (col)
            {
            case 0: return GENE_COLUMN ;
            case 1: return "Location" ;
            case 2: return "Gain %" ;
            case 3: return "Loss %" ;
            case 4: return "Name" ;
            case 5: return "Description" ;
            default: throw new IllegalStateException() ;
            }
        }
        
        @Override
        public Class getColumnClass(int col)
        {
            // These classes pick the default renderers, including the Double renderer that show
            // sets.
            if (col == 0 || col == 4 || col == 5) return String.class ;
            else if (col == 1) return GenomicRange.class ;
            else return Double.class ;
        }

    }
    
    /**
     * When category is one of EnrichmentAnalysis.ontologyNames, the genes come from the annotation
     * table's findObjects; otherwise category names a loaded user set, whose map is inverted and
     * key picks one group. The gene symbols are then filtered to that set, dropping sex
     * chromosomes if the CGH-GSEA options say so.
     */
    private RegionList<String> loadGenes(String category, String key)
    {
        Set<String> cluster ;

        if (ArrayUtils.indexOf(EnrichmentAnalysis.ontologyNames,category) != -1)
        {
            cluster = dataset.getSource().getAnnotations().findObjects(category, key)  ;
        }
        else // category is ontology
        {    
            Map<String, Set<String>> categoryGroups = MapUtils.invertMultimap(dataset.getSource().getUserSets().getLoadedSets().get(category)) ;
            cluster = categoryGroups.get(key) ;
            // An unknown key gives an empty set instead of null, so the filter returns no genes.
            if (cluster == null) cluster = new HashSet<String>() ; 
        }

        return dataset.getSource()
                .getSymbols()
                .filterByKeys(cluster, 
                        OptionsManager.getInstance().getCghgseaOptions().isIgnoreSexChromosomes()) ;
    }
        
    /**
     * Used as the model's header, to find the highlighted column and to test clicks; all three
     * must agree.
     */
    private static final String GENE_COLUMN = "Gene" ;

}
