/*
 * Extends data.io.TableWriter, not the app.io class of the same simple name, and only forwards the
 * file and the field list.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Writes a labelled numeric table as tab-separated text, one row per label; a
 * data.io.TableWriter under the name its callers use.
 */
public class RowWriter extends data.io.TableWriter {

    public RowWriter(File file, List<String> fields) throws IOException {
        super(file, fields);
    }
}
