/*
 * Checks that a batch command line is parsed into its mode, logging switch, project, organism,
 * build, sample and export paths, with nothing left over.
 */
package app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandLineOptionsTest {

	@Test
	public void aBatchRunReadsItsPathsWithoutQuotes() {
		// The project path is given wrapped in literal double quotes, and the getter must return
		// it without them, spaces kept.
		CommandLineOptions options = new CommandLineOptions(new String[] {
				"-batch", "-nolog", "-newproject", "\"/data/my project\"", "-organism", "Human",
				"-build", "hg19", "-samples", "samples.txt", "-exporttable", "out.txt" });

		assertTrue(options.isBatchMode());
		assertFalse(options.isLoggingEnabled());
		assertEquals("/data/my project", options.getNewProjectPath());
		assertEquals("Human", options.getOrganism());
		assertEquals("hg19", options.getBuild());
		assertEquals("samples.txt", options.getSamplesPath());
		assertEquals("out.txt", options.getExportTablePath());
		// Every argument here belongs to a known option, so none is passed on as an extra
		// argument.
		assertEquals(0, options.getExtraArgs().length);
	}
}
