/*
 * Starts project work as BackgroundTask instances: processing, analysis, file import, result
 * refresh and project opening. Each method looks up the current controller, project and sample
 * model through ProjectManager when it runs. Generic work goes through runCallbackTask, which
 * wraps a TaskCallback in a BackgroundTask and passes the callback's isBackground value to start.
 * It shows UserInputException messages, wraps checked exceptions, and calls onCancelled or
 * onResult when the task ends. Steps that must follow a task, such as analysis after a download or
 * an import after opening a project, are queued with SwingUtilities.invokeLater.
 */
package app.nexus;

import app.bratetix.FileSpec;
import bd.nexus.ProjectController;
import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ProjectImporter;
import bd.net.ServiceException;
import app.bratetix.io.SampleDescriptor;
import nexus.data.Project;
import nexus.data.Sample;
import nexus.data.SampleResults;
import app.nexus.io.CopyStateNamer;
import nexus.settings.mutation.MutationSettings;
import app.nexus.ui.LabelConstants;
import nexus.ui.options.FilterOptions;
import nexus.ui.options.OptionsManager;
import app.nexus.ui.sampledrilldown.SampleDrillDownTabs;
import app.ui.ApplicationUi;
import app.ui.BackgroundTask;
import app.ui.ExceptionDialogHandler;
import app.ui.ProgressHandler;
import app.ui.StateRegistry;
import app.util.AppException;
import app.util.HtmlUtil;
import app.util.PropertyStore;
import app.util.UserInputException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Static helper methods to launch background tasks.
 *
 */
public class TaskLauncher {

  /**
   * Processes the samples that are selected at the moment of the call. onDone runs only if
   * processing succeeded and was not cancelled.
   */
  public static void runInBackground(final Runnable onDone) {
    runOnSamples(ProjectManager.getInstance().getSampleService().getSampleModel().getSelectedSamples(), onDone);
  }

  public static void runOnSamples(final List<Sample> samples, final Runnable onDone) {
    BackgroundTask<Object, Object> task = new BackgroundTask<Object, Object>() {

      @Override
      protected void onFinished(boolean wasCancelled) {
        // success is written by doWork and read here. It stays false unless processCollection
        // returns true, so a failed run skips onDone.
        if (success && !wasCancelled) {
          onDone.run();
        }
      }

      @Override
      protected Object doWork(ProgressHandler progressHandler) {
        success = ProjectManager.getInstance().getController().processCollection(samples, progressHandler);
        return null;
      }

      boolean success = false;
    };

    task.start(true);
  }

