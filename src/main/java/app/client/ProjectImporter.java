/*
 * Downloads database samples and unpacks each one into its own folder under the project's samples
 * directory. It then rewrites the unpacked descriptors so that each sample carries its database id
 * and owner. downloadAndUnpack drives the sequence and reports phases and progress through the
 * status field. processSample then renames each folder after the rewritten sample name. The id
 * list, the downloaded files and the owners list are matched by position.
 */
package app.client;

import app.io.BasePanel;
import app.io.ZipUtil;
import app.io.WorkDirectory;
import bd.net.DownloadableItem;
import bd.net.ServiceException;
import app.bratetix.FileSpec;
import app.bratetix.io.SampleDescriptor;
import nexus.data.Project;
import nexus.data.Sample;
import app.nexus.ProviderRegistry;
import app.nexus.io.CopyStateNamer;
import app.ui.FileDialogs;
import app.ui.ButtonBar;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;
import app.util.UserInputException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProjectImporter {

  public static final String ID_KEY = "ID";
  private DomainSession service;
  private boolean skipPostProcessing;

  public ProjectImporter(DomainSession session) {
    this(session, false);
  }

  public ProjectImporter(DomainSession session, boolean skipPostProcessing) {
    service = session;
    this.skipPostProcessing = skipPostProcessing;
  }

  /**
   * Downloads the given samples and unpacks them into the project's samples
   * directory, skipping samples that already exist in the project.
   *
   * @return an empty list once all samples have been processed.
   */
  public List<String> downloadAndUnpack(Project current, final List<String> sampleIds, final List<String> owners,
      InputField statusLine, String streamId) throws ServiceException, UserInputException {
    // Works on a copy of the ids; existing collects the requested ids that already match a sample
    // label in the project.
    List<String> ids = new ArrayList<String>(sampleIds);
    List<String> existing = new ArrayList<String>(ids.size());
    File dir = current.getSamplesDirectory();
    final boolean[] completed = new boolean[]{false};

    try {
      statusLine.setEditable(true);
      statusLine.setText("Initializing...");
      for (Sample samp : current.getSamples()) {
        if (ids.contains(samp.getLabel())) existing.add(samp.getLabel());
      }

      statusLine.setText("Preparing data...");
      List<DownloadableItem> sampleItems = service.getSampleDownloads(ids);
      statusLine.setEditable(false);
      List<Object> urls = new ArrayList<Object>();
      List<Long> sizes = new ArrayList<Long>();
      for (DownloadableItem item : sampleItems) {
        urls.add(item.url());
        sizes.add(Long.valueOf(item.size()));
      }

      statusLine.setText("Downloading...");
      statusLine.setValue(0.0);
      // files.get(i) is taken to belong to ids.get(i), so the service must return the files in
      // request order.
      List<File> files = service.downloadItems(sampleItems, statusLine); // blocking call

      statusLine.setText("Unzipping...");
      statusLine.setValue(0.0);
      for (int i = 0; i < ids.size(); i++) {
        String sampleId = ids.get(i);
        String owner = owners.get(i);

        // skip samples that are already part of the project
        if (existing.contains(sampleId)) continue;

        File zip = files.get(i);
        // Each sample gets an equal slice of the unzip progress: with 4 ids, i = 2 starts at 0.5
        // and spans 0.25.
        double fraction = i / (1.0 * ids.size());
        ZipUtil.unzip(zip, new File(dir, sampleId), new SubProgress(statusLine, fraction, 1.0 / ids.size()));    // this step unzips the samples

        if (!skipPostProcessing)
          processSample(dir, sampleId, owner, streamId);
      }

      current.saveFactors();
      existing.clear();
      // This is set only after every sample is unpacked and the factors are saved; any exception
      // before this point leaves it false.
      completed[0] = true;
      return existing;

    } catch (IOException e) {
      throw new AppException(e);

      // clean up if exception
    } finally {
      // On failure, removes the dir/sampleId folders of newly requested samples and leaves the
      // folders of samples already in the project untouched.
      if (!completed[0]) {
        for (String sampleId : ids) {
          if (existing.contains(sampleId)) continue;
          WorkDirectory temp = new WorkDirectory(new File(dir, sampleId));
          if (temp.exists()) {
            temp.deleteRecursively();
            temp.delete();
          }
        }
      }
    }
  }

  private void processSample(final File dir, final String sampleId, final String owner,
      final String streamId) throws IOException {
    // The rewrites run inside ButtonBar.runAndWait; an IOException there is rethrown from the
    // Runnable as AppException.
    ButtonBar.runAndWait(new Runnable() {

      public void run() {
        try {
          File subdir = new File(dir, sampleId);
          // The descriptors are rewritten inside the unpacked folder before it is renamed, because
          // the rewrite returns the folder's new name: sample 'Tumor' with id 'S12' becomes 'Tumor
          // (S12)'.
          String fileName = rewriteDescriptor(subdir, sampleId, owner, streamId);
          rewriteMutationDescriptor(subdir, sampleId, owner, streamId);
          writeDbId(subdir, sampleId);
          File sample = new File(dir, fileName);
          // If a folder with the new name already exists, the fresh copy is deleted instead of
          // replacing it.
          if (sample.exists()) {
            FileDialogs.deleteRecursively(subdir);
          } else {
            subdir.renameTo(new File(dir, fileName));
          }
        } catch (IOException ex) {
          throw new AppException(ex);

        }

      }

    });
  }

  private void writeDbId(File dir, String sampleId) {
    File f = new File(dir, "dbInfo.txt");
    try {
      // Adds or overwrites the ID property in dbInfo.txt and keeps any other properties already
      // stored there.
      Properties properties = BasePanel.loadProperties(f);
      properties.setProperty(ID_KEY, sampleId);
      BasePanel.saveProperties(properties, f);

    } catch (IOException e) {
      throw new AppException(e);
    }
  }

  /**
   * Note: descriptor is rewritten but not deleted.
   */
  private String rewriteDescriptor(File dir, String sampleId, String owner,
      String streamId) throws IOException {
    File old = new File(dir, "descriptor.set");
    CopyStateNamer provider = new CopyStateNamer(Project.getCurrent());
    List<FileSpec> specs = provider.readDescriptor(old, "Sample Name", true);
    // Only the first spec is used, so the descriptor must list at least one sample.
    FileSpec sample = specs.get(0);
    if (streamId != null) {
      // This changes the parsed attribute map in place, and toWrite reuses that map.
      sample.attributes.put("Nexus DB Tag", streamId);
    }

    String newName = sample.name + " (" + sampleId + ")";
    Map<String, String> extra = new HashMap<String, String>(sample.extra);
    extra.put("Owner", owner);
    extra.put("Database Sample Id", sampleId);
    // A NoProcessingType folder is kept; any other processing folder is replaced by the database
    // one.
    String processingType = "NoProcessingType".equals(sample.folder) ? "NoProcessingType"
        : "Database Processing Type";
    FileSpec toWrite = new FileSpec(newName, sample.attributes,
        processingType, sample.options, sample.fileMap, extra);
    // Renaming first keeps the downloaded descriptor as original-descriptor.set before a new file
    // is written under the old name.
    old.renameTo(new File(old.getParentFile(), "original-" + old.getName()));
    SampleDescriptor.writeSample(new File(dir, "descriptor.set"), toWrite,
        "Sample Name");
    return newName;
  }

  private void rewriteMutationDescriptor(File dir, String sampleId, String owner, String streamId) throws IOException {
    File file = new File(dir, "descriptor-mutation.set");
    SampleDescriptor descriptor = new SampleDescriptor(ProviderRegistry.getProvider().getMutationSettings());
    List<FileSpec> sampleSpecs = descriptor.readSamples(file);
    // Unlike the main descriptor, a mutation descriptor with no samples is left as it is.
    if (sampleSpecs.isEmpty()) {
      return;
    }
    FileSpec sample = sampleSpecs.get(0);
    if (streamId != null) {
      sample.attributes.put("Nexus DB Tag", streamId);
    }

    String newName = sample.name + " (" + sampleId + ")";
    Map<String, String> extra = new HashMap<String, String>(sample.extra);
    extra.put("Owner", owner);
    extra.put("Database Sample Id", sampleId);
    // The processing type here is always the database one, with no NoProcessingType exception.
    FileSpec toWrite = new FileSpec(newName, sample.attributes,
        "Database Processing Type", sample.options, sample.fileMap, extra);
    file.renameTo(new File(file.getParentFile(), "original-" + file.getName()));
    SampleDescriptor.writeSample(new File(dir, "descriptor-mutation.set"), toWrite,
        "Sample Name");
  }

}
