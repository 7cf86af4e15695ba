/*
 * Shows the probes behind a chosen enrichment row: when a (category, term) row is selected, the
 * symbols tied to the term are mapped to probes, and a background task keeps only the probes that
 * are significant in at least one group. The result table gets all matched probes, is filtered to
 * the significant ones, and is shown in a modal dialog over the owner. The fields hold the
 * comparison result and the cutoffs used for both the significance test and the panel.
 */
package bd.norvitia.ui.results;

import bd.bratetix.annotations.GeneSetMappings;
import bd.norvitia.data.ComparisonResult;
import bd.norvitia.data.ComparisonSettings;
import app.ui.BackgroundTask;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;
import app.util.MapUtils;

import java.awt.Cursor;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class ProbeFilterDialog extends EnrichmentDialog
{
   private ComparisonResult result;
   private ComparisonSettings settings;

   public ProbeFilterDialog(GeneSetMappings source, ComparisonResult result, ComparisonSettings settings)
   {
      super(source, result.getColumnNames());
      this.result = result;
      this.settings = settings;
   }

   @Override
   protected void onRowSelected(String category, String term,
         Map<String,Set<String>> geneSets, Set<String> backgroundRegions,
         final JDialog owner)
   {
      Set<String> symbols = MapUtils.keysContaining(geneSets, term);
      // The inverted map runs from gene symbol to the set of probes carrying it, so each symbol
      // below resolves to its probes.
      Map<String,Set<String>> invGeneSymbols = MapUtils.invertToSets(source.getGeneSymbols());
      final Set<String> probes = new HashSet<String>();
      for (String symbol : symbols)
      {
         // Null or empty symbols are skipped, and a symbol with no entry in the map adds no
         // probes.
         if (symbol != null && symbol.length() > 0)
         {
            Set<String> si = invGeneSymbols.get(symbol);
            if (si != null)
            {
               probes.addAll(si);
            }
         }
      }
      // The map is aliased as a final local so the anonymous task can clear it once the work is
      // done.
      final Map<String, Set<String>> probesBySymbol = invGeneSymbols;
      new BackgroundTask<Set<String>, Object>(owner, false)
      {
         @Override
         protected Set<String> doWork(ProgressHandler handler)
         {
            return filterProbes(probes);
         }

         @Override
         protected void onFinished(boolean success)
         {
            // The symbol-to-probe map is no longer read after the probe set has been built.
            probesBySymbol.clear();
            Set<String> reduced = getResult();
            final ResultsPanel panel = new ResultsPanel(ProbeFilterDialog.this.result, probes, false,
                  ProbeFilterDialog.this.settings)
            {
               @Override
               public void setBusy(boolean isBusy)
               {
                  // Busy state only swaps the cursor; null drops the wait cursor again.
                  setCursor(isBusy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
               }
            };
            // restrict the panel to probes that are significant in at least one group
            panel.applyFilter(reduced);
            // The dialog opening is queued on the Swing event thread, and because the dialog is
            // modal its display blocks there until it is closed.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  showProbesDialog(panel, owner, category, term);
               }
            });
         }
      }.execute(false);

   }

   /**
    * A probe is kept at the first group with nonzero significance, and the break skips the
    * remaining groups; a probe absent from the column names is never kept. For example, a probe at
    * index 3 that scores 0 in group 0 and nonzero in group 1 is added without checking group 2.
    */
   private Set<String> filterProbes(Set<String> probes)
   {
      Set<String> results = new HashSet<String>();
      for (String probe : probes)
      {
         for (int group = 0; group < result.getGroupCount(); group++)
         {
            int index = result.getColumnNames().indexOf(probe);
            if (index != -1)
            {
               if (0 !=  result.getSignificance(group,
                     index,
                     settings.getFoldChangeCutoff(),
                     settings.getPValueCutoff()))
               {
                  results.add(probe);
                  break;
               }
            }
         }
      }
      return results;
   }

   private void showProbesDialog(ResultsPanel panel, JDialog owner,
      String category, String term)
   {
      JDialog dialog  = new JDialog(owner);
      dialog.setModal(true);
      dialog.setTitle("Probes with " + category + ":" + term);
      dialog.add(panel);
      dialog.setSize(DialogUtils.getClampedDialogSize(1.0, 0.6));
      dialog.setLocation(DialogUtils.getCenteredLocation(dialog));
      dialog.setVisible(true);
   }
}
