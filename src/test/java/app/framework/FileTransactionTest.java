/*
 * Exercises FileTransaction, which stages writes to several files and applies them only at commit,
 * with at most one transaction open at a time. Each test opens streams through the transaction and
 * checks that the files on disk stay untouched until commit or rollback. It also checks that
 * staging leaves no extra files in the folder. The rollback after each test ends any transaction a
 * failing test left open, since an open instance makes the next create throw.
 */
package app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTransactionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void endTransaction() {
		// getInstance is null once a transaction has committed or rolled back, so only an
		// unfinished one is rolled back here.
		if (FileTransaction.getInstance() != null) {
			FileTransaction.getInstance().rollback();
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Closes the stream right after writing; the tests read staged content only after this close.
	 */
	private static void write(FileOutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	@Test
	public void filesChangeTogetherAtCommitAndReadsSeeTheNewContentBefore() throws IOException {
		File descriptor = folder.newFile("columns.xml");
		Files.write(descriptor.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		File data = new File(folder.getRoot(), "columns.bin");

		FileTransaction transaction = FileTransaction.start("Add column");
		write(transaction.openStream(descriptor), "new");
		write(transaction.openStream(data), "values");
		// The staged write does not reach the file before commit.
		assertEquals("old", read(descriptor));
		// openReaderOrDefault reads the open transaction's staged content, not the file on disk.
		try (BufferedReader reader = new BufferedReader(FileTransaction.openReaderOrDefault(descriptor))) {
			assertEquals("new", reader.readLine());
		}

		transaction.commit();
		assertEquals("new", read(descriptor));
		assertEquals("values", read(data));
		assertNull(FileTransaction.getInstance());
		// Exactly the two target files remain, so no staging files were left in the folder.
		assertEquals(2, folder.getRoot().list().length);
	}

	@Test
	public void aRollbackKeepsTheOldFilesAndOnlyOneTransactionRunsAtATime() throws IOException {
		File descriptor = folder.newFile("columns.xml");
		Files.write(descriptor.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		FileTransaction transaction = FileTransaction.create();
		write(transaction.openStream(descriptor), "new");
		try {
			// A second create while the first transaction is open throws IllegalStateException and
			// leaves the first one running.
			FileTransaction.create();
			fail("a second transaction started");
		} catch (IllegalStateException e) {
			// the first one stays open
		}
		transaction.rollback();
		assertEquals("old", read(descriptor));
		// Only the original file is left; the staged write left nothing behind.
		assertEquals(1, folder.getRoot().list().length);
		assertNull(FileTransaction.getInstance());
		try {
			// A transaction can finish only once: commit after rollback throws
			// TransactionException with the message "Already finalized".
			transaction.commit();
			fail("a finished transaction committed");
		} catch (FileTransaction.TransactionException e) {
			assertEquals("Already finalized", e.getMessage());
		}
	}
}
