/*
 * Builds sample tables from a fixed SampleAndProjectListResponse and checks which columns a
 * JXTable shows. Column visibility is flipped through the column control popup, as a user's click
 * would flip it. One test opens a project's samples panel directly. The other builds two
 * search-result tab sets in turn, to see whether a column hidden in the first stays hidden in the
 * next. Visibility is read from the table's visible columns, so hiding a column removes its header
 * from the list the tests inspect.
 */
package app.client.ui;

import app.bratetix.ui.UiConstants;
import app.nexus.ProjectFixture;
import app.util.PropertyStore;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.DBSample;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.SampleAndProjectListResponse;

import org.junit.Rule;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnControlButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The samples a database query answers with, as a project's samples window and the results of a
 * search list them, and the columns the user shows and hides through the table's column control.
 */
public class SampleDownloadPanelTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture();

    /**
     * Project "P7" serves both as the project the response lists and as the project handed to the
     * samples panel.
     */
    private static final DBProject LUNG = new DBProject("P7", new OrganismBuild(ProjectFixture.ORGANISM,
            ProjectFixture.ASSEMBLY), 2, Collections.singletonMap(DBProject.NAME_PROP, "Lung"));

    /** The two samples of project P7, each with its stage, as the server answers a query. */
    private static SampleAndProjectListResponse response() {
        // Insertion order keeps P7_01 ahead of P7_02 in the response.
        Map<DBSample, Double> found = new LinkedHashMap<DBSample, Double>();
        // Each sample carries a "samplename" property and one "Stage" factor; the factor's name is
        // what the tests expect as a column header.
        found.put(new DBSample("P7_01", Collections.singletonMap("samplename", "T1"), Collections.singletonMap("Stage", "II")), 1.0);
        found.put(new DBSample("P7_02", Collections.singletonMap("samplename", "T2"), Collections.singletonMap("Stage", "III")), 1.0);
        return new SampleAndProjectListResponse(found, Collections.singletonList(
                new DBProjectAndInfo(LUNG, new DBProjectInfo("ann", Arrays.asList("panel")))));
    }

    /**
     * Depth-first search that returns the first JXTable in child order, or null when the tree
     * holds none. A subtree that contains a match is searched a second time to return that match.
     */
    private static JXTable table(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JXTable) {
                return (JXTable) child;
            }
            if (child instanceof Container && table((Container) child) != null) {
                return table((Container) child);
            }
        }
        return null;
    }

    /**
     * JXTable.getColumns() with no argument lists only the visible columns, so a hidden column's
     * header is absent from the result.
     */
    private static List<Object> shown(JXTable table) {
        List<Object> names = new ArrayList<Object>();
        for (TableColumn column : table.getColumns()) {
            names.add(column.getHeaderValue());
        }
        return names;
    }

    /** Clicks the check item of the column control's popup, as the user does. */
    private static void click(JXTable table, String item) throws Exception {
        // Neither method is public, so reflection opens both; the popup's menu items are then
        // matched by their exact text.
        Method popup = ColumnControlButton.class.getDeclaredMethod("getColumnControlPopup");
        popup.setAccessible(true);
        Method menu = ColumnControlButton.DefaultColumnControlPopup.class.getDeclaredMethod("getPopupMenu");
        menu.setAccessible(true);
        // Every item whose text matches is clicked, not only the first.
        for (Component c : ((JPopupMenu) menu.invoke(popup.invoke(table.getColumnControl()))).getComponents()) {
            if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                ((JMenuItem) c).doClick();
            }
        }
    }

    @Test
    public void aProjectsSamplesOpenWithTheirFactorsAndShowTheProjectInfoOnRequest() throws Exception {
        // as a click on a project's name builds it
        SampleDownloadPanel panel = new SampleDownloadPanel(response(), true, LUNG, null);
        JXTable table = table(panel);

        // Two rows, one for each sample in the response.
        assertEquals(2, table.getRowCount());
        assertTrue(shown(table).contains("Stage"));
        // Project columns start hidden in a project's own samples panel.
        assertFalse(shown(table).contains("P.Name"));

        // "Show Project Info" is an item of the column control popup, so it is reached through the
        // same click helper as a column name.
        click(table, "Show Project Info");

        assertTrue(shown(table).containsAll(Arrays.asList("P.Name", "P.Keywords", "Stage")));
    }

    @Test
    public void aColumnTheUserHidInTheSearchResultsStaysHiddenInTheNextResults() throws Exception {
        // Fixes the stored flag before any panel is built, so the outcome does not depend on what
        // an earlier run left in the settings file.
        PropertyStore.setProperty(UiConstants.UI_SETTINGS_FILE, "dbColVisPERSISTED", "false");
        // the results panel of Search Repository, a search loaded into its Samples tab
        UserTabs first = new UserTabs();
        first.updateTitle(response(), 12);
        JXTable table = table((Container) first.getComponentAt(1));
        assertTrue(shown(table).contains("P.Keywords"));

        // Hides P.Keywords in the first results only. The second UserTabs is built afterwards and
        // must carry that choice over.
        click(table, "P.Keywords");
        UserTabs next = new UserTabs();
        next.updateTitle(response(), 12);

        assertFalse(shown(table((Container) next.getComponentAt(1))).contains("P.Keywords"));
        // Only the column the user hid stays hidden; P.Name is still shown.
        assertTrue(shown(table((Container) next.getComponentAt(1))).contains("P.Name"));
    }
}
