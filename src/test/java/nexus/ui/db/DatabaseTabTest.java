/*
 * Each test starts a local TestDomainServer whose domain "lab" is answered by the Lab handler. It
 * writes the client settings with ann's credentials added and installs a ConsoleDialogs that
 * records messages instead of showing them, and stop logs out, stops the server and puts the saved
 * UI back. The tests drive the tab's panels, ProjectsPanel, CnQueryTask and ProjectDownloader, and
 * then check both what those return or show and what Lab recorded: method calls, query strings and
 * the password. Logins are set through reflection by loggedIn, and the sample filter options held
 * by OptionsManager are shared state that tests set before they query.
 */
package nexus.ui.db;

import app.client.DomainSession;
import app.client.LoginManager;
import app.client.ProjectDownloader;
import app.io.ZipUtil;
import app.nexus.ProjectManager;
import app.nexus.ui.CnQueryTask;
import app.ui.NullTaskMonitor;
import bd.net.DownloadableItem;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import nexus.data.Sample;
import app.framework.license.LicenseManager2;
import app.client.TestDomainServer;
import app.nexus.ProjectFixture;
import app.ui.ApplicationUi;
import app.ui.ConsoleDialogs;
import bd.net.AuthenticationException;
import bd.net.DomainInterface;
import bd.net.Group;
import bd.net.User;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectFactorValue;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.DBProjectWithInfoAndFactor;
import bd.net.cn.DBSample;
import bd.net.cn.OrganismBuild;
import nexus.ui.options.OptionsManager;
import nexus.ui.options.SampleFilterOptions;
import nexus.ui.options.DatabaseOptionsPanel;
import nexus.ui.options.OptionsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

/**
 * The panels of the database tab against a small domain server on this machine: the account
 * "ann" of domain "lab", member of group "panel", sees her project P7 and bob's projects P8
 * (Public) and P9 (a group she is not in).
 */
public class DatabaseTabTest {

    @Rule
    public ProjectFixture fixture = new ProjectFixture().withProject();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestDomainServer server;
    private final Lab lab = new Lab();
    /**
     * Captured when the test instance is built, before start replaces the UI, so that stop can
     * restore it.
     */
    private final ApplicationUi savedUi = ApplicationUi.getInstance();
    /**
     * Filled by the recording dialogs installed in start; tests compare it with the exact text of
     * user messages.
     */
    private final List<String> messages = new ArrayList<String>();

    private static final OrganismBuild BUILD = new OrganismBuild(ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);

