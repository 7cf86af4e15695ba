/*
 * Checks SettingsPanel when it is given a settings XML file. It should load the settings into the
 * registry of the active provider and mark them read-only. A file naming an unknown processing
 * type must be refused with an AppException. Before each test a MethylationApp is set as the
 * product, and a new MethylationHooks is registered and then initialized, in that order, so each
 * test reads the registry of its own provider. A last test checks that a ClassSettingsPanel that
 * has already been built can still be locked.
 */
package bd.bratetix.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.framework.ProductInfo;
import app.nexus.ProviderRegistry;
import app.util.AppException;
import app.util.XmlUtils;
import bd.nexmeth.MethylationApp;
import bd.nexmeth.MethylationHooks;
import bd.nexmeth.MethylationSettings;
import bd.nexus.settings.ProcessSettings;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SettingsPanelTest {

    /**
     * Each test writes its settings.xml under a temporary folder that is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MethylationHooks provider;

    @Before
    public void startProvider() {
        ProductInfo.setInstance(new MethylationApp());
        provider = new MethylationHooks();
        ProviderRegistry.setProvider(provider);
        provider.initialize();
    }

    @Test
    public void aSamplesSettingsFileIsShownReadOnlyInItsRegistry() throws Exception {
        // the settings a processed sample keeps
        ProcessSettings used = new MethylationSettings().loadNamed("Illumina");
        // The Analysis step is given an operation that the test reads back later, which shows that
        // the registry holds the settings from the file.
        used.getOption("Analysis").setOperation("Running Median");
        File file = new File(folder.getRoot(), "settings.xml");
        XmlUtils.writeXml(used.writeTo((Document) null), file);

        // The panel itself is discarded, and its parent is null. The test then looks in the
        // registry, where the Illumina settings must carry the file's operation and be read-only.
        new SettingsPanel(null, file);
        ProcessSettings shown = provider.getSettingsRegistry().getOrNull("Illumina");
        assertEquals("Running Median", shown.getOption("Analysis").getSettings().getName());
        assertTrue(shown.getOption("Analysis").isReadOnly());
    }

    @Test
    public void aFileOfATypeUnknownHereIsRefused() throws Exception {
        File file = new File(folder.getRoot(), "settings.xml");
        // A ProcessingType root whose name matches no registry entry; the expected message must
        // quote that name.
        Document doc = XmlUtils.createDocument("ProcessingType");
        doc.getDocumentElement().setAttribute("name", "Other Lab Type");
        XmlUtils.writeXml(doc, file);
        try {
            new SettingsPanel(null, file);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'Other Lab Type' is unknown"));
        }
    }

    @Test
    public void makeReadOnlyLocksAPanelAlreadyBuilt() {
        // The panel is built first and only then made read-only, so the lock must reach components
        // that already exist.
        ClassSettingsPanel panel = new ClassSettingsPanel(provider.getSettingsRegistry().getOrNull("Illumina"), false);
        panel.makeReadOnly();
        // a step of several operations offers them in a combo, which a read-only panel disables
        assertFalse(findCombo(panel).isEnabled());
    }

    /**
     * Depth-first search that returns the first JComboBox in the component tree, or null when
     * there is none. A null makes the calling assertion throw a NullPointerException instead of
     * failing normally.
     */
    private static JComboBox<?> findCombo(Container c) {
        for (Component k : c.getComponents()) {
            JComboBox<?> found = k instanceof JComboBox ? (JComboBox<?>) k
                    : k instanceof Container ? findCombo((Container) k) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