  /**
   * Downloads the samples from the sample database into the current project and reloads its
   * samples. With analyze set, the selection is analysed afterwards on the event thread. owners runs
   * parallel to sampleIds; tag may be null.
   */
  public void downloadSamples(List<String> sampleIds, List<String> owners, ProgressHandler handler,
      boolean analyze, String tag) {
    // A ServiceException is rethrown wrapped in an AppException. A UserInputException only shows
    // its message and returns before the project is reloaded.
    Project project = ProjectManager.getInstance().getProject();
    try {
      new ProjectImporter(DomainSession.forUser(LoginManager.getCurrentUser()))
          .downloadAndUnpack(project, sampleIds, owners, handler, tag);
    } catch (ServiceException e) {
      throw new AppException(e);
    } catch (UserInputException e) {
      ApplicationUi.getInstance().showError(e.getMessage());
      return;
    }
    project.reloadSamples();
    // The downloaded samples are checked, as loaded ones are, so that View shows them.
    for (Sample sample : project.getSamples()) {
      // A sample is matched by its "Database Sample Id" extra. Samples that did not come from this
      // download keep their current selection state.
      if (sampleIds.contains(sample.getExtra().get("Database Sample Id")))
        ProjectManager.getInstance().getSampleService().getSampleModel().setSelected(sample.getName(), true);
    }
    ProjectManager.getInstance().getSampleService().getSampleModel().reloadColumns(true, true);

    if (analyze) {
      // Analysis is queued rather than called here, so it begins after this method returns.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          analyzeSelection();
        }
      });
    }
  }

  /**
   * Processes the samples with the current project's controller, which loads the data of the
   * samples that need it. Returns false when processing failed or was cancelled.
   */
  public Boolean loadSamples(Collection<Sample> samples, ProgressHandler progress) {
    return ProjectManager.getInstance().getController().processCollection(samples, progress);
  }

  public static void analyzeSelection() {
    // Passing null means that cancelling this analysis leaves the mutation options as they are.
    analyzeWithOptions(null);
  }

  public static void analyzeWithOptions(FilterOptions previousSettings) {
    analyzeSamples(true, true, true, previousSettings);
  }

  public static void analyzeWithFlags(final boolean includeCalls, final boolean includeProbes, final boolean includeSegments) {
    analyzeSamples(includeCalls, includeProbes, includeSegments, null);
  }

  /**
   * Runs processSamples on a background task. On success it reapplies the project's stored column
   * states, shows any mutation warnings for the selection, and queues the sample drill-down. On
   * cancellation it restores the earlier options and resets samples.
   */
  public static void analyzeSamples(final boolean includeCalls, final boolean includeProbes, final boolean includeSegments, final FilterOptions previousSettings) {
    runCallbackTask(new TaskCallback<Boolean>() {

      @Override
      public boolean isBackground() {
        return true;
      }

      @Override
      public Boolean execute(ProgressHandler ph) {
        return ProjectManager.getInstance().getController().processSamples(ph, includeCalls, includeProbes, includeSegments);
      }

      @Override
      public void onResult(Boolean success) {
        if (success) {
          StateRegistry settings = Project.getCurrent().getSettings().getTableState();
          ProjectManager.getInstance().getSampleService().getSampleModel().applyColumnStates(settings, true);

          List<Sample> samples = ProjectManager.getInstance().getSampleService().getSampleModel().getSelectedSamples();
          String message = OptionsManager.getInstance().getMutationOptions().getWarningsHtml(samples);
          // A null message means there is nothing to warn about, so no dialog is shown.
          if(message != null) {
            ApplicationUi.getInstance().showDialog(message, "title", true);
          }

          // if View / Experiment properties is enabled then
          // popup the sample drill down
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              ProjectController app = ProjectManager.getInstance().getController();
              List<Sample> samples = ProjectManager.getInstance().getSampleService().getSampleModel().getSelectedSamples();

              // The selection is read again when the runnable runs. The drill-down opens only when
              // the option is on and exactly one sample is selected; with two selected, nothing
              // opens.
              if (OptionsManager.getInstance().getDataOptions().isShowSampleDrillDown() && samples.size() == 1) {
                // one sample selected and analysis finished ...
                Sample selectedSample = samples.get(0);
                SampleDrillDownTabs.show(ApplicationUi.getInstance().getFrame(), app.getProject().getOrganism(), selectedSample);
              }
            }
          });

        }
      }

      @Override
      public void onCancelled() {
        //restore the previous analysis settings
        if(previousSettings != null) {
          // The earlier options are copied back only when the caller saved them.
          // analyzeWithOptions passes them in; analyzeSelection and analyzeWithFlags pass null.
          OptionsManager.getInstance().getMutationOptions().copyFrom(previousSettings);
        }
        
        ProjectController app = ProjectManager.getInstance().getController();
        for (Sample sample : ProjectManager.getInstance().getSampleService().getSampleModel().getSelectedSamples()) {
          // A sample is kept only when its analysis is not dirty and it is either processed or has
          // copy-number data. Every other selected sample is reset. For example, a processed
          // sample with dirty analysis is reset, while an unprocessed sample with copy-number data
          // and clean analysis is kept.
          if (sample.isProcessed() && !sample.isAnalysisDirty()) {
            continue;
          }
          if (sample.hasCopyNumberData() && !sample.isAnalysisDirty()) {
            continue;
          }

          // restore the sample's stored results
          sample.reset();
        }

        // The columns are reloaded so the table shows the restored results.
        ProjectManager.getInstance().getSampleService().getSampleModel().reloadColumns(false, true);
      }
    });
  }

  /**
   * Imports one file in two stages. First, in the caller's thread, the file is read, conflicts are
   * resolved and warnings are shown. Then a background task adds or loads the samples. The steps
   * differ for a sample descriptor and for a plain data table.
   */
  public static void importFile(final File file, final boolean allowOverwriting) {

    // Stores the file's folder so the next browse dialog can start there.
    PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, "descriptor.browse.dir", file.getParent());

    final boolean isDescriptor = SampleDescriptor.isDescriptorFile(file);
    final List samples;
    try {
      if (isDescriptor) {
        // A descriptor is read against the provider's mutation settings, so ProviderRegistry must
        // hold a provider before this runs.
        MutationSettings supersetSettings = ProviderRegistry.getProvider().getMutationSettings();
        SampleDescriptor handler = new SampleDescriptor(supersetSettings);
        samples = handler.readSamples(file);
      } else {
        SampleDescriptor h = new CopyStateNamer(ProjectManager.getInstance().getProject());
        samples = h.readDescriptor(file, "Sample Name", false);
        List<String> warnings = h.getWarnings();
        // A sample whose file is missing is left out, and the warnings name it.
        for (Iterator<FileSpec> it = samples.iterator(); it.hasNext();) {
          FileSpec spec = it.next();
          for (String column : SampleDescriptor.filterFileColumns(spec.fileMap.keySet())) {
            String path = spec.fileMap.get(column);
            // An empty path is skipped, so a blank file column does not drop the sample.
            if (path.length() > 0 && !new File(path).exists()) {
              warnings.add("Sample " + spec.name + ": file not found: " + path);
              it.remove();
              break;
            }
          }
        }
        if (!warnings.isEmpty()) {
          String message = HtmlUtil.joinWithBr(warnings);
          ApplicationUi.getInstance().showDialog(message, "Warnings", false);
        }
      }
      // With nothing to import, no conflicts are resolved and no background task starts.
      if (samples == null || samples.size() == 0) {
        return;
      } else {
        // Same pairing as in refreshResults. The list given second to resolveConflicts is later
        // passed to addSamples, and the list given first is later passed to loadSampleData.
        if (isDescriptor) {
          ProjectManager.getInstance().getController().resolveConflicts(Collections.<FileSpec>emptyList(), samples);
        } else {
          ProjectManager.getInstance().getController().resolveConflicts(samples, Collections.<FileSpec>emptyList());//add sample
        }
      }
    } catch (IOException e) {
      // A read error is rethrown as an AppException, and no background task starts.
      throw new AppException(e);
    }

    BackgroundTask<Object, Object> updateTask = new BackgroundTask<Object, Object>() {
      @Override
      protected Object doWork(ProgressHandler progressHandler) {
        ProjectController app = ProjectManager.getInstance().getController();

        if (isDescriptor) {
          // allowOverwriting is passed straight through. copyFileAndRefresh calls this method with
          // true.
          app.addSamples(samples, progressHandler, allowOverwriting, false);
        } else {
          app.loadSampleData(samples, progressHandler, allowOverwriting, false);
        }

        return null;
      }

      @Override
      protected void onFinished(boolean wasCancelled) {
      }

    };

    updateTask.start(true);
  }

  /**
   * Resolves sample and expression conflicts in the caller's thread. A background task then adds
   * the removedFiles list, stops early if cancelled, loads the addedFiles list and stores the
   * pending expression results. When it finishes, the samples are either reanalysed or the table
   * is redrawn.
   */
  public static void refreshResults(final List<FileSpec> addedFiles, final List<FileSpec> removedFiles, final List<FileSpec> pending, final boolean reloadAll, final boolean reloadSelected) {
    ProjectManager.getInstance().getController().resolveConflicts(addedFiles, removedFiles);
    ProjectManager.getInstance().getController().resolveExpressionConflicts(pending);

    BackgroundTask<List<String>, Object> updateTask = new BackgroundTask<List<String>, Object>(true) {
      @Override
      protected List<String> doWork(ProgressHandler progressHandler) {
        ProjectManager.getInstance().getController().addSamples(removedFiles, progressHandler, false, false);
        // Returning here skips the data loading and the expression store, and a null result shows
        // no error dialog.
        if (progressHandler.isCancelled()) {
          return null;
        }
        ProjectManager.getInstance().getController().loadSampleData(addedFiles, progressHandler, false, false);

        if (!pending.isEmpty()) {
          return ProjectManager.getInstance().getController().storeExpressionResults(pending);
        } else {
          return null;
        }
      }

      @Override
      protected void onFinished(boolean wasCancelled) {
        List<String> resultErrors = getResult();
        // Errors from storing expression results are shown before the reanalyse-or-redraw branch
        // below runs.
        if (resultErrors != null && !resultErrors.isEmpty()) {

          ExceptionDialogHandler.getInstance().showErrors("Expressin Results Loading", resultErrors);
        }

        // Reanalysis happens only when the task was not cancelled and one of two cases holds:
        // added files are present with reloadAll set, or removed files are present with
        // reloadSelected set. For example, 2 added files with reloadAll true call
        // analyzeWithFlags(true, reloadSelected, reloadSelected). Otherwise the table is redrawn
        // and the stored column states are reapplied.
        if (((!addedFiles.isEmpty() && reloadAll) || (!removedFiles.isEmpty() && reloadSelected)) && !wasCancelled) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              TaskLauncher.analyzeWithFlags(reloadAll, reloadSelected, reloadSelected);
            }
          });
        } else {

          ProjectManager.getInstance().getSampleService().getSampleModel().fireTableDataChanged();

          StateRegistry settings = Project.getCurrent().getSettings().getTableState();
          ProjectManager.getInstance().getSampleService().getSampleModel().applyColumnStates(settings, true);

        }
      }
    };

    updateTask.start(true);
  }

  /**
   * Opens source as the current project in a foreground task. Afterwards, if target exists, it
   * imports target with overwriting allowed.
   */
  public static void copyFileAndRefresh(final File source, final File target) {
    TaskCallback task = new TaskCallback() {
      @Override
      public void onResult(Object obj) {
        // Whether target exists is checked when the result arrives, not when the method is called.
        if (target.exists()) {

          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              TaskLauncher.importFile(target, true);
            }
          });
        }
      }

      @Override
      public void onCancelled() {
      }

      @Override
      public Object execute(ProgressHandler progressHandler) throws Exception {
        ProjectManager.getInstance().openProject(source, progressHandler);
        return null;
      }

      @Override
      public boolean isBackground() {
        return false;
      }

    };

    runCallbackTask(task);
  }

  /**
   * Opens the file as the current project in a foreground task. No result or cancellation handling
   * follows.
   */
  public static void processFile(final File file) {

    Task2 task = new Task2() {
      @Override
      public Object execute(ProgressHandler progressHandler) throws Exception {
        ProjectManager.getInstance().openProject(file, progressHandler);
        return null;
      }

      @Override
      public boolean isBackground() {
        return false;
      }

    };

    runTask(task);

  }

  /**
   * execute does the work with the task's progress handler. isBackground is the value
   * runCallbackTask passes to BackgroundTask.start.
   */
  public interface Task2<T> {
    T execute(ProgressHandler progressHandler) throws Exception;

    boolean isBackground();
  }

  /**
   * Adds hooks that run when the task ends: onResult with the value from execute, or onCancelled.
   */
  public interface TaskCallback<T> extends Task2<T> {
    void onResult(T result);

    void onCancelled();
  }


  /**
   * Runs the callable as a foreground task and discards its result.
   */
  public static void runCallable(final Callable callable) {
    runTask(new Task2() {
      @Override
      public Object execute(ProgressHandler progressHandler) throws Exception {
        return callable.call();
      }

      @Override
      public boolean isBackground() {
        return false;
      }
    });
  }

  /**
   * Wraps a plain Task2 in a TaskCallback whose result and cancellation hooks do nothing.
   */
  public static void runTask(final Task2 task) {
    runCallbackTask(new TaskCallback() {
      @Override
      public void onResult(Object obj) {
      }

      @Override
      public void onCancelled() {
      }

      @Override
      public Object execute(ProgressHandler progressHandler) throws Exception {
        return task.execute(progressHandler);
      }

      @Override
      public boolean isBackground() {
        return task.isBackground();
      }
    });
  }

  public static void runCallbackTask(final TaskCallback callback) {


    BackgroundTask bgTask = new BackgroundTask() {
      private Exception exception;

      @Override
      protected Object doWork(ProgressHandler progressHandler) {
        try {
          return callback.execute(progressHandler);
        } catch (UserInputException e) {
          ApplicationUi.getInstance().showError(e.getMessage());
        } catch (RuntimeException e) {
          // Unchecked exceptions pass through unchanged, while checked ones are wrapped, because
          // doWork declares no checked exceptions.
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        return null;
      }

      @Override
      protected void onFinished(boolean wasCancelled) {
        // Exactly one of the two hooks runs for a task that reaches onFinished.
        if (wasCancelled) {
          callback.onCancelled();
        } else {
          callback.onResult(getResult());
        }
      }

      @Override
      protected void onFailure() {
      }
    };

    bgTask.start(callback.isBackground());
  }
}
