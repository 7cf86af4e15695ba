/*
 * Walks a computed column through its life in a project folder. A distance-to-probe column is
 * added after the sample matrix is loaded, then read back by a second store built over the same
 * directory. Adding the same column again is refused, and removing the last column deletes its
 * data file. Each store is indexed with buildIndex before its names or values are read.
 */
package bd.norvitia.ui.results.computedcolumns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.norvitia.ExpressionFixture;
import app.norvitia.Project;
import app.util.AppException;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

public class ComputedColumnStoreTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void distanceColumnsAreSavedReadBackAndRemoved() throws Exception {
        Project project = fixture.project;
        fixture.addFourArrays();
        fixture.processArrays();
        // As the probes tab does: the sample matrix first, then its computed columns.
        project.getModel().getSampleMap();
        ComputedColumnStore store = project.getComputedColumns();
        store.buildIndex();
        store.addColumn(DistanceColumn.create("P1", null));
        assertEquals(Collections.singleton("Dist to P1"), store.getColumnNames());

        ComputedColumnStore reread = new ComputedColumnStore(project.getDirectory());
        reread.buildIndex();
        assertEquals(store.getColumnNames(), reread.getColumnNames());
        // In column 0, P1's distance to itself is zero and P0 lies farther from P1 than P2 does.
        // The reread values match the store that wrote them.
        assertEquals(0, reread.getValue(0, "P1"), 1e-9);
        assertTrue(reread.getValue(0, "P0") > reread.getValue(0, "P2"));
        assertEquals(store.getValue(0, "P0"), reread.getValue(0, "P0"), 1e-9);

        // The same column again is refused; the last one removed takes its files along.
        try {
            store.addColumn(DistanceColumn.create("P1", null));
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("already exists"));
        }
        // Removing index 0 leaves no computed columns, so compdata.bdd is gone and a fresh store
        // finds no names.
        store.removeColumn(0);
        assertFalse(new File(project.getDirectory(), "compdata.bdd").exists());
        ComputedColumnStore empty = new ComputedColumnStore(project.getDirectory());
        empty.buildIndex();
        assertTrue(empty.getColumnNames().isEmpty());
    }
}
