/*
 * Finds annotation files on an update server that are newer than local copies, and downloads
 * organism data through an ApacheHtmlUpdater. getUpdates walks the remote builds that are also
 * known locally, then each organism folder in them, then its ".txt" files and custom track folder.
 * It adds a file to an AnnotationFileMap when there is no local copy or when the remote
 * modification date is later than the local one. Local folders under "Organisms" write "." where
 * remote names use "_". updateOrganisms downloads whole organisms and returns the updater's
 * failure list.
 */
package bd.nexus.io.annotations;

import app.bratetix.io.ApacheHtmlUpdater;
import nexus.data.BuildSource;
import app.ui.InputField;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AnnotationDownloader {
	
	private static final String BASE_URL = "http://updates.example/";
	private static final String CUSTOM_TRACKS_DIR = "customtracks";
	private static final String REMOTE_SUFFIX = "_BioDiscovery";
	private static final String DEFAULT_DATA_DIR = "nexus_data";
    private final InputField listener;
    private final ApacheHtmlUpdater updater;

	public AnnotationDownloader(InputField listener) {
		this.listener = listener;
        String dir = System.getProperty("update_dir");
        // With the "update_dir" system property set, files go under "downloads/<dir>". Otherwise
        // they go to the default data directory. The "annotation_url" property names the server.
        updater = new ApacheHtmlUpdater(System.getProperty("annotation_url", BASE_URL), dir == null ? DEFAULT_DATA_DIR : "downloads/" + dir, listener);
	}

    /**
     * Sends the message to the listener when there is one, and always to standard output.
     */
    private void report(String mess) {
        if (listener != null) {
            listener.setText(mess);
        }
        print(mess);
    }

    private void print(String mess) {
        System.out.println("AnnotationDownloader: " + mess);
    }

	/**
	 * Before downloading, installs an encoder so that requested custom track paths map to their
	 * suffixed remote names. Progress is set to i/n before each organism, so it runs from 0 to
	 * (n-1)/n.
	 */
	public List<String> updateOrganisms(List<String> organisms) {
        print("Start update of annotations.");
		int i = 0;
		updater.setEncoder(new ApacheHtmlUpdater.UrlEncoder() {
			@Override
			public String encode(String file) {
				if (file.contains(CUSTOM_TRACKS_DIR)) {
					// custom track files carry the remote suffix at the source
					return withSuffix(file);
				}
				return file;				
			}		
		});

		for (String organism : organisms) {
            report("Updating " + organism);
			if (listener != null) {
				listener.setValue((double)i++ / organisms.size());
			}
			updater.updateFile("Organisms", organism, listener);
		}
		if (updater.getFailures().isEmpty()) {
            report("Sucessfully updated");
		}
		return updater.getFailures();
	}

	/**
	 * Names without ".txt" are skipped. An existing local file is queued only when the remote date
	 * is known and strictly later, so a null remote date keeps the local copy.
	 */
	private void addTrackFile(AnnotationFileMap fileMap, String build, String organism, String fileName) {
		if (!fileName.endsWith(".txt")) {
			return;
		}
		File file = new File("Organisms" + File.separator + build + File.separator + organism.replaceAll("_", ".") , fileName);
		if (file.exists()) {
			Date fileDate = new Date(file.lastModified());
			Date remoteDate = updater.getLastModified(build + "/" + organism + "/" + fileName);
			if (remoteDate != null && remoteDate.after(fileDate)) {
				fileMap.add(build, organism, fileName);
			}
		} else {
			fileMap.add(build, organism, fileName);
		}
	}
	
	/**
	 * Inserts the remote suffix before the last dot, so "a.txt" becomes "a", the suffix, then
	 * ".txt". A name with no dot, or whose only dot is the first character, gets the suffix at the
	 * end.
	 */
	private String withSuffix(String filename) {
		int idx = filename.lastIndexOf(".");
		if (idx > 0) {
			return filename.substring(0, idx) + REMOTE_SUFFIX + filename.substring(idx);
		}
		return filename + REMOTE_SUFFIX;
	}
	
	/**
	 * A local copy is looked for first under its suffixed name, then under the plain remote name.
	 * A newer remote date queues the file, and with neither copy present it is always queued; the
	 * queued path keeps the plain remote name.
	 */
	private void addCustomTracks(AnnotationFileMap fileMap, String build, String organism) {
		String[] remoteFiles = updater.listRemoteFiles(build + "/" + organism + "/" + CUSTOM_TRACKS_DIR);
		if (remoteFiles == null) {
			return;
		}
		File localDir = new File("Organisms" + File.separator + build + File.separator + organism.replaceAll("_", ".") + File.separator + CUSTOM_TRACKS_DIR);
		for (String ff : remoteFiles) {
			File localFile = new File(localDir, withSuffix(ff));
			if (localFile.exists()) {
				Date localDate = new Date(localFile.lastModified());
				Date remoteDate = updater.getLastModified(build + "/" + organism + "/" + CUSTOM_TRACKS_DIR + "/" + ff);
				if (remoteDate != null && remoteDate.after(localDate)) {
					fileMap.add(build, organism, CUSTOM_TRACKS_DIR + "/" + ff);
				}
			} else if (new File(localDir, ff).exists()) {
				Date localDate = new Date((new File(localDir, ff)).lastModified());
				Date remoteDate = updater.getLastModified(build + "/" + organism + "/" + CUSTOM_TRACKS_DIR + "/" + ff);
				if (remoteDate != null && remoteDate.after(localDate)) {
					fileMap.add(build, organism, CUSTOM_TRACKS_DIR + "/" + ff);
				}
			} else {
				fileMap.add(build, organism, CUSTOM_TRACKS_DIR + "/" + ff);
			}
		}
	}	
	
	/**
	 * For each organism folder that matches a local assembly, reads its listing and checks its
	 * ".txt" files one by one; the custom tracks folder is handled once the listing is done.
	 */
	private void addOrganism(AnnotationFileMap fileMap, String build) {
		// "build" is the top folder under Organisms, so the local names are its subfolders
		List<String> list = Arrays.asList(BuildSource.listAssemblies(build));
		String[] remoteFiles = updater.listRemoteFiles(build);
		if (remoteFiles != null) {
			for (String ff : remoteFiles) {
				if (list.contains(ff.replaceAll("_", "."))) {
					// remote directory names use "_" where local names use "."
					boolean hasCustomTracks = false;
					String[] remoteOrganismFiles = updater.listRemoteFiles(build + "/" + ff);
					if (remoteOrganismFiles != null) {
						for (String f : remoteOrganismFiles) {
							if (f.endsWith(".txt")) {
								addTrackFile(fileMap, build, ff, f);
							} else if (f.equals(CUSTOM_TRACKS_DIR)) {
								hasCustomTracks = true;
							}
						}
						if (hasCustomTracks) {
							addCustomTracks(fileMap, build, ff);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns null when the remote root cannot be listed, which tells a failed listing apart from
	 * an empty map with nothing to update.
	 */
	public AnnotationFileMap getUpdates() {
		List<String> list = Arrays.asList(BuildSource.listOrganisms());
		String[] remoteBuilds = updater.listRemoteFiles("");
		if (remoteBuilds == null) {
			return null;
		}
		AnnotationFileMap fileMap = AnnotationFileMap.create();
		for (String build : remoteBuilds) {
			if (list.contains(build)) {
				addOrganism(fileMap, build);
			}
		}
		return fileMap;
	}
}
