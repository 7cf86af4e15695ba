/*
 * Counts, for each gene symbol, how many samples gain copies over it and how many lose them, then
 * scores every annotation term and every loaded user gene set against rankings of those genes.
 * runAnalysis first fills copyCounts through initCounts. It then builds one table per ontology and
 * one per user set through createTable, which records each table's term order and member genes in
 * categoryKeys and categoryMembers. Genes are then ranked four ways, one per entry in comparators,
 * and computeScores runs a PermutationRankTest per term, adding a score column and a p-value
 * column per ranking to every table. Table building fills the first half of the progress range and
 * scoring fills the second.
 */
package bd.nexus.ui.cghgsea;

import genome.model.RegionList;

import genome.valregs.Region;
import genome.valregs.RegionMap;
import genome.model.RegionSet;
import app.math.PermutationRankTest;
import nexus.data.BuildSource;
import nexus.data.CnvStates;
import nexus.data.Sample;
import nexus.data.SampleResults;
import nexus.ui.options.OptionsManager;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.MapUtils;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnrichmentAnalysis
{
   /**
    * Column prefix for the gain-count ranking; it holds the gain short label from CnvStates, while
    * medianMode below holds the loss short label.
    */
   public static final String   meanMode        = CnvStates.getGainShortLabel ();

   public static final String   medianMode      = CnvStates.getLossShortLabel ();

   public static final String   maxLabel        = "Max";

   public static final String   sumLabel        = "Sum";

   public static final String   scoreLabel      = "Score";

   public static final String   pValueLabel     = "P-Value";

   public static final String[] ontologyNames   =
                                                {"Biological Process", "Cellular Component",
                                                 "Molecular Function"};


   /**
    * Kept in the same order as comparators, so modeNames[i] prefixes the columns computed with
    * comparators[i]: gains, losses, the larger of the two, and their sum.
    */
   public static final String[] modeNames       = {meanMode, medianMode, maxLabel, sumLabel};

   /**
    * Each comparator puts larger counts first, so the genes most often gained, lost or changed
    * lead the ranking.
    */
   private static final Comparator<CopyCounts> comparators[] = new Comparator[]
   {
    CopyCounts.byGains,
    CopyCounts.byLosses,
    CopyCounts.byMaxCount,
    CopyCounts.byTotal};


   private final SampleResults                 sampleResults;

   /**
    * Gene symbol to its gain and loss tallies; rebuilt by initCounts on each runAnalysis and read
    * by the ranking comparators at compare time.
    */
   private HashMap <String, CopyCounts>        copyCounts;

   /**
    * Table name to its term array, in the same order as the table rows, so computeScores writes
    * each score into the row of its own term.
    */
   private final Map <String, String[]>        categoryKeys      = new HashMap <String, String[]> ();
   /**
    * Table name to a map from each term to its genes; these sets are what each PermutationRankTest
    * call tests.
    */
   private final Map <String, Map <String, Set <String>>> categoryMembers =
                                                                       new HashMap <String, Map <String, Set <String>>> ();

   /**
    * Null until runAnalysis has built the tables.
    */
   private EnrichmentTableModel[]              tables;


   public EnrichmentAnalysis(SampleResults sampleResults)
   {
      this.sampleResults = sampleResults;
   }


   public SampleResults getDataSet()
   {
      return sampleResults;
   }


   public void runAnalysis(InputField progress)
      throws UiException
   {

      long start = System.currentTimeMillis ();

      // Must run before any ranking is made, since the comparators look every gene up in
      // copyCounts.
      initCounts ();


      ArrayList <EnrichmentTableModel> tblList = new ArrayList <EnrichmentTableModel> ();
      // Declared outside the loops because the user-set loop carries on from the last ontology
      // index, placing its progress slices after those of the ontologies.
      int idx = 0;
      Map <String, Map <String, Set <String>>> catMap =
                                                         sampleResults.getSource ()
                                                                      .getUserSets ()
                                                                      .getLoadedSets ();

      SubProgress subProgress = new SubProgress (progress, 0, 0.5);
      // Each table gets an equal slice of the first half; with three ontologies and two loaded
      // user sets, subStep is 1/5 = 0.2 of that half.
      double subStep = 1d / (ontologyNames.length + catMap.size ());

      for (idx = 0; idx < ontologyNames.length; ++idx)
      {
         EnrichmentTableModel tbl =
                                  buildTable (ontologyNames[idx], new SubProgress (subProgress,
                                                                                   idx * subStep,
                                                                                   subStep));
         tblList.add (tbl);
         subProgress.setValue ((idx + 1) * subStep);
      }

      for (Map.Entry <String, Map <String, Set <String>>> catEntry : catMap.entrySet ())
      {
         // The loaded set map is passed through MapUtils.invertMultimap before being handed to
         // createTable as the term-to-genes map it indexes.
         EnrichmentTableModel tbl =
                                  createTable (catEntry.getKey (),
                                               MapUtils.invertMultimap (catEntry.getValue ()),
                                               new SubProgress (subProgress, idx * subStep, subStep));
         tblList.add (tbl);
         subProgress.setValue ((idx + 1) * subStep);
         ++idx;
      }
      // Every table must exist before scoring, since each ranking is applied to all of them in
      // turn.
      tables = tblList.toArray (new EnrichmentTableModel[0]);
      double offset = 0.5;
      // The second half of the progress range is split into four equal slices of 0.25, one per
      // comparator, and each slice is split evenly again over the tables.
      SubProgress outerProgress = new SubProgress (progress, offset, 1 - offset);
      double optStep = 1d / comparators.length;
      for (int optionNumber = 0; optionNumber < comparators.length; ++optionNumber)
      {
         final Comparator <CopyCounts> comparator = comparators[optionNumber];
         // The ranking covers every gene in copyCounts; the anonymous comparator looks up each
         // symbol's counts and orders them with the chosen comparator.
         PermutationRankTest <String> ranking =
                                                new PermutationRankTest <String> (copyCounts.keySet (),
                                                                                  new Comparator <String> ()
                                                                                  {
                                                                                     @Override
                                                                                     public int compare(String o1,
                                                                                                        String o2)
                                                                                     {
                                                                                        return comparator.compare (copyCounts.get (o1),
                                                                                                                   copyCounts.get (o2));
                                                                                     }
                                                                                  });
         SubProgress innerProgress = new SubProgress (outerProgress, optionNumber * optStep,
                                                      optStep);
         double tblStep = 1d / tables.length;
         for (int tableNumber = 0; tableNumber < tables.length; ++tableNumber)
         {
            double[][] scores = computeScores (ranking, tables[tableNumber].getName (),
                                               new SubProgress (innerProgress, tableNumber
                                                                               * tblStep,
                                                                tblStep));
            // Columns are appended in comparator order, score before p-value, so after Term and
            // Size every table ends with eight columns, starting with the gain label plus " Score"
            // and then the gain label plus " P-Value".
            tables[tableNumber].addColumn (modeNames[optionNumber] + " " + scoreLabel,
                                           scores[0]);
            tables[tableNumber].addColumn (modeNames[optionNumber] + " " + pValueLabel,
                                           scores[1]);
            innerProgress.setValue ((tableNumber + 1) * tblStep);
         }
         outerProgress.setValue ((optionNumber + 1) * optStep);
      }

      long end = System.currentTimeMillis ();
      System.err.println ("Time to run: " + ((end - start) / 1000d));
   }


   public EnrichmentTableModel[] getTables()
   {
      return tables;
   }


   /**
    * Counts each sample at most once per gene and direction. When the option is set, sex
    * chromosomes are left out of both the genes and the calls.
    */
   private void initCounts()
   {

      RegionMap <String> regionMap = sampleResults.getSource ().getSymbols ();
      boolean ignoreSex =
                          OptionsManager.getInstance ()
                                        .getCghgseaOptions ()
                                        .isIgnoreSexChromosomes ();
      int numGenes = regionMap.selectRegions (ignoreSex).size ();
      // Twice the gene count keeps the map below the default load factor, so filling it needs no
      // resizing.
      copyCounts = new HashMap <String, CopyCounts> (2 * numGenes);
      for (Region <String> gene : regionMap.selectRegions (ignoreSex))
         copyCounts.put (gene.getValue (), new CopyCounts ());
      for (Sample sample : sampleResults.getSamples ())
      {
         RegionList <Integer> calls = sampleResults.getProbeValues (sample).selectRegions (ignoreSex);
         // Sets, so a gene covered by several gained or lost segments in one sample is still
         // counted once for that sample.
         HashSet <String> losses = new HashSet <String> ();
         HashSet <String> gains = new HashSet <String> ();
         for (Region <Integer> r : calls)
         {
            // Zero means no change; positive values mark gains and negative values mark losses.
            if (r.getValue () == 0)
               continue;
            RegionList <String> genesInPattern = regionMap.regionsOverlapping (r.getRange ());
            HashSet <String> set = (r.getValue () > 0) ? gains : losses;
            for (Region <String> g : genesInPattern)
               set.add (g.getValue ());
         }

         // Applied only after all segments of the sample are seen. A gene both gained and lost in
         // one sample counts in both: a sample gaining over A and B and losing over B and C leaves
         // A with one gain, B with one gain and one loss, and C with one loss.
         for (String g : losses)
            copyCounts.get (g).incrementLosses ();
         for (String g : gains)
            copyCounts.get (g).incrementGains ();
      }
   }


   /**
    * Makes an ontology table whose term-to-genes map comes from the annotations indexed by the
    * category attribute, restricted to the same gene set that initCounts counts.
    */
   private EnrichmentTableModel buildTable(String category,
                                           InputField progress)
   {
      BuildSource source = sampleResults.getSource ();
      Set <String> genes;

      genes =
              source.getSymbols ()
                    .selectRegions (OptionsManager.getInstance ()
                                                  .getCghgseaOptions ()
                                                  .isIgnoreSexChromosomes ())
                    .keySet ();

      return createTable (category, source.getAnnotations ().indexByAttribute (category, genes),
                          progress);
   }


   /**
    * Rows follow the order in which terms come from the key set of termGenes, and Size is the gene
    * count of each term. The term array and the map are stored under the category name, so
    * computeScores later produces values in this same row order. Progress is set once, to 0.2.
    */
   private EnrichmentTableModel createTable(String category,
                                            Map <String, Set <String>> termGenes,
                                            InputField progress)
   {
      String[] terms = termGenes.keySet ().toArray (new String[0]);
      int[] counts = new int[terms.length];
      for (int i = 0; i < terms.length; ++i)
         counts[i] = termGenes.get (terms[i]).size ();

      progress.setValue (0.2);

      // The last argument only sets the starting capacity of the column lists; eight columns are
      // added later.
      EnrichmentTableModel model = new EnrichmentTableModel (category, terms, counts, 3);
      categoryKeys.put (category, terms);
      categoryMembers.put (category, termGenes);

      return model;
   }


   /**
    * Returns two arrays indexed like the table rows: element 0 holds each term's score and element
    * 1 its p-value, taken as the first and second values of the pair that ranking.test returns for
    * the term's gene set.
    */
   private double[][] computeScores(PermutationRankTest <String> ranking,
                                    String category,
                                    InputField progress)
      throws UiException
   {
      String[] categories = categoryKeys.get (category);

      final Map <String, Set <String>> catGenes = categoryMembers.get (category);

      double scores[] = new double[categories.length];
      double pValues[] = new double[categories.length];

      double subStep = 1d / categories.length;
      for (int idx = 0; idx < categories.length; ++idx)
      {
         // The same progress field goes to the test itself and is then moved to the end of this
         // term's slice.
         Pair.SamePair <Double> score = ranking.test (catGenes.get (categories[idx]), progress);
         scores[idx] = score.first;
         pValues[idx] = score.second;
         progress.setValue ((idx + 1) * subStep);
      }
      return new double[][]
      {scores, pValues};
   }


   /**
    * Gain and loss tallies for one gene, each raised by one per sample; the static comparators
    * read the fields directly.
    */
   private static class CopyCounts
   {
      private static final int         BITS      = 32;

      private int                      gains;
      private int                      losses;

      private static Comparator <CopyCounts> byGains   =
                                                           new Comparator <CopyCounts> ()
                                                           {
                                                              @Override
                                                              public int compare(CopyCounts cc1,
                                                                                 CopyCounts cc2)
                                                              {
                                                                 return cc2.gains - cc1.gains;
                                                              }
                                                           };

      private static Comparator <CopyCounts> byLosses  =
                                                           new Comparator <CopyCounts> ()
                                                           {
                                                              @Override
                                                              public int compare(CopyCounts cc1,
                                                                                 CopyCounts cc2)
                                                              {
                                                                 return cc2.losses - cc1.losses;
                                                              }
                                                           };

      /**
       * Ranks by the larger tally, so a gene with 3 gains and 5 losses ranks as 5.
       */
      private static Comparator <CopyCounts> byMaxCount =
                                                           new Comparator <CopyCounts> ()
                                                           {
                                                              @Override
                                                              public int compare(CopyCounts cc1,
                                                                                 CopyCounts cc2)
                                                              {
                                                                 return cc2.max () - cc1.max ();
                                                              }
                                                           };

      /**
       * A gene gained in 2 samples and lost in 1 has a total of 3 and ranks ahead of a gene with a
       * total of 2.
       */
      private static Comparator <CopyCounts> byTotal   =
                                                           new Comparator <CopyCounts> ()
                                                           {
                                                              @Override
                                                              public int compare(CopyCounts cc1,
                                                                                 CopyCounts cc2)
                                                              {
                                                                 return (cc2.gains + cc2.losses)
                                                                        - (cc1.gains + cc1.losses);
                                                              }
                                                           };


      private void incrementGains()
      {
         ++gains;
      }


      private void incrementLosses()
      {
         ++losses;
      }


      private int max()
      {
         return (gains > losses) ? gains : losses;
      }


      @Override
      public String toString()
      {
         return "<gain=" + gains + " loss=" + losses + ">";
      }


      /**
       * Two tallies are equal only when both the gain and the loss counts match.
       */
      @Override
      public boolean equals(Object obj)
      {
         CopyCounts that = (CopyCounts) obj;
         return (this.gains == that.gains) && (this.losses == that.losses);
      }


      /**
       * Equal tallies have equal sums and so equal hashes; shifting the sum right by four makes
       * every sum from 16 to 31 hash to 1.
       */
      @Override
      public int hashCode()
      {
         return (this.gains + this.losses) >> 4;
      }
   }
}
