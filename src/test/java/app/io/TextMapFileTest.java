/*
 * Writes maps of mixed values to a file with TextMapFile.writeFile and reads them back with
 * readFile, comparing keys and values. The values include nested lists and maps, strings with line
 * breaks or edge spacing, and int and double arrays. navigate then follows a path of keys and list
 * indices into the nested result. A second test checks that an unsupported value type is refused
 * and that reading a file that does not exist gives null.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextMapFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nestedMapsAndListsOfEveryTypeSurviveWriteAndRead() throws IOException {
        // The newline inside this nested value must come back as part of the string, not split it
        // across lines.
        Map<String, Object> inner = new HashMap<>();
        inner.put("k", "two\nlines");
        List<Object> list = new ArrayList<>();
        list.add(" leading space");
        list.add(inner);
        list.add(null);
        // Keys that start with a space or '@', a key containing ':' and an empty string value must
        // all come back unchanged.
        Map<String, Object> map = new HashMap<>();
        map.put("list", list);
        map.put("a:b", 3);
        map.put("@at", 2.5);
        map.put(" spaced key", Boolean.TRUE);
        map.put("doubles", new double[]{1.5, -2});
        map.put("ints", new int[]{7, 8});
        map.put("empty", "");
        File file = tmp.newFile("map.txt");
        TextMapFile.writeFile(file, map);

        Map<String, Object> read = TextMapFile.readFile(file);
        assertEquals(map.keySet(), read.keySet());
        assertEquals(3, read.get("a:b"));
        assertEquals(2.5, read.get("@at"));
        assertEquals(Boolean.TRUE, read.get(" spaced key"));
        assertEquals("", read.get("empty"));
        assertArrayEquals(new double[]{1.5, -2}, (double[]) read.get("doubles"), 0);
        assertArrayEquals(new int[]{7, 8}, (int[]) read.get("ints"));
        // List equality compares element by element, so the nested map and the trailing null must
        // be read back equal as well.
        assertEquals(list, read.get("list"));
        // The path takes the map's "list" entry, then its element at index 1 (the inner map), then
        // that map's "k" value.
        assertEquals("two\nlines", TextMapFile.navigate(read, Arrays.asList("list", 1, "k")));
    }

    @Test
    public void unknownValueTypesAndMissingFiles() throws IOException {
        Map<String, Object> map = new HashMap<>();
        // A Long is refused even though an Integer is accepted, and the message names the simple
        // class name.
        map.put("n", 5L);
        try {
            TextMapFile.writeFile(tmp.newFile("bad.txt"), map);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unable to encode class Long", e.getMessage());
        }
        // A missing file reads as null instead of throwing.
        assertNull(TextMapFile.readFile(new File(tmp.getRoot(), "none.txt")));
    }
}
