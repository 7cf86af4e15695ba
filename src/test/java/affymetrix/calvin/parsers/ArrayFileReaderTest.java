package affymetrix.calvin.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import affymetrix.calvin.array.ArrayData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArrayFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsUserAttributesAndReportsBadFiles() throws Exception {
        File arr = tmp.newFile("a.ARR");
        Files.write(arr.toPath(), ("<?xml version=\"1.0\"?>\n<ArraySetFile xmlns=\"affymetrix-calvin-array\">"
                + "<UserAttributes><UserAttribute name=\"Sample Name\" type=\"String\"><Value>tumour 1</Value></UserAttribute>"
                + "<UserAttribute name=\"Sex\" type=\"String\" defaultValue=\"unknown\"/></UserAttributes></ArraySetFile>")
                .getBytes(StandardCharsets.UTF_8));
        ArrayData data = new ArrayData();
        assertFalse(new ArrayFileReader().read(arr.getPath(), data));
        assertEquals(2, data.getUserAttributes().size());
        assertEquals("Sample Name", data.getUserAttributes().get(0).getName());
        assertEquals("tumour 1", data.getUserAttributes().get(0).getValueText());
        assertEquals("unknown", data.getUserAttributes().get(1).getValueText());

        File bad = tmp.newFile("b.ARR");
        Files.write(bad.toPath(), "<ArraySetFile><UserAttributes>".getBytes(StandardCharsets.UTF_8));
        assertTrue(new ArrayFileReader().read(bad.getPath(), new ArrayData()));
    }
}
