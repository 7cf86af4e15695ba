/*
 * The constructor runs in a fixed order: TableReader opens the file, keyColumn is stored, onOpen
 * lets a subclass skip preamble lines, and the next line is tokenized by HeaderUtil into
 * columnIndex.
 */
package app.bratetix.io;

import app.io.HeaderUtil;
import app.util.AppException;
import app.util.MapUtils;

import java.io.File;
import java.io.IOException;

/**
 * A parser for tab-delimited files whose header line names the columns; each following line is
 * read as a map from column name to value. onOpen runs right after the file is opened and may move
 * the reader forward: the next line read is the header.
 */
public class HeaderedTextReader extends TableReader {
	protected final String keyColumn;

	public HeaderedTextReader(File file) {
		this(file, null);
	}

	/**
	 * @param keyColumn kept for subclasses that use it to find where the table starts
	 */
	public HeaderedTextReader(File file, String keyColumn) {
		super(file);
		this.keyColumn = keyColumn;
		// onOpen is called from the constructor, so a subclass override runs before that
		// subclass's own fields are set. Only reader and keyColumn are ready at that point.
		onOpen();
		try {
			String header = reader.readLine();
			// An empty file, or an onOpen that reads to the end, leads here.
			if (header == null) {
				throw new AppException("File " + file.getPath() + " has no header line.");
			}
			columnIndex = MapUtils.arrayToIndexMap(HeaderUtil.tokenize(header));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	/**
	 * Skips the lines that precede the header. By default the first line is the header.
	 */
	protected void onOpen() {
		// nothing precedes the header
	}
}