    /**
     * Answers each domain call by its method name. The last argument is always read as the querier
     * map carrying user and password, and a name with no case here throws
     * UnsupportedOperationException.
     */
    class Lab implements InvocationHandler {
        String password = "s3cret";
        /**
         * Records every method name before any credential check, so an empty list shows that
         * nothing reached the server.
         */
        final List<String> calls = new ArrayList<String>();
        final Set<String> undownloadable = new HashSet<String>();
        final List<Map> downloads = new ArrayList<Map>();
        final List<String> queries = new ArrayList<String>();

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            // Recorded first, so refused calls are counted too.
            calls.add(name);
            Map<?, ?> querier = (Map<?, ?>) args[args.length - 1];
            // These three answer null for any querier, logged in or not.
            if (name.equals("bye") || name.equals("showTOS") || name.equals("getMaintenanceMessage")) {
                return null;
            }
            // Any user other than ann, or a password other than the current one, makes
            // authenticate return false and every other call throw AuthenticationException "Not
            // logged in", which is the message the options test waits for.
            if (!"ann".equals(querier.get(DomainInterface.USER)) || !password.equals(querier.get(DomainInterface.PASSWORD))) {
                if (name.equals("authenticate")) {
                    return false;
                }
                throw new AuthenticationException("Not logged in");
            }
            if (name.equals("authenticate")) {
                return true;
            }
            if (name.equals("changeUserPassword")) {
                // Stored, so that from now on only the new password passes the check above.
                password = (String) args[0];
                return null;
            }
            if (name.equals("listMembershipGroups")) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put(Group.DESC, "Tumour panel");
                info.put(Group.OWNER, "ann");
                info.put(Group.TYPE, Group.RESTRICTED);
                // A pending access request from "cy", which GroupPanel marks in red.
                info.put(Group.USERS_REQUESTING_ACCESS, new ArrayList<String>(Arrays.asList("cy")));
                return Collections.singletonMap("panel", info);
            }
            if (name.equals("ownedProjects")) {
                return Collections.singletonList(project("P7", "ann", "panel", "Affymetrix", 3));
            }
            if (name.equals("visibleProjects")) {
                return Arrays.asList(project("P8", "bob", "Public", "Illumina,Agilent", 20),
                        project("P9", "bob", "other", "Affymetrix", 5));
            }
            if (name.equals("undownloadableProjects")) {
                return undownloadable;
            }
            if (name.equals("cnQuery")) {
                // Records the query string, with " latest" added when the third argument is true,
                // so a test can tell the two queries of a search apart.
                queries.add(args[0] + (((Boolean) args[2]) ? " latest" : ""));
                Map<DBSample, Double> found = new LinkedHashMap<DBSample, Double>();
                List<DBProjectAndInfo> projects = new ArrayList<DBProjectAndInfo>();
                for (String[] p : new String[][] { { "P7", "ann", "panel" }, { "P8", "bob", "Public" } }) {
                    // A query for projectid=P7 finds only P7's sample; any other query finds one
                    // sample in P7 and one in P8, in that order.
                    if (args[0].equals("projectid=P7") && p[0].equals("P8"))
                        continue;
                    found.put(new DBSample(p[0] + "_01", Collections.singletonMap("samplename", "T1"), null), 1.0);
                    projects.add(new DBProjectAndInfo(new DBProject(p[0], BUILD, 1, new HashMap<String, String>()),
                            new DBProjectInfo(p[1], Arrays.asList(p[2]))));
                }
                return SampleAndProjectListResponse.createMap(found, projects);
            }
            if (name.equals("visibleSampleCount")) {
                return 12;
            }
            if (name.equals("requestSamplesDownload")) {
                return downloads;
            }
            throw new UnsupportedOperationException(name);
        }

        /**
         * Builds the map form of a project with a display name, a platforms property and one
         * sample T1 whose Stage factor is II.
         */
        private Map<String, Object> project(String id, String owner, String group, String platforms, int samples) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put(DBProject.NAME_PROP, "Project " + id);
            properties.put("platforms", platforms);
            DBProject p = new DBProject(id, BUILD, samples, properties);
            DBSample s = new DBSample(id + "_01", Collections.singletonMap("samplename", "T1"),
                    Collections.singletonMap("Stage", "II"));
            return new DBProjectWithInfoAndFactor(p, new DBProjectInfo(owner, Arrays.asList(group)),
                    new DBProjectFactorValue(Collections.singletonList(s))).toMap();
        }
    }

    @Before
    public void start() throws Exception {
        server = new TestDomainServer();
        server.addDomain("lab", lab);
        server.writeClientSettings(true);
        // Appends ann's login to the settings the server wrote, so that the client side finds her
        // credentials.
        Files.write(new File("testnetfiles/ClientSettings.txt").toPath(),
                "username=ann\npassword=s3cret\ndomain=lab\n".getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.APPEND);
        // The instance initializer sets the shared instance to this recorder before any test runs,
        // so messages go into the list.
        new ConsoleDialogs(false) {
            {
                instance = this;
            }
            @Override
            public void showMessage(String message) {
                messages.add(message);
            }
            @Override
            public void showMessageOver(Component parent, Object message, String title) {
                messages.add(String.valueOf(message));
            }
        };
    }

    @After
    public void stop() throws Exception {
        LoginManager.logout();
        server.stop();
        // The same initializer trick, used here to put the saved UI back as the shared instance.
        new ConsoleDialogs(false) {
            {
                instance = savedUi;
            }
        };
    }

    private static DomainSession session() {
        return DomainSession.forUser(new User("ann", "s3cret", "lab"));
    }

    /**
     * Sorts the ids so that assertions do not depend on the order the server returns.
     */
    private static List<String> ids(List<DBProjectWithInfoAndFactor> projects) {
        List<String> ids = new ArrayList<String>();
        for (DBProjectWithInfoAndFactor p : projects)
            ids.add(p.project.id);
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void myProjectsAreTheOwnedOnesAndVisibleProjectsPassTheFilterOptions() throws Exception {
        // ownedProjects returns only P7, so My Projects shows it alone.
        assertEquals(Arrays.asList("P7"), ids(new ProjectAdminPanel().fetchProjects(session())));

        ProjectDownloadPanel visible = new ProjectDownloadPanel();
        visible.user = new User("ann", "s3cret", "lab");
        SampleFilterOptions options = OptionsManager.getInstance().getSampleFilterOptions();
        // a saved filter passes projects of ann's groups and Public ones (not P9); none saved passes all
        options.setFilteredOutGroups(new ArrayList<String>());
        assertEquals(Arrays.asList("P8"), ids(visible.fetchProjects(session())));
        options.setFilteredOutGroups(null);
        assertEquals(Arrays.asList("P8", "P9"), ids(visible.fetchProjects(session())));
        // a project with one platform left passes; too many samples keep it out
        options.setFilteredOutGroups(new ArrayList<String>());
        // P8 lists Illumina and Agilent, so Agilent remains and P8 passes; P9 is still held back
        // by the group filter.
        options.setFilteredOutPlatforms(Arrays.asList("Illumina"));
        assertEquals(Arrays.asList("P8"), ids(visible.fetchProjects(session())));
        // P8 has 20 samples, more than the limit of 10, so nothing passes.
        options.setMaxSamples(10);
        assertEquals(Collections.emptyList(), ids(visible.fetchProjects(session())));
    }

    @Test
    public void aRegionQueryWithoutTheTabRunsOverTheAccessibleProjects() throws Exception {
        // An empty platform list filters no project by platform.
        OptionsManager.getInstance().getSampleFilterOptions().setFilteredOutPlatforms(new ArrayList<String>());

        // Passing true gives the public query, which holds P8, the only Public project.
        assertEquals(Arrays.asList("P8"), ProjectsPanel.listProjectNames(session(), true));
        // the private query covers the projects of ann's groups and her own; Public ones go to the public query
        assertEquals(Arrays.asList("P7"), ProjectsPanel.listProjectNames(session(), false));

        // the region query of the copy-number program: private and public projects, merged
        final User ann = new User("ann", "s3cret", "lab");
        // Calls doWork directly with a monitor that does nothing, so the query runs on the test
        // thread without a task dialog.
        SampleAndProjectListResponse found = new CnQueryTask(null, ann, "gain:chr1:1000-2000", false) {
            SampleAndProjectListResponse query() {
                return doWork(new NullTaskMonitor());
            }
        }.query();
        // One search runs two cnQuery calls, the second with the latest flag set.
        assertEquals(Arrays.asList("gain:chr1:1000-2000", "gain:chr1:1000-2000 latest"), lab.queries);
        // The samples of both calls are merged: ann's P7 sample first and then the Public P8
        // sample.
        assertEquals(Arrays.asList("P7_01", "P8_01"), Arrays.asList(found.samples().get(0).id, found.samples().get(1).id));
        assertEquals(2, found.projects().size());

        // projects chosen earlier in the tab, kept in the options, are what is queried
        SampleFilterOptions options = OptionsManager.getInstance().getSampleFilterOptions();
        // Once a selection is stored, both the private and the public list return it as saved,
        // with no lookup against the server.
        options.setSelectedVisibleProjects(Arrays.asList("P8", "P9"));
        options.setSelectedMyProjects(new ArrayList<String>());
        assertEquals(Arrays.asList("P8", "P9"), ProjectsPanel.listProjectNames(session(), true));
        assertEquals(Arrays.asList("P8", "P9"), ProjectsPanel.listProjectNames(session(), false));
    }

    @Test
    public void aDownloadedProjectsSamplesLandInANewProjectUnderTheirDatabaseIdsChecked() throws Exception {
        // the sample as the database keeps it: the zipped folder of a project's sample
        File folder = fixture.addSample("T1", new String[] { "Stage", "II" }, new int[] { 0, 100, 200, 1 }).getDirectory();
        // Collects only the plain files of the sample folder, with their bare names, as the zip
        // entries.
        List<File> files = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        for (File f : folder.listFiles())
            if (f.isFile()) {
                files.add(f);
                names.add(f.getName());
            }
        File zip = tmp.newFile("P8_01.zip");
        ZipUtil.zip(zip, files, names, new NullTaskMonitor());
        fixture.project.removeSample("T1");
        // The download request answers with this zip as the one item to fetch.
        lab.downloads.add(new DownloadableItem(zip.getPath(), zip.length()).toMap());
        loggedIn(new User("ann", "s3cret", "lab"));

        // the samples and owners ProjectDownloader finds for the chosen project, downloaded as it does
        // into the new project it makes
        List<DBSample> samples = session().queryCn(BUILD, "projectid=P8", Arrays.asList("P8"), true).samples();
        // The samples are downloaded into this new project, which becomes the current one.
        ProjectManager.getInstance().createProject(new File(tmp.getRoot(), "copy"), ProjectFixture.ORGANISM, ProjectFixture.ASSEMBLY);
        ProjectManager.getInstance().getTaskLauncher().downloadSamples(Arrays.asList(samples.get(0).id),
                Arrays.asList("bob"), new NullTaskMonitor(), false, null);

        // The downloaded sample is named after its sample name followed by its database id in
        // brackets.
        Sample sample = ProjectManager.getInstance().getProject().getSampleByName("T1 (P8_01)");
        assertEquals("II", sample.getAttribute("Stage"));
        assertTrue(new File(sample.getDirectory(), "dbInfo.txt").exists());
        // checked in the Data Set table, so that Download & View shows it
        assertEquals(Arrays.asList(sample), ProjectManager.getInstance().getSampleService().getSampleModel().getSelectedSamples());
    }

    @Test
    public void aProjectOfAnotherBuildOrNotDownloadableIsRefusedBeforeAnythingIsFetched() throws Exception {
        // undownloadableProjects will now report P9.
        lab.undownloadable.add("P9");
        loggedIn(new User("ann", "s3cret", "lab"));
        DBProjectAndInfo p9 = new DBProjectAndInfo(new DBProject("P9", BUILD, 5, new HashMap<String, String>()),
                new DBProjectInfo("bob", Arrays.asList("other")));

        DBProjectAndInfo otherBuild = new DBProjectAndInfo(new DBProject("P8", new OrganismBuild("Human", "hg19"), 5,
                new HashMap<String, String>()), new DBProjectInfo("bob", Arrays.asList("Public")));
        // beforeDownload fails the test if reached, which proves that each refusal comes before
        // any download begins.
        ProjectDownloader downloader = new ProjectDownloader() {
            public void beforeDownload() {
                fail();
            }
            public void afterDownload() {
            }
        };

        // The project's hg19 build differs from BUILD, so the download is refused with no server
        // call at all.
        downloader.downloadProjects(null, Arrays.asList(otherBuild));
        assertTrue(messages.get(0), messages.get(0).startsWith("Organism of project(s) selected for download does not"));
        assertTrue(lab.calls.isEmpty());

        // P9 passes the build check but is reported as not downloadable, and no sample query
        // follows.
        downloader.downloadProjects(null, Arrays.asList(p9));
        assertTrue(messages.get(1), messages.get(1).contains("permission to download the following projects.<br>"
                + "Please unselect these projects and try again.<br>P9"));
        assertFalse(lab.calls.contains("cnQuery"));
    }

    @Test
    public void thePasswordChangesOnlyWhenTheNewOneIsRetypedAlike() throws Exception {
        loggedIn(new User("ann", "s3cret", "lab"));
        PasswordChangePanel panel = new PasswordChangePanel();
        // The fields in component order are the current password, the new one and the retyped one.
        List<JPasswordField> fields = find(panel, JPasswordField.class);
        JButton submit = find(panel, JButton.class).get(0);
        fields.get(0).setText("s3cret");
        fields.get(1).setText("n3w");
        fields.get(2).setText("n3x");

        submit.doClick();
        // A mismatched retype shows one message and leaves the server password unchanged.
        assertEquals(Arrays.asList("New password has not been retyped correctly."), messages);
        assertEquals("s3cret", lab.password);

        fields.get(2).setText("n3w");
        submit.doClick();
        assertEquals("n3w", lab.password);
        assertEquals("Password changed successfully.", messages.get(1));
        // After a successful change the current-password field is cleared.
        assertEquals("", new String(fields.get(0).getPassword()));
    }

    @Test
    public void myGroupsListTheMemberGroupsAndFlagPendingRequests() throws Exception {
        GroupPanel panel = new GroupPanel(session());

        JTable table = find(panel, JTable.class).get(0);
        assertEquals(1, table.getRowCount());
        assertEquals("panel", table.getModel().getValueAt(0, table.getColumn("Group Name").getModelIndex()));
        boolean flagged = false;
        for (JButton b : find(panel, JButton.class))
            flagged |= b.getText().contains("<font color=red>Requests");
        assertTrue(flagged);
    }

    @Test
    public void theSingleSampleDatabaseOptionsReportAFailedLoadInsteadOfShowingTheEmptyPanel() throws Exception {
        // Checks out the database license so that the Database Options entry is offered.
        ProjectFixture.checkOut(LicenseManager2.DATABASE);
        // a login whose password was changed since, so the server refuses the panel's lists
        loggedIn(new User("ann", "old", "lab"));
        // Built after the stale login is set, so its later request for the panel's lists fails
        // authentication.
        final OptionsPanel options = new OptionsPanel(null, true, false);
        // The click is dispatched on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (JLabel l : find(options, JLabel.class))
                    if ("<html>Database <br> Options</html>".equals(l.getText()))
                        l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            }
        });
        // Waits up to 100 rounds of 100 ms, about ten seconds, for a message; each empty
        // invokeAndWait lets pending event-thread work run first.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
        assertEquals(Arrays.asList("Not logged in"), messages);
        // After the failed load no DatabaseOptionsPanel has been added.
        assertTrue(find(options, DatabaseOptionsPanel.class).isEmpty());
    }

    /** The state a login leaves; LoginManager's own login watches the pointer, which headless has not. */
    private static void loggedIn(User user) throws Exception {
        // loggedInUser is static, so it is set with a null target object.
        Field field = LoginManager.class.getDeclaredField("loggedInUser");
        field.setAccessible(true);
        field.set(null, user);
    }

    /**
     * Searches depth first in component order, so a container comes before its children; any match
     * that is also a container is searched as well.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }
}
