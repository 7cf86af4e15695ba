/*
 * Saves an OptionsManager's settings to options.xml and loads them into a new manager, checking
 * that each options group comes back. The product instance is replaced so that its platform path
 * is a temporary folder, which is where the file is written. setUp and tearDown swap the global
 * ProductInfo and OptionsManager instances and delete the folder afterwards. The second test
 * rewrites the saved file indented, one element a line, to check that loading copes with
 * whitespace between elements.
 */
package nexus.ui.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.util.XmlUtils;
import bd.nexus.cluster.ClusteringRegistry;

import bd.nexus.ui.options.DisplayOptions;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OptionsManagerTest {

	/**
	 * The product in force before the test, put back in tearDown so later tests see the usual
	 * platform.
	 */
	private ProductInfo previous;
	private File folder;

	@Before
	public void setUp() throws Exception {
		previous = ProductInfo.getInstance();
		folder = Files.createTempDirectory("options").toFile();
		// Overriding getPlatform sends the options file into the temporary folder instead of the
		// product's usual location.
		ProductInfo.setInstance(new NexusProduct() {
			@Override
			protected String getPlatform() {
				return folder.getPath();
			}
		});
	}

	@After
	public void tearDown() {
		ProductInfo.setInstance(previous);
		// Clears the shared manager set during the test so that later tests do not reuse it.
		OptionsManager.setInstance(null);
		// The files go first, since File.delete removes a directory only when it is empty.
		for (File f : folder.listFiles()) f.delete();
		folder.delete();
	}

	/** The display options as the copy-number program gives them their base colours. */
	private static DisplayOptions colorOptions() {
		DisplayOptions options = new DisplayOptions();
		// Save and load sides get identical base colours, so only the settings under test differ
		// between them.
		options.setBaseColors(new LinkedHashMap<String, Color>(Collections.singletonMap("Probe_color", Color.gray)));
		return options;
	}

	@Test
	public void theOptionsDialogsSettingsSurviveTheOptionsFile() {
		// The program registers the clustering algorithms and selects one before it saves.
		bd.nexus.cluster.CompleteLinkageClustering clustering = new bd.nexus.cluster.CompleteLinkageClustering();
		ClusteringRegistry.getInstance().register(clustering);
		ClusteringRegistry.getInstance().setSelectedName(clustering.getName());
		OptionsManager saved = new OptionsManager(colorOptions());
		OptionsManager.setInstance(saved);
		saved.getComparisonOptions().setMinDiffThreshold(12.5);
		saved.getComparisonOptions().setSigPValue(0.01);
		saved.getCghgseaOptions().setIgnoreSexChromosomes(true);
		saved.getCghgseaOptions().setPrimarySort(bd.nexus.ui.cghgsea.EnrichmentSettings.LOSS_SCORE, 1);
		saved.getGeneralOptions().setPValueCutoff(0.2);
		saved.getGeneralOptions().setPeaksOnly(true);
		saved.getLayoutOptions().setResolution(300);
		saved.getStringOptions().setIncludeInsertions(true);
		saved.getSampleFilterOptions().setMinSamples(4);
		saved.getSessionOptions().addFactor("Tissue", "Lung");
		saved.addPath("/data/samples");
		saved.getDataOptions().getPlotHeight().setValue(80);
		saved.getDataOptions().setRainbowColors(true);
		saved.getDisplayOptions().setBuild("NCBI Build 36");
		saved.getCurrentProfile().setCustomTracks(new String[] { "enhancers", "peaks" });
		saved.setLine("refseq_genes.txt");
		saved.saveOptions(false);
		assertTrue(new File(folder, "options.xml").exists());

		// This manager has only the base colours until load reads the file written above; every
		// value set on the saved manager is then compared.
		OptionsManager read = new OptionsManager(colorOptions());
		read.load();
		assertEquals(12.5, read.getComparisonOptions().getMinDiffThreshold(), 0);
		assertEquals(0.01, read.getComparisonOptions().getSigPValue(), 0);
		assertTrue(read.getCghgseaOptions().isIgnoreSexChromosomes());
		// The sort was set with LOSS_SCORE and 1, but only the first part of the pair is checked.
		assertEquals(bd.nexus.ui.cghgsea.EnrichmentSettings.LOSS_SCORE, read.getCghgseaOptions().getPrimarySort().first);
		assertEquals(0.2, read.getGeneralOptions().getPValueCutoff().getValue(), 0);
		assertTrue(read.getGeneralOptions().isPeaksOnly());
		assertEquals(300, read.getLayoutOptions().getResolution(), 0);
		assertTrue(read.getStringOptions().getIncludeInsertions());
		assertEquals(4, read.getSampleFilterOptions().getMinSamples());
		assertEquals("Lung", read.getSessionOptions().asMap().get("Tissue"));
		assertEquals("/data/samples", read.getPathOptions().getFolder());
		assertEquals(80, read.getDataOptions().getPlotHeight().getValue(), 0);
		assertTrue(read.getDataOptions().isRainbowColors());
		assertEquals("NCBI Build 36", read.getDisplayOptions().getBuild());
		// The organism was never set here, yet it reads back as Human along with the build.
		assertEquals("Human", read.getDisplayOptions().getOrganism());
		assertArrayEquals(new String[] { "enhancers", "peaks" }, read.getCurrentProfile().getCustomTracks());
		assertEquals("refseq_genes.txt", read.getLine());
	}

	@Test
	public void anOptionsFileWithOneElementALineIsRead() throws Exception {
		bd.nexus.cluster.CompleteLinkageClustering clustering = new bd.nexus.cluster.CompleteLinkageClustering();
		ClusteringRegistry.getInstance().register(clustering);
		ClusteringRegistry.getInstance().setSelectedName(clustering.getName());
		OptionsManager saved = new OptionsManager(colorOptions());
		OptionsManager.setInstance(saved);
		saved.getLayoutOptions().setResolution(300);
		saved.getSampleFilterOptions().setMinSamples(4);
		saved.getSessionOptions().addFactor("Tissue", "Lung");
		saved.addPath("/data/samples");
		saved.saveOptions(false);
		// the same file as an editor lays it out, one element a line
		File file = new File(folder, "options.xml");
		// An identity Transformer with INDENT on rewrites the parsed document, adding line breaks
		// and indentation between elements.
		Transformer indent = TransformerFactory.newInstance().newTransformer();
		indent.setOutputProperty(OutputKeys.INDENT, "yes");
		// readXml loads the whole document into memory before the transform overwrites the same
		// file.
		indent.transform(new DOMSource(XmlUtils.readXml(file)), new StreamResult(file));

		OptionsManager read = new OptionsManager(colorOptions());
		read.load();
		// A subset of the first test's values, spread over several groups, is enough to show they
		// survive the added whitespace.
		assertEquals(300, read.getLayoutOptions().getResolution(), 0);
		assertEquals(4, read.getSampleFilterOptions().getMinSamples());
		assertEquals("Lung", read.getSessionOptions().asMap().get("Tissue"));
		assertEquals("/data/samples", read.getPathOptions().getFolder());
	}
}
