/*
 * Tests saving and loading process settings as XML under the methylation product. One named
 * settings type is saved and then loaded into a fresh registry; loadFrom returns a message that is
 * empty when nothing in the file went unrecognised. ProductInfo is set to the methylation app
 * before each test, before any registry is built.
 */
package bratetix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import bd.nexmeth.MethylationApp;
import bd.nexmeth.MethylationSettings;
import bd.nexus.settings.ProcessSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsIOTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setProduct() {
        ProductInfo.setInstance(new MethylationApp());
    }

    @Test
    public void savedSettingsReadBackIntoAFreshRegistry() throws Exception {
        MethylationSettings registry = new MethylationSettings();
        // The registry keeps the settings loadNamed returns, so the options changed here are what
        // saveSingle writes.
        ProcessSettings illumina = registry.loadNamed("Illumina");
        illumina.getOption("Analysis").setOperation("Running Median");
        illumina.getOption("Recenter Probes").setOperation("None");
        File file = new File(folder.getRoot(), "settings.xml");
        SettingsIO.saveSingle("Illumina", registry, file);

        MethylationSettings restored = new MethylationSettings();
        // An empty message means every parameter in the file was recognised, and the saved name
        // also becomes the selected type.
        assertEquals("", restored.loadFrom(file));
        assertEquals("Illumina", restored.getSelectedType());
        // The lower-case name finds the same settings, so lookup ignores case.
        ProcessSettings read = restored.loadNamed("illumina");
        assertEquals("Running Median", read.getOption("Analysis").getSettings().getName());
        assertEquals("None", read.getOption("Recenter Probes").getSettings().getName());
    }

    @Test
    public void parametersTheProductNoLongerHasAreReported() throws Exception {
        MethylationSettings registry = new MethylationSettings();
        File file = new File(folder.getRoot(), "settings.xml");
        SettingsIO.saveSingle("Illumina", registry, file);
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Inserts an extra parameter named Old, which the product does not define, before the
        // first procParam element.
        Files.write(file.toPath(), xml.replace("<procParam ", "<procParam name=\"Old\" value=\"1\"/><procParam ")
                .getBytes(StandardCharsets.UTF_8));

        String message = new MethylationSettings().loadFrom(file);
        // The report names the unknown parameter as name=value. The message also serves as the
        // assertion's failure text.
        assertTrue(message, message.contains("Old=1"));
    }

    @Test
    public void aMissingFileLeavesTheDefaults() throws Exception {
        MethylationSettings registry = new MethylationSettings();
        // A missing file is not an error: the message is empty, no type is selected, and the
        // defaults stay, such as the Running KS Algorithm analysis.
        assertEquals("", registry.loadFrom(new File(folder.getRoot(), "none.xml")));
        assertNull(registry.getSelectedType());
        assertEquals("Running KS Algorithm",
                registry.loadNamed("Illumina").getOption("Analysis").getSettings().getName());
    }
}
