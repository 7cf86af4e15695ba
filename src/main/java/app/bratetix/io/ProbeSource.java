/*
 * Reads a probe table. If the first line starts with "ATF", it reads the count line, skips that
 * many header records, and takes the next line as the header. Otherwise the first line is the
 * header. The unquoted header fields become columnIndex.
 */
package app.bratetix.io;

import app.util.AppException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;

/**
 * Reads a probe (spot) table, such as a GenePix results file. An ATF file starts with the "ATF"
 * line and a line whose first field counts the header records that follow; those are skipped. The
 * next line names the columns, with any quotes around the names removed. Cell values are kept as
 * written.
 */
public class ProbeSource extends TableReader {

	public ProbeSource(File file) {
		super(file);
		try {
			String line = reader.readLine();
			if (line != null && line.startsWith("ATF")) {
				String counts = reader.readLine();
				if (counts == null) {
					throw new AppException("File " + file.getPath() + " ends inside its ATF header.");
				}
				int records = Integer.parseInt(TextUtil.unquote(splitLine(counts)[0].trim()));
				// If the file ends during the skip, readLine returns null and the check below
				// reports a missing header line.
				for (int i = 0; i < records; i++) {
					reader.readLine();
				}
				line = reader.readLine();
			}
			if (line == null) {
				throw new AppException("File " + file.getPath() + " has no column header line.");
			}
			columnIndex = MapUtils.arrayToIndexMap(TextUtil.unquoteAll(splitLine(line)));
		} catch (IOException e) {
			throw new AppException(e);
		} catch (NumberFormatException e) {
			throw new AppException("File " + file.getPath() + " has a malformed ATF header.");
		}
	}
}
