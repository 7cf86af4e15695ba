/*
 * Creates the provider's settings objects once and hands them out afterwards. initialize builds
 * the integer settings, the mutation settings and the expression-results provider through factory
 * methods, then configures clustering and only then sets the initialized flag. ensureLoaded runs
 * initialize on the first call only. The getters return null until that has happened. Table state
 * registries are never cached: each one is built from the column visibility policy that a subclass
 * supplies.
 */
package app.nexus;

import app.nexus.ui.ColumnVisibility;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import bd.nexus.ui.loader.ProjectSampleTableModel;
import nexus.settings.mutation.MutationSettings;
import app.ui.StateRegistry;

import java.util.HashSet;

public abstract class AbstractTemplateProvider implements NexusSettingsProvider {

  private IntSettings settings;

  private MutationSettings mutationSettings;

  private ExpResultsProvider expResults;

  private boolean initialized;

  /**
   * The registries are created once, before the clustering options are set up.
   */
  @Override
  public void initialize() {
    settings = createSettings();
    mutationSettings = createMutationSettings();
    expResults = createExpResultsSettings();
    configureClustering();
    initialized = true;
  }

  @Override
  public void ensureLoaded() {
    // initialized becomes true only after configureClustering returns, so if any step of
    // initialize throws, the next call here runs the whole sequence again.
    if (!initialized) {
      initialize();
    }
  }

  @Override
  public IntSettings getSettingsRegistry() {
    return settings;
  }

  @Override
  public MutationSettings getMutationSettings() {
    return mutationSettings;
  }

  @Override
  public ExpResultsProvider getExpResultsProvider() {
    return expResults;
  }

  /**
   * Each call builds a new registry, so every project edits its own table state.
   */
  @Override
  public StateRegistry getStateRegistry() {
    return createStateRegistry();
  }

  @Override
  public ProcessSettings lookupIntSettings(String settingName) {
    // Needs initialize to have run first, because settings is assigned nowhere else.
    return settings.getOrNull(settingName);
  }

  @Override
  public StateRegistry createStateRegistry() {

    ColumnVisibility.VisibilityPolicy columns = createTemplateBuilder();
    // The defaults go in first and the stored show modes are loaded after them, so the stored
    // modes are layered over the defaults.
    columns.applyDefaults();

    columns.loadSettings(ProjectSampleTableModel.getColumnShowModes());

    // The registry starts with the policy's settings and an empty set.
    return new StateRegistry(columns.getSettings(), new HashSet());
  }

  protected abstract ColumnVisibility.VisibilityPolicy createTemplateBuilder();

}
