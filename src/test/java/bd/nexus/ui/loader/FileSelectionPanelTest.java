/*
 * Exercises the file step of Load Data. It checks whether the panel offers a probe type selector
 * for a built-in type and for a custom type defined in a types file. It also checks how the sample
 * importer handles a batch of OncoScan files in which one is not a real archive. Files are written
 * into the fixture's folder or at the custom types path, and the custom types file is removed
 * afterwards.
 */
package bd.nexus.ui.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bratetix.FileSpec;
import app.nexus.ProjectFixture;
import app.nexus.ProviderRegistry;
import bd.nexus.settings.affy.OncoScanSettings;
import bd.nexus.settings.custom.CustomDataTypes;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The file step of Load Data, as the loader's dialog builds it for a data type.
 */
public class FileSelectionPanelTest {

	/**
	 * The fixture gives the class one project, which the panels and the importer need.
	 */
	@ClassRule
	public static ProjectFixture fixture = new ProjectFixture().withProject();

	@Test
	public void genePixOffersTheProbeTypeItsLoaderNeeds() {
		LoaderStepPanel panel = LoaderPanelFactory.create(null, "GenePix", fixture.project);
		// Only the panel's direct children are scanned, and the last combo box found is kept, so a
		// selector nested inside a sub-panel would not be found.
		JComboBox probeTypes = null;
		for (Component component : panel.getComponents())
			if (component instanceof JComboBox)
				probeTypes = (JComboBox) component;
		// offered with no probe type chosen until the user picks one
		assertNotNull(probeTypes);
		// A null selection means no probe type is preselected for the user.
		assertNull(probeTypes.getSelectedItem());
	}

	@Test
	public void anOncoScanFileThatIsNoArchiveIsReportedAndTheOtherArchivesAreListed() throws Exception {
		File junk = new File(fixture.folder, "Junk.cbzip");
		// The file has the archive's extension but holds plain text, so the importer's read of it
		// must fail.
		Files.write(junk.toPath(), "not an archive\n".getBytes("UTF-8"));
		File archive = new File(fixture.folder, "onco.cbzip");
		// A real archive with one entry follows, to show that the failure above does not stop the
		// batch.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		zip.putNextEntry(new ZipEntry("onco_CopyNumber.txt"));
		// The header names the columns O1_CopyNumber and O1_AlleleRatio, and the test expects the
		// single sample O1 to be reported from them.
		zip.write("ProbeSet\tO1_CopyNumber\tO1_AlleleRatio\nM1\t2\t1\n".getBytes("UTF-8"));
		// Closing writes the zip's central directory; without it the archive could not be read and
		// both files would fail.
		zip.close();

		final List<String> listed = new ArrayList<String>();
		// The anonymous subclass overrides the package-private callback so that it records each
		// sample id it is handed.
		SampleImporter importer = new SampleImporter(fixture.project) {
			@Override
			void onSampleLoaded(String sampleId, FileSpec spec) {
				listed.add(sampleId);
			}
		};
		// The junk file comes first, so the archive is read only if the importer moves on after a
		// failure.
		String errors = importer.importRegionFiles(new File[] { junk, archive },
				(OncoScanSettings) ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(OncoScanSettings.NAME));
		assertEquals(Arrays.asList("O1"), listed);
		// The error text is also the assertion message, so a mismatch shows what was actually
		// reported.
		assertTrue(errors, errors.startsWith("Failed to read file Junk.cbzip"));
	}

	@Test
	public void aCustomTypeNamingOnlyAProbeColumnOffersTheProbeTypes() throws Exception {
		File types = new File(CustomDataTypes.CUSTOM_TYPES_FILE);
		// A header row and one type, ProbeOnly, that maps only a probe column and a log-ratio
		// column.
		Files.write(types.toPath(), "Data Type\tProbe\tLogRatio\nProbeOnly\tID\tLR\n".getBytes("UTF-8"));
		try {
			// The registry is saved once the file exists, before the panel for the new type is
			// built.
			ProviderRegistry.getProvider().getSettingsRegistry().save();
			LoaderStepPanel panel = LoaderPanelFactory.create(null, "ProbeOnly", fixture.project);
			JComboBox probeTypes = null;
			for (Component component : panel.getComponents())
				if (component instanceof JComboBox)
					probeTypes = (JComboBox) component;
			// probe ids only: the file's probes are placed through a probe type
			assertNotNull(probeTypes);
		} finally {
			// The finally block removes the types file and saves again, so the extra type is
			// undone even when the assertion fails.
			types.delete();
			ProviderRegistry.getProvider().getSettingsRegistry().save();
		}
	}
}
