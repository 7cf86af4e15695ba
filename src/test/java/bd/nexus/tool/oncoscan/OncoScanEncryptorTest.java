/*
 * Checks that OncoScanEncryptor reads a zip archive's entry names and sizes. archive() writes a
 * .cbzip file holding one directory entry and two file entries. getEntries is expected to list
 * only the two files, in the order they were written. getFileEntrySize is expected to give the
 * byte count of a named entry.
 */
package bd.nexus.tool.oncoscan;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OncoScanEncryptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File archive() throws Exception {
        File file = folder.newFile("sample.cbzip");
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the archive is read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A directory entry, which the expected list leaves out.
            zip.putNextEntry(new ZipEntry("dir/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("S1_Assays.txt"));
            // Five bytes, so the size asserted for this entry is 5.
            zip.write(new byte[] {1, 2, 3, 4, 5});
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("S1_CN.txt"));
            zip.write(new byte[] {9, 9});
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void entryNamesAndSizesComeFromTheArchiveDirectory() throws Exception {
        File file = archive();
        assertEquals(Arrays.asList("S1_Assays.txt", "S1_CN.txt"), OncoScanEncryptor.getEntries(file.getPath()));
        assertEquals(5, OncoScanEncryptor.getFileEntrySize(file.getPath(), "S1_Assays.txt"));
    }
}
