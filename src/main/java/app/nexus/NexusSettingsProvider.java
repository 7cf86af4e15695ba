/*
 * Keeps the shared application independent of any one product: one implementation per product is
 * registered and initialized at startup. The application then asks it for settings registries,
 * view defaults, result tables and clustering. The settings get* accessors return the instances
 * made by initialize(), so they only make sense after it has run. Code that may run before startup
 * has finished calls ensureLoaded() instead, so initialization is not repeated.
 */
package app.nexus;

import genome.valregs.GenomicRange;
import bd.nexus.cluster.ClusterAlgorithm;
import bd.nexus.settings.IntSettings;
import bd.nexus.settings.ProcessSettings;
import bd.nexus.settings.expresults.ExpResultsProvider;
import nexus.data.SampleResults;
import nexus.settings.mutation.MutationSettings;
import bd.nexus.ui.comparison.ProfileComparison;
import app.ui.StateRegistry;
import app.util.Pair;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * The hooks through which one product (copy number, methylation, RHS) supplies its settings,
 * defaults and tables to the shared application. The start registers one with ProviderRegistry
 * and calls initialize() before any UI is built.
 */
public interface NexusSettingsProvider {

  /**
   * Creates the settings registries and sets up the clustering options.
   */
  void initialize();

  /**
   * Runs initialize() if it has not run yet.
   */
  void ensureLoaded();

  /**
   * The processing settings (data types) of this product, created on initialize().
   */
  IntSettings getSettingsRegistry();

  /**
   * The sequence variation settings, created on initialize().
   */
  MutationSettings getMutationSettings();

  /**
   * The expression results settings, created on initialize().
   */
  ExpResultsProvider getExpResultsProvider();

  /**
   * A new table state registry holding the product's default column states.
   */
  StateRegistry getStateRegistry();

  /**
   * Paired with getSettingsRegistry: this builds a processing settings object, while that one
   * returns the stored one.
   */
  IntSettings createSettings();

  MutationSettings createMutationSettings();

  ExpResultsProvider createExpResultsSettings();

  /**
   * Paired with getStateRegistry, which by its contract hands out a new registry holding the
   * default column states.
   */
  StateRegistry createStateRegistry();

  /**
   * The processing settings registered under the name, or null.
   */
  ProcessSettings lookupIntSettings(String settingName);

  /**
   * The value range shown by default in the genome views.
   */
  Pair<Double, Double> getDefaultRange();

  double getDefaultValue();

  boolean isEnabled();

  boolean isSortable();

  /**
   * Per-region table of a two-group comparison.
   */
  TableModel createTableModel(ProfileComparison comparison, List<GenomicRange> targetList);

  /**
   * Per-region percentage table over all samples of the results.
   */
  TableModel createSummaryTableModel(SampleResults results, List<GenomicRange> targetList);

  /**
   * The clustering algorithm selected in the options.
   */
  ClusterAlgorithm createClusterAnalysis();

  /**
   * Registers the clustering algorithms and installs the options manager.
   */
  void configureClustering();
}
