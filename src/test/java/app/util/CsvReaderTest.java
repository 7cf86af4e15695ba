package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class CsvReaderTest {

    @Test
    public void quotedFieldsMayHoldCommasQuotesAndLineBreaks() throws IOException {
        CsvReader reader = new CsvReader(new StringReader(
                "id,name\n1,\"Smith, \"\"Jo\"\"\"\n2,\"two\nlines\"\n\n"));
        assertArrayEquals(new String[]{"id", "name"}, reader.readNext());
        assertArrayEquals(new String[]{"1", "Smith, \"Jo\""}, reader.readNext());
        assertArrayEquals(new String[]{"2", "two\nlines"}, reader.readNext());
        assertArrayEquals(new String[]{""}, reader.readNext());
        assertNull(reader.readNext());
    }

    @Test
    public void emptyFieldsAreKept() throws IOException {
        String[] row = new CsvReader(new StringReader(",a,,")).readNext();
        assertEquals(4, row.length);
        assertEquals("a", row[1]);
        assertEquals("", row[3]);
    }
}
