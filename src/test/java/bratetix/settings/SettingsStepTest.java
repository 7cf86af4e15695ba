/*
 * Checks SettingsStep, which holds a list of OperationSettings choices, keeps one of them selected
 * and builds the step's operation from it. The tests cover selecting by name or alias, the
 * fallback for unknown names, read-only steps that keep names they do not know, writing to and
 * loading from XML, loading flag codes, and hiding a step with no choices.
 */
package bratetix.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.SpotFilter;
import app.util.Pair;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SettingsStepTest {

    /**
     * Builds a new step each time, so tests never share a selection; Local comes first and is
     * therefore what an unknown name falls back to.
     */
    @SuppressWarnings("unchecked")
    private static SettingsStep<Corrector> backgroundStep() {
        return new SettingsStep<Corrector>("Background Correction", new OperationSettings[] {
                new LocalCorrectionSetting("Local"), new SubgridCorrectionSetting("Subgrid") });
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    @Test
    public void theSelectedOperationBuildsTheStepsResult() {
        SettingsStep<Corrector> step = backgroundStep();
        assertEquals("Local", step.getSettings().getName());
        // With Local selected the corrector takes the second array from the first, giving 5-1 and
        // 7-2.
        double[] corrected = step.createOperation().correct(new double[] { 5, 7 }, new double[] { 1, 2 });
        assertArrayEquals(new double[] { 4, 5 }, corrected, 0);
    }

    @Test
    public void namesResolveThroughAliasesAndUnknownNamesDependOnReadOnly() {
        SettingsStep<Corrector> step = backgroundStep();
        step.addAlias("sub grid", "Subgrid");
        // Matching ignores case: "SUB GRID" finds the alias "sub grid", which leads to Subgrid.
        step.setOperation("SUB GRID");
        assertEquals("Subgrid", step.getSettings().getName());

        // a selectable step falls back to its first operation
        step.setOperation("Gone");
        assertEquals("Local", step.getSettings().getName());

        // a read-only step keeps the unknown name for display and reports no error
        SettingsStep<Corrector> readOnly = backgroundStep();
        readOnly.setReadOnly(true);
        readOnly.setOperation("Gone");
        assertEquals("Gone", readOnly.getSettings().getName());
        assertNull(readOnly.getError());
    }

    @Test
    public void xmlKeepsTheOperationAndItsParameters() throws Exception {
        SettingsStep<Corrector> step = backgroundStep();
        step.setOperation("Subgrid");
        // Changes a parameter, so the round trip shows that parameter values are written as well
        // as the operation name.
        step.getSettings().setValue("Type", "Mode");
        Element xml = step.toXml(newDocument());

        SettingsStep<Corrector> restored = backgroundStep();
        // The restored step begins on Local; loading the XML must switch it to Subgrid and then
        // apply the parameter.
        restored.loadFromXml(xml);
        assertEquals("Subgrid", restored.getSettings().getName());
        assertEquals("Mode", restored.getSettings().getValue("Type"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aReadOnlyStepWritesBackAnOperationItDoesNotKnow() throws Exception {
        SettingsStep<Corrector> step = backgroundStep();
        step.setOperation("Subgrid");
        step.getSettings().setValue("Type", "Mode");
        Element xml = step.toXml(newDocument());

        // This step knows only Local, so the Subgrid it loads is unknown to it.
        SettingsStep<Corrector> readOnly = new SettingsStep<Corrector>("Background Correction",
                new OperationSettings[] { new LocalCorrectionSetting("Local") });
        readOnly.setReadOnly(true);
        readOnly.loadFromXml(xml);
        Element written = readOnly.toXml(newDocument());
        assertEquals("Subgrid", written.getAttribute(SettingsStep.OPERATION_ATTR));
        // The parameter of the unknown operation comes back out as the first param element, with
        // its value unchanged.
        assertEquals("Mode", ((Element) written.getElementsByTagName("param").item(0)).getAttribute("value"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void flagsNamedOneByOneLoadSavedFlagsAndRemoveTheSpotsTheyMatch() throws Exception {
        // Names and codes pair up by position: Bad is -100 and Absent is -75.
        SettingsStep<SpotFilter> named = new SettingsStep<SpotFilter>("Remove Flagged Spots", new OperationSettings[] {
                new FlagsSettings("Remove Flagged Spots", new String[] { "Bad", "Absent" }, new String[] { "-100", "-75" }) });
        // P1 and P2 carry the flag codes -100 and -75 and are removed; P0 carries 0, which matches
        // no flag, and is kept.
        Pair<String[], double[]> kept = named.createOperation().filterSingle(new String[] { "P0", "P1", "P2" },
                new String[] { "0", "-100", "-75" }, new double[] { 1, 2, 3 }, false);
        assertArrayEquals(new String[] { "P0" }, kept.first);

        // Loading a catalog setting built for code -50 replaces the flags, so the next operation
        // built matches -50.
        named.loadFromXml(SettingsCatalog.removeFlaggedSpotsSetting("-50").toXml(newDocument()));
        assertTrue(named.createOperation().isFlagged("-50"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStepWithNothingToSetIsHidden() {
        assertTrue(new SettingsStep<Corrector>("Empty", new OperationSettings[0]).isHidden());
        assertFalse(backgroundStep().isHidden());
    }
}
