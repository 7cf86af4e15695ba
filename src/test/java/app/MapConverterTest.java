/*
 * Checks that MapConverter.main turns a Java-serialized map file into a text map file written
 * beside it, by round-tripping two entries through TextMapFile.
 */
package app;

import static org.junit.Assert.assertEquals;

import app.io.TextMapFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainWritesTheSerializedMapAsText() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("species", "human");
        map.put("build", "hg19");
        // The map is written with plain Java serialization, which is the form main is given to
        // read.
        File file = tmp.newFile("settings.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(map);
        }

        MapConverter.main(new String[]{file.getPath()});

        // The output path is the input path with ".txt" appended, so settings.ser becomes
        // settings.ser.txt.
        Map<String, Object> read = TextMapFile.readFile(new File(file.getPath() + ".txt"));
        assertEquals("human", read.get("species"));
        assertEquals("hg19", read.get("build"));
    }
}
