/*
 * Computes enrichment scores of gene sets for the samples that the comparison classifies as
 * nonzero. enrich reads the project's expression matrix and annotation source and maps each
 * selected matrix row to a label through the loaded gene symbols. It then keeps every category set
 * and user set that has at least four known labels, turns those sets into dense index arrays and
 * gives RankBootstrap a submatrix with one row per label together with one classification per
 * sample. Progress and status text go to the InputField, and enrich returns null when that field
 * reports editable at a checkpoint or a progress bar is cancelled.
 */
package bd.norvitia.ui.results;

import app.framework.SilentException;
import app.math.RankBootstrap;
import app.math.datamatrix.Matrix;
import app.math.datamatrix.SubMatrix;
import bd.bratetix.annotations.AnnotationSource;
import bd.bratetix.annotations.GeneSetMappings;
import app.bratetix.data.Comparison;
import app.norvitia.Project;
import app.norvitia.model.Sample;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.AppException;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnrichmentCalculator
{
    /**
     * Immutable holder of enrich's output; at index i, rowNames holds the namespace, colNames the
     * term key and annotationSets the label set, in the order the sets were collected.
     */
    public static class EnrichmentResult
    {
        public EnrichmentResult(
                List<String> rowNames, List<String> colNames, double[][] scores,
                List<Set<String>> annotationSets,
                Comparison ontologyData, int[] termIndices,
                Map<String, Map<String, Set<String>>> userSets )
        {
            this.rowNames = rowNames;
            this.colNames = colNames;
            this.scores = scores;
            this.annotationSets = annotationSets;
            this.ontologyData = ontologyData;
            this.termIndices = termIndices;
            this.userSets = userSets;
        }

        public final List<String> rowNames;
        public final List<String> colNames;
        public final List<Set<String>> annotationSets;
        public final Comparison ontologyData;
        public final double[][] scores;
        public final int[] termIndices;

        /**
         * Namespace to term key to label set, holding only the user sets that passed the size
         * filter.
         */
        public final Map<String, Map<String, Set<String>>> userSets;
    }


    private Comparison ontologyData;
    private List<Sample> samples;
    private int[] termIndices;

    public EnrichmentCalculator( Comparison ontologyData, List<Sample> samples,
                                 int[] termIndices )
    {
        this.ontologyData = ontologyData;
        // ontologyData must be assigned before this call because filterProcessed classifies each
        // sample with it.
        this.samples = filterProcessed( samples );
        this.termIndices = termIndices;
    }

    /**
     * Returns null when stopped at a checkpoint or when scoring throws UiException, throws
     * AppException when a sample is not a matrix column, and throws SilentException when loading
     * the mappings is cancelled.
     */
    public EnrichmentResult enrich( InputField out )
    {
        Matrix expressionData = Project.getInstance().getModel()
                .getSampleMapFor( samples );

        // An editable field serves as the stop signal here and at each later checkpoint.
        if( out.isEditable() )
        {
            return null;
        }

        AnnotationSource annotationSource = Project.getInstance()
                .getAnnotationSource();

        if( out.isEditable() )
        {
            return null;
        }

        // The column keys are the samples themselves, which is why indexOf(sample) below finds a
        // position.
        List<?> geneOrder = expressionData.columnKeys();

        // check if the matrix is processed
        Map<Sample, Integer> processed = new HashMap<Sample, Integer>();
        for( Sample sample : samples )
        {
            int index = geneOrder.indexOf( sample );
            if( index < 0 )
            {
                throw new AppException( sample.getLabel()
                        + " has not been processed." );
            }

            processed.put( sample, index );

            if( out.isEditable() )
            {
                return null;
            }
        }


        // Entry k is the classification of samples.get(k), so the order matches the sample list
        // given to the matrix; after filterProcessed, none of these values is 0.
        double[] classifications = new double[samples.size()];

        int index = 0;

        for( Sample sample : samples )
        {
            classifications[index++] = ontologyData.classify( sample );
        }


        GeneSetMappings mapping = null;
        try
        {
            out.setText( "Gentting external ontology maps" );
            mapping = annotationSource.loadMappings( out );
            out.setText( "Done" );
        }
        catch( UiException ex )
        {
            out.setText( "Cancelled" );
            throw new SilentException();
        }
        finally
        {
            // Runs on both success and cancellation, resetting progress before the next phase sets
            // its own values.
            out.setValue( 0 );
        }


        // row indices for each label
        Map<String, List<Integer>> xyLabelToRowIndex =
                new HashMap<String, List<Integer>>();

        // xy label to periphery index
        Map<String, Integer> xyLabelToPeripheryIndex =
                new HashMap<String, Integer>();

        List<String> expressionDataGeneIds =
                expressionData.rowKeys();

        // Entries without a label are skipped. Each label keeps every matrix row termIndices[i] that
        // maps to it, and receives a dense periphery index 0..n-1 the first time it is seen.
        for( int i = 0; i < termIndices.length; i++ )
        {
            String affyId = expressionDataGeneIds.get( termIndices[i] );
            String xyLabel = mapping.getGeneSymbols().get( affyId );

            if( xyLabel != null && xyLabel.length() > 0 )
            {
                MapUtils.getOrCreateList( xyLabelToRowIndex, xyLabel ).add( termIndices[i] );

                // Example: rows 5, 9 and 12 labelled A, B and A give A -> [5, 12] with index 0 and
                // B -> [9] with index 1.
                if( !xyLabelToPeripheryIndex.containsKey( xyLabel ) )
                {
                    xyLabelToPeripheryIndex.put( xyLabel,
                                                 xyLabelToPeripheryIndex.size() );
                }
            }
        }

        if( out.isEditable() )
        {
            return null;
        }


        // for each term, keep track of its label set
        List<String> namespaces = new ArrayList<String>( 20 );
        List<String> terms = new ArrayList<String>( 1000 );
        List<Set<String>> xyLabelSets = new ArrayList<Set<String>>( 1000 );

        String[] namespaceMaps = mapping.getCategoryNames();

        // Example: 1000 matrix rows and 2000 term indices give 4,096,000 + 4,000,000 = 8,096,000,
        // so the first fraction is about 0.506 and, after squaring, step1Weight is about 0.256;
        // the bootstrap then gets the remaining 0.744.
        double totalProgress = (double) expressionDataGeneIds.size()
                * (1 << 12)
                + (double) (termIndices.length)
                * (termIndices.length);

        double step1Weight =
                ((double) expressionDataGeneIds.size() * (1 << 12)) / totalProgress;

        step1Weight *= step1Weight;

        SubProgress bar = new SubProgress( out, 0, step1Weight );

        // Each namespace gets an equal share of 0..1; progress inside the loop is written straight
        // to out, so for 4 namespaces the 4th key of the 2nd namespace (thisPos 1, subPos 3, 10
        // keys) reports 0.025 * 3 + 0.25 = 0.325.
        double thisStep = 1.0 / namespaceMaps.length;
        int thisPos = 0;

        out.setText( "Processing annotations ontology sets" );
        for( String ns : namespaceMaps )
        {
            if( bar.isCancelled() )
            {
                return null;
            }

            Map<String, Set<String>> dict = mapping.getTermIndex( ns );

            double subStep = thisStep / dict.size();

            int subPos = 0;

            for( String key : dict.keySet() )
            {
                // Only members that are keys of xyLabelToRowIndex survive, which guarantees every
                // kept label also has a periphery index.
                Set<String> affyIds = dict.get( key );

                Set<String> xyLabels = new HashSet<String>();
                for( String xyLabel : affyIds )
                {
                    if( xyLabelToRowIndex.containsKey( xyLabel ) )
                    {
                        xyLabels.add( xyLabel );
                    }
                }

                // filter out sets of size < 4
                if( xyLabels.size() >= 4 )
                {
                    // These three lists grow together, so they stay parallel; category sets come
                    // first, then user sets.
                    namespaces.add( ns );
                    terms.add( key );
                    xyLabelSets.add( xyLabels );
                }

                out.setValue( subStep * subPos + thisStep * thisPos );
                subPos++;
            }

            thisPos++;
        }

        out.setText( "Processing selected user sets" );
        // The field stays editable only during the user-set pass, and that loop has no stop check;
        // it is set back to non-editable before scoring.
        out.setEditable( true );

        Map<String, ?> map =
                mapping.getUserSetMappings();

        Map<String, Map<String, Set<String>>> displayedUserSets =
                new HashMap<String, Map<String, Set<String>>>();

        for( String ns : map.keySet() )
        {
            // name space map
            Map<String, Set<String>> dict = mapping.getTermIndex( ns );

            Map<String, Set<String>> displayedSets =
                    new HashMap<String, Set<String>>();

            for( String key : dict.keySet() )
            {
                // xy labels for the set
                Set<String> affyIds = dict.get( key );

                Set<String> xyLabels = new HashSet<String>( affyIds.size() );

                for( String xyLabel : affyIds )
                {
                    if( xyLabelToRowIndex.containsKey( xyLabel ) )
                    {
                        xyLabels.add( xyLabel );
                    }
                }

                // filter out sets of size < 4
                if( xyLabels.size() >= 4 )
                {
                    namespaces.add( ns );
                    terms.add( key );
                    xyLabelSets.add( xyLabels );

                    displayedSets.put( key, xyLabels );
                }
            }

            // Every user namespace gets an entry, even an empty map when none of its sets reached
            // four labels.
            displayedUserSets.put( ns, displayedSets );
        }

        out.setText( "Computing enrichment scores" );
        out.setEditable( false );

        try
        {
            // Set members become periphery indices, which are row positions in the submatrix built
            // below.
            List<int[]> fixed_xyDotSets = toIndexSets( xyLabelSets,
                                                       xyLabelToPeripheryIndex );

            // labelIndex[p] is the expression-matrix row used for the label whose periphery index
            // is p.
            int[] labelIndex =
                    buildLabelIndex( xyLabelToPeripheryIndex,
                                     xyLabelToRowIndex );

            SubMatrix matrix = new SubMatrix<String, Sample>( expressionData,
                                                      labelIndex, null );

            RankBootstrap rb =
                    new RankBootstrap( matrix,
                                       fixed_xyDotSets );

            // Scoring gets the part of the bar that the annotation pass left unused.
            double[][] scores =
                    rb.bootstrap( classifications,
                                  new SubProgress( out, step1Weight,
                                                   1 - step1Weight ) );

            return new EnrichmentResult( namespaces, terms, scores,
                                         xyLabelSets, ontologyData,
                                         termIndices,
                                         displayedUserSets );
        }
        catch( UiException ex )
        {
            return null;
        }
    }

    /**
     * Keeps, in their original order, only the samples whose classification is nonzero; an empty
     * input gives an empty list.
     */
    private List<Sample> filterProcessed( List<Sample> samples )
    {
        List<Sample> result = new ArrayList<Sample>();
        for( Sample sample : samples )
        {
            if( ontologyData.classify( sample ) != 0 )
            {
                result.add( sample );
            }
        }

        return result;
    }

    /**
     * Array order follows HashSet iteration, so member order within a set is unspecified; every
     * lookup succeeds because the sets hold only labels recorded in both maps.
     */
    private List<int[]> toIndexSets( List<Set<String>> xyDotSet,
                                     Map<String, Integer> map )
    {
        ArrayList<int[]> result =
                new ArrayList<int[]>( xyDotSet.size() );

        for( Set<String> set : xyDotSet )
        {
            int[] arr = new int[set.size()];

            int pos = 0;
            for( String xyLabel : set )
            {
                arr[pos++] = map.get( xyLabel );
            }

            result.add( arr );
        }

        return result;
    }

    /**
     * Both maps receive their keys in the same branch of enrich, so every slot is filled; with A
     * -> [5, 12] at 0 and B -> [9] at 1, the result is [5, 9] and row 12 is not used.
     */
    private int[] buildLabelIndex( Map<String, Integer> periphery2Index,
                                   Map<String, List<Integer>> xy2Expr )
    {
        int[] lables = new int[periphery2Index.size()];

        for( Map.Entry<String, List<Integer>> xy2ExprEntry :
                xy2Expr.entrySet() )
        {
            int position = periphery2Index.get( xy2ExprEntry.getKey() );
            List<Integer> rowIndices = xy2ExprEntry.getValue();

            // just take the first row coresponding to the xy label
            int rowIndex = rowIndices.get( 0 );

            lables[position] = rowIndex;
        }

        return lables;
    }
}
