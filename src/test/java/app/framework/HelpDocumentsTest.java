/*
 * Checks that the documents each product's Help menu hands the browser exist in the working folder
 * as real PDF files, plus one boilerplate document under docs. Every name is resolved against the
 * working folder, read in full, and matched against the PDF header.
 */
package app.framework;

import static org.junit.Assert.assertTrue;

import app.nexus.NexusProduct;
import app.norvitia.NexusExpConfig;
import bd.nexmeth.MethylationApp;
import bd.nexus.rhs.AppInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The documents the programs' Help menus hand the browser, resolved against the working folder.
 */
public class HelpDocumentsTest {

	@Test
	public void eachProgramsHelpDocumentsArePdfFilesInTheWorkingFolder() throws IOException {
		for (ProductInfo product : new ProductInfo[] { new NexusProduct(), new MethylationApp(),
				new AppInfo(), new NexusExpConfig() }) {
			// getLicenseType is checked as a document path here, just like getHelpName.
			assertPdf(product.getLicenseType());
			assertPdf(product.getHelpName());
		}
		assertPdf("docs" + File.separator + "NexusCopyNumberBoilerplateMethods.pdf");
	}

	private static void assertPdf(String name) throws IOException {
		File file = new File(name);
		// ISO-8859-1 maps each byte to one char, so startsWith compares the file's first raw bytes
		// with "%PDF-". A missing path fails on isFile before any read, and the name becomes the
		// failure message.
		assertTrue(name, file.isFile()
				&& new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF-"));
	}
}
