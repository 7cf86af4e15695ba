/*
 * Tests the external-data feature end to end on a fixture project with one gene on chr1. Tables
 * are imported into the Expression source and must survive a close and reopen. They must also
 * score genes for a track and a query table. The panel must select and delete sets through its
 * buttons, and unreadable sets must still be listed. A second group tests custom BED and point
 * tracks of the build. Tests that swap the application's dialogs for a Recorder rely on restoreUi
 * putting the saved instance back after each test.
 */
package nexus.externaldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.nexus.ProjectFixture;
import app.nexus.ProjectManager;
import app.ui.ApplicationUi;
import app.ui.ConsoleDialogs;
import app.util.Tuples;
import genome.valregs.GenomicRange;
import genome.valregs.RegionMap;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.table.TableModel;

import nexus.data.Project;

import org.jdesktop.swingx.JXTable;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class ExternalDataImportTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture().withProject();

    /**
     * Captured when the test instance is built, before any test constructs a Recorder, so it holds
     * the dialogs the rest of the suite expects.
     */
    private final ApplicationUi savedUi = ApplicationUi.getInstance();

    @After
    public void restoreUi() {
        // Constructing a ConsoleDialogs appears to make it the active UI, since the Recorder tests
        // read its messages without installing it. This puts the original back so later tests do
        // not answer to a leftover Recorder.
        Recorder.install(savedUi);
    }

    /**
     * What addEntry does with each file the chooser returns.
     */
    private static void add(AbstractExternalData source, File file) {
        // The source's own data file path serves as the root under which the entry's directory is
        // created.
        ExternalDataSet entry = source.createEntry(source.dataFile.getPath(), file);
        // A flagged entry has already written a directory, so it is removed rather than listed;
        // only clean entries reach the table model.
        if (entry.hasWarningsFlag())
            entry.deleteDirectory();
        else
            ((DataSetTableModel) source.dataSet.getModel()).addItem(entry);
    }

    /**
     * Writes the lines into the fixture's folder, one per line, so the name's extension is what
     * the set's name is later derived from.
     */
    private File table(String name, String... lines) throws Exception {
        File f = new File(fixture.folder, name);
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    @Test
    public void expressionTableIsKeptInTheProjectAndReadAgainOnReopen() throws Exception {
        AbstractExternalData genes = (AbstractExternalData) fixture.project.getExternalSource("Expression");
        assertTrue(genes.isReady());
        add(genes, table("treated.txt", "Gene Symbol\tRegulation", "GENE1\tup", "OTHER\tdown"));
        TableModel sets = genes.createTableModel();
        assertEquals(1, sets.getRowCount());
        // The set's name is the file name without ".txt".
        assertEquals("treated", sets.getValueAt(0, 2));
        // Only GENE1 is counted: the fixture's build has no gene called OTHER, so the second row
        // adds nothing.
        assertEquals(1, sets.getValueAt(0, 3));
        // The import copies the table into the project under the source's name and the set's name.
        assertTrue(new File(fixture.project.getDirectory(), "Expression/treated/" + ExternalDataSet.DATA_FILE).isFile());

        File dir = fixture.project.getDirectory();
        // a chosen miRNA set, which gives no columns by gene
        File mirna = new File(dir, "miRNA/let7");
        mirna.mkdirs();
        Files.write(new File(mirna, ExternalDataSet.DATA_FILE).toPath(), Arrays.asList("miRNA\tRegulation", "let-7\tup"));
        Files.write(new File(mirna, ExternalDataSet.DESCRIPTOR_FILE).toPath(), Arrays.asList("up=true"));
        // Closing and reopening forces every source to be read back from the project directory
        // rather than from memory.
        ProjectManager.getInstance().closeProject(new app.ui.NullTaskMonitor());
        ProjectManager.getInstance().openProject(dir);
        Project reopened = Project.getCurrent();
        ExternalDataSource again = reopened.getExternalSource("Expression");
        // The hand-written miRNA set belongs to another source, so Expression lists only its own
        // set.
        assertEquals(Arrays.asList("treated"), again.getColumnNames());
        // One column per gene-keyed set, one row per asked-for gene, in the order given.
        TableModel byGene = reopened.getExternalDataHandler().getTableModel(Arrays.asList("GENE1", "GENE2"));
        assertEquals(1, byGene.getColumnCount());
        assertEquals("treated", byGene.getColumnName(0));
        assertEquals("up", byGene.getValueAt(0, 0));
        // GENE2 is not in the treated set, so its cell is empty rather than null.
        assertEquals("", byGene.getValueAt(1, 0));
    }

    @Test
    public void importedSetScoresGenesForTheTrackAndTheQueryTable() throws Exception {
        ExternalDataSource genes = fixture.project.getExternalSource("Expression");
        add((AbstractExternalData) genes, table("treated.txt", "Gene Symbol\tRegulation", "GENE1\tdown"));
        // the track: the build's only gene (chr1, 600-620 kb) marked down
        ComparisonScorer scorer = new ComparisonScorer(fixture.build, genes.getSymbols());
        // One region per scored gene; the test expects a down-marked gene to carry -0.75.
        RegionMap<Double> bars = scorer.computeScores(genes.getEntry("treated"));
        assertEquals(-0.75, bars.allRegions().get(0).getValue(), 0);
        // 621000 lies 1 kb past the gene's 620 kb end, inside the 2000 window; 700000 is 80 kb
        // away, so nothing is found.
        assertEquals("GENE1", scorer.findNearestName("chr1", 621000, 2000));
        assertNull(scorer.findNearestName("chr1", 700000, 2000));
        // With down turned off, the set's only gene no longer counts, so no region is scored; it
        // is switched back so the rest of the test sees the set selected.
        genes.getEntry("treated").setDownSelected(false);
        assertEquals(0, scorer.computeScores(genes.getEntry("treated")).countAll());
        genes.getEntry("treated").setDownSelected(true);
        // the query's table and the region table's values
        TableModel table = genes.createComparisonModel(genes.getSymbols().allRegions());
        // Column 2 counts the set's marked genes among the given regions; column 3 is expected to
        // be exactly 1.0 for this one-gene case.
        assertEquals("Diff. Reg. Genes", table.getColumnName(2));
        assertEquals(1, table.getValueAt(0, 2));
        assertEquals(1.0, (Double) table.getValueAt(0, 3), 1e-9);
        GenomicRange chr2 = new GenomicRange(1, 0, 1000);
        Map<GenomicRange, Map<String, Tuples.SamePair<Double>>> values = genes.summarize(new GenomicRange[] {chr2});
        // The summary is keyed first by the queried range and then by the set's name; first is the
        // pair's first value.
        assertEquals(1.0, values.get(chr2).get("treated").first, 0);
    }

    /**
     * Depth-first search that returns the first match in component order. When text is given, the
     * match is cast to JButton, so text may only be used with JButton as the type.
     */
    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void panelSelectsTheChosenSetsOfTheShownTab() throws Exception {
        AbstractExternalData genes = (AbstractExternalData) fixture.project.getExternalSource("Expression");
        add(genes, table("a.txt", "Gene Symbol\tRegulation", "GENE1\tup"));
        add(genes, table("b.txt", "Gene Symbol\tRegulation", "GENE1\tdown"));
        ExternalDataPanel panel = new ExternalDataPanel(fixture.project.getExternalDataHandler());
        JTabbedPane tabs = find(panel, JTabbedPane.class, null);
        assertEquals("Expression", tabs.getTitleAt(0));
        assertEquals("miRNA", tabs.getTitleAt(1));
        // The table is found as the view of the first scroll viewport inside the Expression tab.
        JXTable table = (JXTable) find((Container) tabs.getComponentAt(0), JViewport.class, null).getView();
        JButton select = find(panel, JButton.class, "Select");
        JButton edit = find(panel, JButton.class, "Edit");
        // With no row chosen, Select stays off.
        assertFalse(select.isEnabled());

        // One row enables both Select and Edit.
        table.getSelectionModel().setSelectionInterval(1, 1);
        assertTrue(select.isEnabled());
        assertTrue(edit.isEnabled());
        // Two rows keep Select on but turn Edit off, since only one set can be edited at a time.
        table.getSelectionModel().setSelectionInterval(0, 1);
        assertFalse(edit.isEnabled());

        // Rows follow the order of adding, so row 1 is b; Select leaves only b contributing
        // columns.
        table.getSelectionModel().setSelectionInterval(1, 1);
        select.doClick();
        assertEquals(Arrays.asList("b"), genes.getColumnNames());
        // the choice is kept in the set's descriptor
        assertFalse(new ExternalDataSources(fixture.project.getDirectory()).getSource("Expression")
                .getEntry("a").isSelected());
    }

    /**
     * The console dialogs, answering every question with answer and keeping what was shown.
     */
    private static class Recorder extends ConsoleDialogs {
        /**
         * Every message passed to a question or an error, in the order shown.
         */
        final List<String> shown = new ArrayList<String>();
        /**
         * Defaults to false, so a question is declined until a test sets it.
         */
        boolean answer;

        Recorder() {
            super(false);
        }

        /**
         * Writes the static instance field that ConsoleDialogs inherits.
         */
        static void install(ApplicationUi ui) {
            instance = ui;
        }

        @Override
        public boolean matches(String title, String message) {
            // Records the message rather than the title, which is what the tests compare.
            shown.add(message);
            return answer;
        }

        @Override
        public void showErrorMessage(String message) {
            shown.add(message);
        }
    }

    @Test
    public void panelDeletesTheChosenSetsOnlyWhenConfirmed() throws Exception {
        // Constructing the Recorder makes it the dialogs the panel asks.
        Recorder ui = new Recorder();
        AbstractExternalData genes = (AbstractExternalData) fixture.project.getExternalSource("Expression");
        add(genes, table("a.txt", "Gene Symbol\tRegulation", "GENE1\tup"));
        ExternalDataPanel panel = new ExternalDataPanel(fixture.project.getExternalDataHandler());
        JTabbedPane tabs = find(panel, JTabbedPane.class, null);
        JXTable table = (JXTable) find((Container) tabs.getComponentAt(0), JViewport.class, null).getView();
        JButton delete = find(panel, JButton.class, "Delete");
        table.getSelectionModel().setSelectionInterval(0, 0);
        // The Recorder declines, so only the question is recorded and the set stays.
        delete.doClick();
        assertEquals(Arrays.asList("Are you sure?"), ui.shown);
        assertEquals(1, genes.createTableModel().getRowCount());
        ui.answer = true;
        // Now confirmed, so the set leaves both the model and the project directory.
        delete.doClick();
        assertEquals(0, genes.createTableModel().getRowCount());
        assertFalse(new File(fixture.project.getDirectory(), "Expression/a").exists());
    }

    @Test
    public void unreadableSetIsListedAndReported() throws Exception {
        Recorder ui = new Recorder();
        File dir = fixture.project.getDirectory();
        // An empty directory, so the set has no data file to read.
        new File(dir, "Expression/broken").mkdirs();
        ExternalDataSource genes = new ExternalDataSources(dir).getSource("Expression");
        // The unreadable set is still listed as a row, left unselected, and reported once by a
        // message ending with its directory name.
        assertEquals(1, genes.createTableModel().getRowCount());
        assertFalse(genes.getEntry("broken").isSelected());
        assertEquals(1, ui.shown.size());
        assertTrue(ui.shown.get(0).endsWith("corrupt.\nbroken"));
    }

    @Test
    public void bedTrackOfTheBuildIsListedAndRead() throws Exception {
        File tracks = new File(fixture.build.getOrganismDir(), "customtracks");
        tracks.mkdirs();
        // Header line, rows out of order, and a row on a chromosome the build lacks.
        Files.write(new File(tracks, "peaks.bed").toPath(), Arrays.asList("track name=peaks",
                "chr2\t300\t400\tp2", "chr1\t100\t200\tp1", "chrZ\t1\t2\tlost"));
        assertTrue(Arrays.asList(fixture.build.listTrackNames(false)).contains("peaks.bed"));
        app.nexus.io.CustomTrack track = fixture.build.getCustomTrack("peaks.bed");
        assertTrue(track.hasTable());
        // The chrZ row is dropped and the rest are ordered by chromosome, so p1 on chr1 comes
        // first.
        assertEquals(2, track.getIntervals().size());
        assertEquals("p1", track.getIntervals().get(0).getValue());
        // The asserts expect true only when the span lies wholly inside an interval: 320-350 sits
        // in 300-400, while 250-350 and 150-250 each cross an interval's edge.
        assertTrue(track.overlaps(1, 320, 350));
        assertFalse(track.overlaps(1, 250, 350));
        assertFalse(track.overlaps(0, 150, 250));
        // An unknown track name gives null rather than an exception.
        assertNull(fixture.build.getCustomTrack("none.bed"));
    }

    @Test
    public void pointTrackIsImportedAsBinaryPositions() throws Exception {
        // Puts the console dialogs in place in case the import reports anything.
        new ConsoleDialogs(false);
        new File(fixture.build.getOrganismDir(), "customtracks").mkdirs();
        File input = table("snps.txt", "#chrom\tstart\tend", "chr2\t500\t501", "chr1\t30\t31",
                "chr1\t10\t11", "chr1\t40\t90", "chrZ\t5\t6");
        // The import writes a binary file under customtracks-bin named after the input plus
        // ".bin".
        fixture.build.importFile(input.getPath(), new app.ui.NullTaskMonitor());
        File bin = new File(fixture.build.getOrganismDir(), "customtracks-bin/snps.txt.bin");
        assertTrue(bin.isFile());
        // Listed by its input name, without the ".bin" suffix.
        assertTrue(Arrays.asList(fixture.build.listTrackNames(true)).contains("snps.txt"));
        List<int[]> positions = fixture.build.getPositions(bin.getPath());
        // One sorted array of start positions per chromosome of the build, even for chromosomes
        // with no points.
        assertEquals(fixture.build.getChromosomes().length, positions.size());
        // The expected arrays hold only one-base rows on known chromosomes: the 40-90 span and the
        // chrZ row are absent, leaving 10, 30 and 500, which is the count of 3 below.
        assertTrue(Arrays.equals(new int[] {10, 30}, positions.get(0)));
        assertTrue(Arrays.equals(new int[] {500}, positions.get(1)));
        assertEquals(3, fixture.build.getSnpRegions(bin.getPath()).countAll());
    }
}
