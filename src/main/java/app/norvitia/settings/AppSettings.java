/*
 * Keeps one process-wide settings object that groups comparison, clustering, image-saving and
 * miRNA options, and persists them as a nested map in settings.txt under the platform directory.
 * getInstance creates it lazily and loads the file on first use. setMap pushes each stored sub-map
 * into the matching holder, and notifyUpdate writes the whole map back.
 */
package app.norvitia.settings;

import app.framework.ProductInfo;
import app.io.MapHolder;
import app.io.TextMapFile;
import app.bratetix.ui.PlotListener;
import bd.bratetix.ui.options.ImageOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AppSettings implements MapHolder, PlotListener {

  private static AppSettings instance;

  /**
   * The first call both constructs and loads from disk, so later calls get the same already-loaded
   * object.
   */
  public static AppSettings getInstance() {
    if (instance == null) {
      instance = new AppSettings();
      instance.load();
    }
    return instance;
  }

  private AppSettings() {
  }

  private static final String COMPARISONS_KEY = "comparisons";
  private static final String CLUSTERING_KEY = "clustering";
  private static final String IMAGE_SAVING_KEY = "image saving";
  private static final String MIRNA_KEY = "miRNA analysis";

  private TestCorrectionSettings comparisons = new TestCorrectionSettings();

  private ClusteringSettings clustering = new ClusteringSettings();
  private ImageOptions imageSaving = new ImageOptions();
  private SelectionConfig miRna = new SelectionConfig();

  @Override
  public Map getMap() {
    HashMap map = new HashMap();
    map.put(COMPARISONS_KEY, comparisons.getMap());
    map.put(CLUSTERING_KEY, clustering.getMap());
    map.put(IMAGE_SAVING_KEY, imageSaving.toMap());
    map.put(MIRNA_KEY, miRna.getMap());
    return map;
  }

  @Override
  public void setMap(@SuppressWarnings("rawtypes") Map aMap) {
    if (aMap != null) {
      // A missing key yields null, which is passed to the holder as is. ClusteringSettings and
      // TestCorrectionSettings ignore a null map and keep their current values.
      comparisons.setMap((Map) aMap.get(COMPARISONS_KEY));
      clustering.setMap((Map) aMap.get(CLUSTERING_KEY));
      imageSaving.fromMap((Map) aMap.get(IMAGE_SAVING_KEY));
      miRna.setMap((Map) aMap.get(MIRNA_KEY));
    }
  }

  public TestCorrectionSettings getComparisonsSettings() {
    return comparisons;
  }

  public ClusteringSettings getClusteringSettings() {
    return clustering;
  }

  public ImageOptions getImageSavingSettings() {
    return imageSaving;
  }

  @Override
  public void notifyUpdate() {
    // Rewrites the whole file from getMap, so every section is saved, not only the one that
    // changed.
    TextMapFile.writeFile(settingsFile(), getMap());
  }

  @Override
  public void load() {
    setMap(TextMapFile.readFile(settingsFile()));
  }

  private File settingsFile() {
    return new File(ProductInfo.getPlatformStatic(), "settings.txt");
  }

  public SelectionConfig getMiRnaSettings() {
    return miRna;
  }

}
