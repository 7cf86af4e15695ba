/*
 * Swing file choosers plus small file helpers. The current directory and save directory are shared
 * static state, read from the UI settings store at class load and written back after successful
 * choices. When no ProductInfo instance exists, both start at the user's home and nothing is read
 * or written. The single-file chooseFile overloads all reach the five-argument version, which
 * chooseOpenFile and chooseSaveFile build on. SafeFileChooser refuses any selection whose
 * canonical path cannot be resolved. The remaining static methods handle file-name extensions,
 * recursive directory creation, copying and deletion, and reading and writing text.
 */
package app.ui;

import app.stream.ExtensionFileFilter;

import app.framework.ProductInfo;
import app.nexus.ui.LabelConstants;
import app.util.AppException;
import app.util.Mapper;
import app.util.PropertyStore;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class FileDialogs {

	/**
	 * Filter that the chooseFile overloads without a filter argument install; txtFilter,
	 * TEXT_FILES and DEFAULT_FILTER refer to this same instance.
	 */
	public static final SimpleFileFilter TEXT_FILTER = new SimpleFileFilter("Text Files", "txt");
	public static final SimpleFileFilter txtFilter = TEXT_FILTER;
	public static final SimpleFileFilter TEXT_FILES = TEXT_FILTER;
	public static final SimpleFileFilter DEFAULT_FILTER = TEXT_FILTER;
	/**
	 * Accepts every file and directory.
	 */
	public static final FileFilter ALL_FILTER = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return true;
		}

		@Override
		public String getDescription() {
			return "All Files";
		}
	};
	public static final FileFilter allFilesFilter = ALL_FILTER;
	public static final SimpleFileFilter xmlFilter = new SimpleFileFilter("XML files", "xml");
	public static final SimpleFileFilter arrFilter = new SimpleFileFilter("Arr files", "arr");
	public static final SimpleFileFilter cldFilter = new SimpleFileFilter(".cld files", "cld");
	public static final SimpleFileFilter exeFilter = new SimpleFileFilter("EXE Files", "exe");
	public static final SimpleFileFilter xadFilter = new SimpleFileFilter(".xad files", "xad");
	public static final SimpleFileFilter datFilter = new SimpleFileFilter(".dat files", "dat");
	public static final SimpleFileFilter htmlFilter = new SimpleFileFilter("HTML files", "html");
	public static final SimpleFileFilter celFilter = new SimpleFileFilter(".cel files", "CEL");
	public static final SimpleFileFilter cychpFilter = new SimpleFileFilter(".cychp files", "cychp");
	public static final SimpleFileFilter cnchpFilter = new SimpleFileFilter(".cnchp files", "cnchp");
	public static final ExtensionFileFilter oncoSnpFilter = new ExtensionFileFilter("OncoSNP files", new String[]{"cnvs", "ggs"});
	public static final SimpleFileFilter cbzipFilter = new SimpleFileFilter(".cbzip files", "cbzip");
	public static final SimpleFileFilter mbzipFilter = new SimpleFileFilter(".mbzip files", "mbzip");
	public static final SimpleFileFilter vcfFilter = new SimpleFileFilter(".vcf files", "vcf");
	public static final SimpleFileFilter oschpFilter = new SimpleFileFilter(".oschp files", "oschp");
	public static final SimpleFileFilter bamFilter = new SimpleFileFilter("BAM files", "bam");
	public static final SimpleFileFilter depthFilter = new SimpleFileFilter(".depth files", "depth");

	public static final String browseLabel = "Browse";
	/**
	 * Property keys for the two remembered directories in the UI settings file.
	 */
	private static final String currentDirKey = "currentDir";
	private static final String saveDirKey = "saveDir";
	/**
	 * Starting directory for every chooser built here, and the place each approved choice is
	 * recorded.
	 */
	private static File currentDir;

	/**
	 * Directory that chooseSaveFile resolves a bare file name against.
	 */
	private static File saveDir;
	/**
	 * When set, it is attached to every chooser these methods create from then on.
	 */
	private static JComponent accessory;
	
	/**
	 * Falls back to the user's home when the stored path is absent, empty or no longer exists; for
	 * example, a stored folder that has since been deleted yields the home directory.
	 */
	private static File loadDir(String key) {
		String path = PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, key);
		if (path == null || path.length() == 0) {
			path = System.getProperty("user.home");
		}
		File dir = new File(path);
		if (dir == null || !dir.exists()) {
			dir = new File(System.getProperty("user.home"));
		}
		return dir;
	}

	/**
	 * The argument must be non-null whenever ProductInfo exists, because its absolute path is
	 * stored.
	 */
	public static void setCurrentDir(File newCurrentDir) {
		currentDir = newCurrentDir;
		if (ProductInfo.getInstance() != null) {
			PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, currentDirKey, newCurrentDir.getAbsolutePath());
		}
	}

	static {
		// Runs once at class load; the same ProductInfo check guards the setters, so persistence
		// is all-or-nothing.
		if (ProductInfo.getInstance() != null) {
			currentDir = loadDir(currentDirKey);
			saveDir = loadDir(saveDirKey);
		} else {
			currentDir = saveDir = new File(System.getProperty("user.home"));
		}
	}

	public static void setAccessory(JComponent accessory) {
		FileDialogs.accessory = accessory;
	}
	
	private static void setSaveDir(File newSaveDir) {
		saveDir = newSaveDir;
		if (ProductInfo.getInstance() != null) {
			PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, saveDirKey, newSaveDir.getAbsolutePath());
		}
	}

	public static File chooseOpenFile(Component p) {
		return chooseFile(p, true);
	}
	
	/**
	 * defaultFile must be non-null, and no filter is installed, so the chooser keeps its default
	 * filter.
	 */
	public static File chooseOpenFile(Component parent, File defaultFile) {
		return chooseFile(parent, true, null, "Open", defaultFile.getPath());
	}
	
	public static File chooseFile(Component parent, boolean open) {
		String title = open ? "Open" : "Save";
		return chooseFile(parent, open, TEXT_FILTER, title);
	}
	
	public static File chooseFile(Component parent, boolean open, String title) {
		return chooseFile(parent, open, TEXT_FILTER, title);
	}
	
	public static File chooseFile(Component parent, boolean open, FileFilter filter, String title) {
		return chooseFile(parent, open, filter, title, null);
	}
	
	/**
	 * Starts in currentDir, opens the chosen dialog, and on approval returns the canonical file
	 * and records its parent as the new currentDir; returns null on cancel.
	 */
	public static File chooseFile(Component parent, boolean open, FileFilter filter, String title, String defaultFile) {
		JFileChooser chooser = new SafeFileChooser(currentDir.getAbsolutePath());
		chooser.setDialogTitle(title);
		if (filter != null) {
			chooser.setFileFilter(filter);
		}
		if (accessory != null) {
			chooser.setAccessory(accessory);
		}
		if (defaultFile != null) {
			File file = new File (defaultFile);
			// A directory path changes where the chooser opens; any other path, even one that does
			// not exist, is preselected as the file name.
			if (file.isDirectory()) {
				chooser.setCurrentDirectory(new File(defaultFile));
			} else {
				chooser.setSelectedFile(file);
			}
			
		}
		
		int returnValue;
		if (open) {
			returnValue = chooser.showOpenDialog(parent);
		} else {
			returnValue = chooser.showSaveDialog(parent);
		}
		
	    if (returnValue == JFileChooser.APPROVE_OPTION) {
	    	File file = chooser.getSelectedFile();
	    	try {
				// Canonicalizing resolves relative parts and links, so the returned file and the
				// stored directory are absolute.
				file = file.getCanonicalFile();
			} catch (IOException e) {
				// no selection is returned if the canonical path can't be resolved
				return null;
			}
	    	
	    	setCurrentDir(file.getParentFile());
	    	return file;
	    }
	    return null;
	}
	
	/**
	 * Enables multi-selection and installs the filter unconditionally, so a null filter is passed
	 * straight to the chooser.
	 */
	public static JFileChooser createFileChooser(String title, FileFilter filter) {
		JFileChooser chooser = new SafeFileChooser(currentDir.getAbsolutePath());
		chooser.setDialogTitle(title);
		chooser.setFileFilter(filter);
		chooser.setMultiSelectionEnabled(true);
		if (accessory != null) {
			chooser.setAccessory(accessory);
		}
		return chooser;
	}
	
	/**
	 * Records the parent of the chooser's primary selection as currentDir and returns every
	 * selected file as the chooser gives it, without canonicalizing; returns null on cancel.
	 */
	public static File[] showChooser(Component parent, JFileChooser chooser, boolean open) {
		int returnValue;
		if (open) {
			returnValue = chooser.showOpenDialog(parent);
		} else {
			returnValue = chooser.showSaveDialog(parent);
		}
		
	    if (returnValue == JFileChooser.APPROVE_OPTION) {
	    	setCurrentDir(chooser.getSelectedFile().getParentFile());
	    	return chooser.getSelectedFiles();
	    }
	    return null;
	}
	
	public static File[] chooseMultipleFiles(Component parent, boolean open, FileFilter filter, String title) {
		return showChooser(parent, createFileChooser(title, filter), open);
	}
	
	public static File chooseDirectory(Component parent, String title, String defaultDir) {
		return chooseDirectory(parent, title, defaultDir, (FileView) null);
	}
	
	public static File chooseDirectory(Component parent, String title, String defaultDir, final FileView fileView) {
		// This local variable shadows the static field; a null defaultDir opens at the shared
		// current directory.
		File currentDir = (defaultDir == null) ? FileDialogs.currentDir : new File(defaultDir);
		JFileChooser fileChooser = new SafeFileChooser(currentDir);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(title);
		// A null view leaves the chooser's default rendering.
		fileChooser.setFileView(fileView);
		if (accessory != null) {
			fileChooser.setAccessory(accessory);
		}
		int returnValue = fileChooser.showOpenDialog(parent);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
	    	// The chosen directory itself, not its parent, becomes currentDir, and that field is
	    	// what gets returned.
	    	setCurrentDir(fileChooser.getSelectedFile());
	    	return FileDialogs.currentDir;
	    }
	    return null;
	}
	
	public static File chooseSaveFile(Component parent, String suffix, FileFilter filter) {
		return FileDialogs.chooseSaveFile(parent, null, suffix,  filter);
	}
	public static File chooseSaveFile(Component parent, String filename, String suffix, FileFilter filter) {
		return FileDialogs.chooseSaveFile(parent, filename, suffix, filter, "Save file");
	}
	
	/**
	 * Loops until the user accepts a file name. A bare name such as "report" with saveDir
	 * "/home/u/out" is preselected as "/home/u/out/report"; with suffix ".txt" the result is
	 * "/home/u/out/report.txt". If that file exists, the user is asked before it is returned and
	 * its parent becomes the saved directory.
	 */
	public static File chooseSaveFile(Component parent, String filename, String suffix, FileFilter filter, String title) {
		boolean chooseAgain = true;
		File selectedFile = null;
		// Kept so a cancelled dialog leaves saveDir exactly as it was.
		File oldSaveDir = saveDir;
		if (filename != null) {
			File file = new File(filename);
			if (file.isDirectory()) {
				// A directory argument replaces saveDir for this call only, unless the user
				// confirms a file.
				saveDir = file;
			}
		}
		if (saveDir.exists()) {
			if (filename != null && !new File(filename).isDirectory()) {
				try {
					filename = new File(saveDir, filename).getCanonicalFile().getPath();
				} catch (IOException ex) {
					// When the name cannot be canonicalized, the dialog opens at saveDir with
					// nothing preselected.
					filename = saveDir.getPath();
				}
			}
		}
			
		while (chooseAgain) {
			chooseAgain = false;
			if (filename == null) {
				selectedFile = FileDialogs.chooseFile(parent, false, filter, title);
			} else {
				selectedFile = FileDialogs.chooseFile(parent, false, filter, title, filename);
			}
			
			if (selectedFile == null) {
				// On cancel the temporary saveDir override is undone; currentDir is also unchanged
				// because chooseFile updates it only on approval.
				saveDir = oldSaveDir;
				return null;
			}
			filename = selectedFile.getAbsolutePath();
			// The suffix is appended verbatim and matched case-sensitively, so it needs its own
			// dot: "data" with "txt" becomes "datatxt".
			if (!filename.endsWith(suffix)) {
				filename = filename.concat(suffix);
				selectedFile = new File(filename);
			}
			
			if (selectedFile.exists()) {
				int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), 
						selectedFile.getName() + " already exists.  Overwrite?", "File exists", JOptionPane.YES_NO_OPTION);
				// Only an explicit No reopens the dialog, preselecting the suffixed name; Yes or
				// closing the prompt keeps the file.
				chooseAgain = result == JOptionPane.NO_OPTION;
			}
		}
		// saveDir is persisted only after the overwrite question is settled.
		setSaveDir(selectedFile.getParentFile());
		return selectedFile;
	}
	
	/**
	 * Uses the last dot anywhere in the string: "a.tar.gz" gives "gz", while "name." and "noext"
	 * give "". A dot in a folder name counts too, so "dir.v1/file" gives "v1/file".
	 */
	public static String getExtension(String filename) {
		int dotPos = filename.lastIndexOf('.');
		if (dotPos >= 0 && dotPos < filename.length()-1) {
			return filename.substring(dotPos+1);
		}
		return "";
	}
	
	/**
	 * Same dot rule as getExtension: "name." comes back unchanged, and ".bashrc" becomes ""
	 * because the dot is at position 0.
	 */
	public static String stripExtension(String filename) {
		int dotPos = filename.lastIndexOf('.');
		if (dotPos >= 0 && dotPos < filename.length()-1) {
			return filename.substring(0, dotPos);
		}
		return filename;
	}
	/**
	 * This method and the ones below that call stripExtension or toSampleName all return the same
	 * result.
	 */
	public static String removeExtension(String filename) {
		return stripExtension(filename);
	}

	public static String withoutExtension(String filename) {
		return stripExtension(filename);
	}

	public static String toDisplayName(String filename) {
		return stripExtension(filename);
	}

	public static String baseName(String filename) {
		return stripExtension(filename);
	}

	public static String getBaseName(String filename) {
		return stripExtension(filename);
	}

	/**
	 * The sample name a data file gives: its name without the extension, so "tumor1.CEL" gives
	 * "tumor1".
	 */
	public static String toSampleName(String filename) {
		return stripExtension(filename);
	}

	public static String cleanFileName(String filename) {
		return toSampleName(filename);
	}

	public static String sanitizeFileName(String filename) {
		return toSampleName(filename);
	}

	/**
	 * Keeps the parent directory and changes only the name part.
	 */
	public static File changeExtension(File file, String extension) {
		return new File(file.getParentFile(), changeExtension(file.getName(), extension));
	}
	
	/**
	 * "a.txt" with "csv" or ".csv" gives "a.csv"; "a." with "csv" gives "a..csv" because
	 * stripExtension leaves a trailing dot.
	 */
	public static String changeExtension(String fileName, String extension) {
		String strippedName = stripExtension(fileName);
		if (extension.startsWith(".")) {
			return strippedName + extension;
		}
		return strippedName + "." + extension;
	}

	public static File getCurrentDir() {
		return currentDir;
	}
	
	/**
	 * Builds missing ancestors first by recursion. Only the mkdir of dir itself decides the
	 * result, so it returns false when dir already exists; failures on the ancestors are not
	 * reported.
	 */
	public static boolean createDirectories(File dir) {
		File parent = dir.getParentFile();
		if (parent != null && !parent.exists()) {
			createDirectories(parent);
		}
		return dir.mkdir();
	}
	
	/**
	 * Creates the directory and its missing ancestors unless it exists already.
	 */
	public static void ensureDirectory(File dir) {
		if (!dir.exists()) {
			createDirectories(dir);
		}
	}

	/**
	 * A chooser whose approval succeeds only if the selected file's canonical path resolves.
	 */
	public static class SafeFileChooser extends JFileChooser {
		
		public SafeFileChooser(String currentDirectoryPath) {
			super(currentDirectoryPath);
		}

		public SafeFileChooser(File currentDirectory) {
			super(currentDirectory);
		}

		@Override
		public void approveSelection() {
			validateSelection(getSelectedFile());
		}

		/**
		 * The canonical file is computed only as a test. On failure an error box appears, the
		 * dialog stays open and " !" is appended to the title, once more for each failed attempt.
		 */
		public void validateSelection(File file) {
			try {
				file.getCanonicalFile();
				super.approveSelection();
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, 
			    "Specail character(s) in file name.", "Correct", JOptionPane.ERROR_MESSAGE);
				setDialogTitle(getDialogTitle() + " !");
			} 
		}
	}
	
	/**
	 * Children go first because a non-empty directory cannot be deleted. The result reflects only
	 * the deletion of dir itself, and failures on children are ignored. A plain file is also
	 * deleted, since listFiles returns null and the loop is skipped.
	 */
	public static boolean deleteRecursively(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursively(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (dir.delete());
	}
	
	/**
	 * Copies in 1024-byte chunks. FileOutputStream truncates an existing destination, so it is
	 * overwritten.
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
		int bytesRead = 0;
		byte[] buffer = new byte[1024];
		while ((bytesRead = in.read(buffer)) > 0) {
			out.write(buffer, 0, bytesRead);
		}
		in.close();
		out.close();
	}
	
	/**
	 * The filter sees both files and directories; a rejected directory is skipped with all its
	 * contents. The filter must not return null. Missing destination parents are created. An
	 * IOException is thrown when srcDir cannot be listed, for example because it is not a
	 * directory.
	 */
	public static void copyDirectory(File srcDir, File destDir, Mapper<File, Boolean> filter) throws IOException {
		destDir.mkdirs();
		File[] files = srcDir.listFiles();
		if (files == null)
			throw new IOException("Cannot list " + srcDir);
		for (File file : files) {
			if (filter.apply(file).booleanValue()) {
				File destFile = new File(destDir, file.getName());
				if (file.isDirectory()) {
					copyDirectory(file, destFile, filter);
				} else {
					copyFile(file, destFile);
				}
			}
		}
	}
	
	/**
	 * FileReader decodes with the platform default charset; the 1000-character capacity is only an
	 * initial size.
	 */
	public static String readText(File file) throws IOException {
		StringBuilder builder = new StringBuilder(1000);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		int numRead = 0;
		char[] buffer = new char[1024];
		while ((numRead = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, numRead);
		}
		reader.close();
		return builder.toString();
	}
	
	public static List<String> listSubdirectories(File parentDir) {
		// Only names, not paths, are collected, in the order listFiles returns them. A plain file
		// as parentDir also lists as null.
		File[] fileList = parentDir.listFiles();
		ArrayList<String> dirNameList = new ArrayList<String>();
		// A missing folder has no subdirectories.
		if (fileList == null)
			return dirNameList;
		for (File f : fileList) {
			if (f.isDirectory()) {
				dirNameList.add(f.getName());
			}
		}
		return dirNameList;
	}
	
	public static String[] listSubdirectoryNames(File parentDir) {
		String[] dirNames = listSubdirectories(parentDir).toArray(new String[0]);
		// The natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Arrays.sort(dirNames);
		return (dirNames);
	}
	
	/**
	 * Replaces any existing content, uses the default charset, and closes the writer even when
	 * writing fails.
	 */
	public static void writeText(String text, File file) throws IOException {
		final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Line terminators are removed; an empty file yields an empty list.
	 */
	public static List<String> readLines(File file) throws IOException {
		final BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			final List<String> lines = new ArrayList<String>();
			String line = reader.readLine();
			while (line != null) {
				lines.add(new String(line));
				line = reader.readLine();
			}
			return lines;
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Every line, including the last, is followed by the platform line separator.
	 */
	public static void writeLines(File file, List<String> lines) throws IOException {
		final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			for (String line : lines) {
				writer.append(line);
				writer.newLine();
			}
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Matches the bare name case-sensitively: prefix "chr" and suffix ".txt" accept "chr1.txt" but
	 * not "Chr1.txt". The result is null when dir cannot be listed.
	 */
	public static File[] listFilesMatching(File dir, final String prefix, final String suffix) {
		return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.startsWith(prefix) && name.endsWith(suffix);
			}
		});
	}
	
	/**
	 * Accepts directories as well as files; a missing path raises AppException with a two-line
	 * message.
	 */
	public static File requireFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			throw new AppException("File " + file.getPath() + "\ndoes not exist.");
		}
		return file;
	}
}
