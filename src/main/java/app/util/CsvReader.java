/*
 * Splits comma-separated text into records one line at a time, reading further lines while a
 * quoted field is open. readNext scans each line with a single quoted flag, and parse calls it
 * until it returns null. Once readNext returns null it has closed the reader, so no call should
 * follow.
 */
package app.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated records. A field in double quotes may hold commas, line breaks and
 * doubled quotes standing for one quote; spaces around fields are kept.
 */
public class CsvReader {

    private final BufferedReader reader;

    public CsvReader(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * The fields of the next record, or null at the end of the input. An empty line gives one
     * empty field. The reader is closed once the end is reached.
     */
    public String[] readNext() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            reader.close();
            return null;
        }
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (true) {
            if (i >= line.length()) {
                if (quoted) {
                    // the quoted field goes on in the next line
                    String next = reader.readLine();
                    if (next == null) {
                        // An unclosed quote at the end of input keeps the text read so far as the
                        // last field.
                        break;
                    }
                    // readLine drops the line break, so one newline is put back inside the field.
                    field.append('\n');
                    line = next;
                    i = 0;
                    continue;
                }
                break;
            }
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // A doubled quote inside quotes gives one quote; the i++ here and the loop's
                    // i++ together skip both quote characters.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                // A quote outside quotes opens quoting and is itself dropped, so x"y,z" gives the
                // single field xy,z.
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
            i++;
        }
        // The last field has no comma after it, so it is added here; a,b, gives three fields, the
        // last of them empty.
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * All records of the file, in order.
     */
    public static String[][] parse(String path) throws IOException {
        CsvReader csv = new CsvReader(new FileReader(path));
        List<String[]> rows = new ArrayList<String[]>();
        String[] row;
        while ((row = csv.readNext()) != null) {
            rows.add(row);
        }
        return rows.toArray(new String[rows.size()][]);
    }
}
