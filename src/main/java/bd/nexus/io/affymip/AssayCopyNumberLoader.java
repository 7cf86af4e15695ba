/*
 * Opens an archive through OncoScanEncryptor that must hold exactly two entries, an assay table
 * and a copy number table. It wraps each entry in a TableFileReader and hands both readers to
 * CopyNumberSplitter.writeSamples for the given samples. A wrong entry count, a missing table, or
 * any IO or security failure ends as an AppException that names the file.
 */
package bd.nexus.io.affymip;

import app.io.TableFileReader;
import nexus.data.Sample;
import bd.nexus.tool.oncoscan.OncoScanEncryptor;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.List;

public class AssayCopyNumberLoader {

 	private File file;

 	private boolean strict;

 	AssayCopyNumberLoader(File file, boolean strict) {
 		this.file = file;
 		this.strict = strict;
 	}

 	@SuppressWarnings("unchecked")
	public void load(List<Sample> samples, InputField progressInput) {
 		try {
	 		TableFileReader cnReader = null;
	 		TableFileReader assayReader = null;
	 		List<java.lang.String> entries = OncoScanEncryptor.getEntries(file.getPath());
	 		// Exactly two entries are required, so an archive with a third entry stops here even
	 		// when both tables are present.
	 		if (entries.size() != 2) {
	 			throw new AppException("Failed to read file " + file.getName() + "\nIt should contain only Assays and Copy Number data.");
	 		}
	 		for (java.lang.String entry : entries) {
	 			// An entry counts as assay data when its name, without extension, ends with
	 			// _Assays. This test runs first, so such an entry is never tried as copy number
	 			// data.
	 			if (FileDialogs.removeExtension(entry).endsWith("_Assays")) {
	 				assayReader = new TableFileReader(new InputStreamReader(OncoScanEncryptor.getInputStream(file.getPath(), entry)),
	 						file.getPath(), OncoScanEncryptor.getFileEntrySize(file.getPath(), entry));
	 				continue;
	 			}
	 			 // suffixOf returns null unless the name ends with one of four copy number
	 			 // endings, so an entry matching neither test is skipped and caught by the null
	 			 // checks below.
	 			 java.lang.String suffix = CopyNumberSplitter.suffixOf(entry);
	 			 if (suffix != null) {
	 				 cnReader = new TableFileReader(new InputStreamReader(OncoScanEncryptor.getInputStream(file.getPath(), entry)),
	 						 file.getPath(), OncoScanEncryptor.getFileEntrySize(file.getPath(), entry));
	 				 continue;
	 			 }
	 		}
	 		if (assayReader == null) {
	 			throw new AppException("Failed to locate Assay data in " + file.getName());
	 		}
	 		if (cnReader == null) {
	 			throw new AppException("Failed to locate CopyNumber data in " + file.getName());
	 		}

	 		// writeSamples resets both readers when it finishes, whether or not it fails.
	 		new CopyNumberSplitter(file, strict).writeSamples(cnReader, assayReader, samples,  progressInput);
 		}
 		catch (IOException e) {
 			throw new AppException(e, "Failed to read file " + file.getName());
 		}
 		catch (GeneralSecurityException e) {
 			throw new AppException(e, "Failed to read file " + file.getName());
 		}
 	}
}
