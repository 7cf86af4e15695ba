/*
 * Runs array analysis and sample generation in the background for a project. setItems records the
 * given arrays, notes which lack results and starts the task. doWork then reanalyzes every array
 * if any lacks results, grouping them by processing type so each data type's process handles one
 * group, and saves settings only after all groups finish. If the project model has no sample
 * values, samples are exported from all arrays, and annotations are loaded last; a failure in
 * either stage deletes the sample values file and every array's results before the error is
 * rethrown.
 */
package norvitia.ui.loader;

import app.framework.SilentException;
import app.norvitia.ArrayStore;
import app.norvitia.ProbeFilter;
import app.norvitia.Project;
import bd.norvitia.analysis.arraystosamples.AggregateExporter;
import bd.norvitia.analysis.arraystosamples.RegressionExporter;
import bd.norvitia.analysis.arraystosamples.SamplesExporter;
import app.norvitia.model.SampleModel;
import app.norvitia.settings.DataType;
import app.norvitia.settings.DataTypeRegistry;
import app.ui.BackgroundTask;
import app.ui.InputField;
import app.ui.ProgressHandler;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.AppException;
import app.util.MapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DataLoadTask extends BackgroundTask<Boolean, ArrayStore>
{
    /**
     * Arrays that had no results when setItems ran; only its size is checked, and a non-empty list
     * makes doWork reanalyze every array.
     */
    private List<ArrayStore> unfinished;
    private Project project;

    /**
     * Every array passed to setItems, in the given order; analysis, export and cleanup all work on
     * this list.
     */
    private List<ArrayStore> allArrays;

    private SampleModel analysisModel;

    public DataLoadTask( Project project )
    {
        this.project = project;
        this.analysisModel = this.project.getModel();
    }

    public void setItems( Collection<ArrayStore> newItems )
    {
        allArrays = new ArrayList<ArrayStore>( newItems );
        unfinished = new ArrayList<ArrayStore>();
        for ( ArrayStore item : newItems )
        {
            if ( !item.hasResults() )
            {
                unfinished.add( item );
            }
        }
        // Both lists are filled before the task starts, since doWork reads them.
        start( true );
    }

    private void analyzeItems( Collection<ArrayStore> items, InputField progress )
            throws UiException
    {
        ProbeFilter.getInstance().clearFiltered();

        // group the items by processing type

        Map<String, List<ArrayStore>> map = new LinkedHashMap<String, List<ArrayStore>>();

        for ( ArrayStore item : items )
        {
            // Old settings go before any processing, and new ones are saved only at the end, so a
            // stopped run leaves these arrays without settings.
            item.deleteSettings();
            // Groups keep the order in which their type first appears, e.g. types X, Y, X give
            // groups X then Y, with X holding both of its arrays.
            List<ArrayStore> arrays = MapUtils.getOrCreateList( map, item.getProcessingType() );
            arrays.add( item );
        }
        for ( String dataType : map.keySet() )
        {
            // isEditable() is the stop check. It aborts with UiException before each processor and
            // before any settings are saved.
            if ( progress.isEditable() )
            {
                throw new UiException();
            }
            List<ArrayStore> arraysForProcessor = map.get( dataType );

            // The group's type name is resolved to a DataType, whose process handles all arrays of
            // that group in one call.
            DataType DataType =  DataTypeRegistry.fromName( dataType );
            DataType.createProcess().processAll( arraysForProcessor, progress );

        }
        if ( progress.isEditable() )
        {
            throw new UiException();
        }

        // Settings are saved only after every group has been analyzed.
        for ( String dataType : map.keySet() )
        {
            List<ArrayStore> arraysForProcessor = map.get( dataType );

            DataType DataType =  DataTypeRegistry.fromName( dataType );
            for (ArrayStore analysisItem : arraysForProcessor ) {
                analysisItem.saveSettings(DataType);
            }
        }
    }

    private void generateSamples( InputField progress )
            throws UiException
    {
        // Each failure ends as one exception thrown after cleanup: a stop becomes SilentException,
        // an I/O error is wrapped in AppException, and other runtime errors pass through
        // unchanged.
        RuntimeException exception = null;
        try
        {
            SamplesExporter exporter;
            // With correction enabled, regression uses the project's sample-analysis settings;
            // otherwise values are aggregated.
            if ( Project.getInstance().getSettings().getSampleAnalysis().isPerformCorrection() )
            {
                exporter = new RegressionExporter(Project.getInstance().getSettings().getSampleAnalysis());
            }
            else
            {
                exporter = new AggregateExporter();
            }
            exporter.export( new HashSet<ArrayStore>( allArrays ), analysisModel.getSampleValuesFile(), progress );
            if ( Project.getInstance().getSettings().getProbeFilters().shouldFilter() ) {
                analysisModel.writeFilteredValues();
            }
            analysisModel.saveFactors();
        }
        catch ( UiException e )
        {
            exception = new SilentException();
        }
        catch ( IOException e )
        {
            exception = new AppException( e );
        }
        catch ( RuntimeException e )
        {
            exception = e;
        }
        if ( exception != null )
        {
            deleteOutput();
            throw exception;
        }
    }

    /**
     * Removes incomplete output: the sample values and the results of every array.
     */
    private void deleteOutput()
    {
        analysisModel.getSampleValuesFile().delete();
        for ( ArrayStore arrayStore : allArrays )  {
            arrayStore.deleteResults();
        }
    }

    @Override
    protected Boolean doWork( ProgressHandler progress )
    {
        try
        {
            // After clearing the model, analysis covers all arrays, not only the unfinished ones.
            if ( unfinished.size() > 0 )
            {
                progress.setMessage( "Analyzing Data" );
                analysisModel.clear();
                try
                {
                    analyzeItems( allArrays, new SubProgress( progress, 0.0, 0.5 ) );
                }
                catch ( RuntimeException e )
                {
                    // arrays analyzed before a failure or a cancel keep no results
                    deleteOutput();
                    throw e;
                }
            }

            // create samples output if not there
            if ( !analysisModel.hasSampleValues() )
            {
                // Samples are generated whenever the model lacks sample values, even when no
                // analysis ran.
                progress.setMessage( "Generating Samples" );
                progress.setProgress( 0.5 );
                generateSamples( new SubProgress( progress, 0.5, 0.5 ) );
                analysisModel.reloadSamples();
            }

            // Annotations load only when both stages finish without a stop or failure.
            project.loadAnnotations();
        }
        catch ( UiException e )
        {
            // cancelled
        }
        // A stop raised as UiException is swallowed above, so the result depends only on the
        // progress handler's cancelled state.
        return !progress.isCancelled();
    }
}
