/*
 * Acquires and releases a DirectoryLock on a fresh temporary folder, then counts the descriptors
 * of this process that still point at the folder's lock.bin, read through the Linux /proc/self/fd
 * links; the count must be 0.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryLockTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void acquiringAndReleasingLeavesNoHandleOfTheLockFileOpen() throws IOException {
        File dir = tmp.newFolder("project");
        DirectoryLock lock = new DirectoryLock(dir.getPath(), 5);
        lock.setEnabled(true);

        assertTrue(lock.tryAcquire());
        // getInfo must start with the current user name followed by a tab.
        assertTrue(lock.getInfo().startsWith(System.getProperty("user.name") + "\t"));
        assertTrue(lock.tryRelease());

        assertEquals(0, openHandles(new File(dir, "lock.bin").toPath()));
    }

    /** The handles of this process open on the file, as the process's descriptor table lists them. */
    private static int openHandles(Path file) throws IOException {
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // toRealPath resolves any links in the temporary path, so it matches the
                    // resolved targets that the descriptor links report.
                    if (Files.readSymbolicLink(fd).equals(file.toRealPath()))
                        count++;
                } catch (IOException e) {
                    // the descriptor of the listing itself is gone by now
                }
            }
        }
        return count;
    }
}
