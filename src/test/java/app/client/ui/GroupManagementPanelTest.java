/*
 * Drives GroupManagementPanel through its Swing components against a TestDomainServer whose "lab"
 * domain is answered by the Groups handler. The handler's fields stand for the server's state. A
 * test changes them between calls to imitate what creating or saving a group leaves behind, then
 * reloads the panel. Components are found by walking the container tree, so the tests rely on the
 * order in which the panel adds its tables.
 */
package app.client.ui;

import app.client.TestDomainServer;
import bd.net.Group;
import bd.net.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.jdesktop.swingx.JXTable;

import static org.junit.Assert.assertEquals;

/**
 * The administrator's group list against a small domain server on this machine.
 */
public class GroupManagementPanelTest {
    private TestDomainServer server;
    private final Groups lab = new Groups();

    /** One group, "panel", led by bob; listUsers answers its members. */
    static class Groups implements InvocationHandler {
        /**
         * Read again on every listAllGroupInfo call, so reassigning it changes what the next
         * reload returns.
         */
        List<String> members = Arrays.asList("ann", "bob");
        /**
         * When set, a second group, "trial", with a single member, follows "panel".
         */
        boolean trial;

        /**
         * Dispatches on the method name alone. Any call other than the three handled throws
         * UnsupportedOperationException, so an unexpected server request fails the test.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("listAllGroupInfo")) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put(Group.DESC, "Tumour panel");
                info.put(Group.OWNER, "bob");
                info.put(Group.TYPE, Group.PRIVATE);
                info.put(Group.PRIVATE_KEY, "k-42");
                // A fresh mutable copy on each call, since members may hold a fixed-size list from
                // Arrays.asList.
                info.put(Group.USERS, new ArrayList<String>(members));
                // Insertion order keeps "panel" first and "trial" second, which the reload test
                // reads as rows 0 and 1.
                Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
                groups.put("panel", info);
                if (trial) {
                    // Copies the description, leader, access level and key of "panel", replacing
                    // only the member list.
                    Map<String, Object> t = new HashMap<String, Object>(info);
                    t.put(Group.USERS, Arrays.asList("cy"));
                    groups.put("trial", t);
                }
                return groups;
            }
            if (method.getName().equals("listUsers")) {
                List<Map<String, String>> users = new ArrayList<Map<String, String>>();
                // Always the same two users, whatever members holds.
                for (String name : Arrays.asList("ann", "bob")) {
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("username", name);
                    users.add(m);
                }
                return users;
            }
            if (method.getName().equals("bye")) {
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        }
    }

    @Before
    public void start() throws Exception {
        server = new TestDomainServer();
        // The users in the tests log into domain "lab", so the name given here must match.
        server.addDomain("lab", lab);
        server.writeClientSettings(false);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Searches depth-first in child order, and a match that is itself a container is searched too.
     * The list therefore comes out in pre-order, and get(0) is the first match met.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    @Test
    public void editingAGroupOpensItWithItsLeaderDescriptionLevelAndMembers() throws Exception {
        GroupManagementPanel panel = new GroupManagementPanel(null, new User("ann", "s3cret", "lab"));
        JXTable groups = find(panel, JXTable.class, new ArrayList<JXTable>()).get(0);
        groups.setRowSelectionInterval(0, 0);

        // Clicks every button labelled "Edit"; with the first row selected, this opens that group
        // in the edit form.
        for (AbstractButton b : find(panel, AbstractButton.class, new ArrayList<AbstractButton>())) {
            if ("Edit".equals(b.getText())) {
                b.doClick();
            }
        }

        GroupEditPanel form = find(panel, GroupEditPanel.class, new ArrayList<GroupEditPanel>()).get(0);
        assertEquals("panel", form.getGroupName());
        assertEquals("bob", form.getLeader());
        assertEquals("Tumour panel", form.getDescription());
        assertEquals(Group.PRIVATE, form.getAccessLevel());
        GroupDetailPanel detail = find(panel, GroupDetailPanel.class, new ArrayList<GroupDetailPanel>()).get(0);
        JXTable members = find(detail, JXTable.class, new ArrayList<JXTable>()).get(0);
        // Two rows, one for each entry of members at the time of the load.
        assertEquals(2, members.getRowCount());
    }

    @Test
    public void theReloadedListShowsACreatedGroupAndTheNewMembersOfASavedOne() throws Exception {
        GroupManagementPanel panel = new GroupManagementPanel(null, new User("ann", "s3cret", "lab"));
        JXTable groups = find(panel, JXTable.class, new ArrayList<JXTable>()).get(0);
        groups.setRowSelectionInterval(0, 0);
        // what Create and Save leave on the server; both reload the list
        lab.trial = true;
        lab.members = Arrays.asList("ann", "cy");

        panel.loadGroups();

        assertEquals(2, groups.getRowCount());
        assertEquals("trial", groups.getValueAt(1, 0));
        groups.setRowSelectionInterval(0, 0);
        // JXTable is a JTable, so this search returns both tables. Index 1 is the second table in
        // tree order, the member table, and its second row must now hold the newly added member.
        JTable members = find(panel, JTable.class, new ArrayList<JTable>()).get(1);
        assertEquals("cy", members.getValueAt(1, 0));
    }
}
