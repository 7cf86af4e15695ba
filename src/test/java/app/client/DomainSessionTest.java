/*
 * Exercises DomainSession against a local TestDomainServer whose one domain, "lab", is answered by
 * the Lab handler. Before each test the handler is exported and the client settings are written to
 * point at the server's port with file copies turned on. After each test the session is ended, the
 * transport closed and the settings removed. Lab records every remote method name and its
 * arguments, so tests can check which calls reached the server, in what order and with what
 * values. Lab checks each call's querier against a password that editUser and changePassword can
 * change, so a password change affects later calls.
 */
package app.client;

import app.ui.InputField;
import app.util.AppException;
import app.util.UserInputException;
import bd.net.AuthenticationException;
import bd.net.DomainInterface;
import bd.net.DownloadableItem;
import bd.net.Group;
import bd.net.User;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBProjectFactorValue;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.DBProjectWithInfoAndFactor;
import bd.net.cn.DBSample;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.SampleAndProjectListResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A session with the sample database, against a small domain server on this machine. The settings
 * file points the client at it and asks for plain file copies.
 */
public class DomainSessionTest {

    /**
     * Gives each test a fresh directory that is removed afterwards; here it holds the sample files
     * served by the download test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new server is made in start; the cannot-connect test closes it and assigns a fresh one, so
     * stop always has an open transport to shut.
     */
    private TestDomainServer server;
    /**
     * JUnit 4 makes a new test instance per test, so each test starts with an empty call log and
     * the original password.
     */
    private final Lab lab = new Lab();

    /** The domain "lab": one account, its groups, projects and sample files. */
    class Lab implements InvocationHandler {
        /**
         * Current password of the one known account; editUser on that account and changePassword
         * overwrite it, and every later call is checked against the new value.
         */
        String password = "s3cret";
        /**
         * Method names in arrival order, including authenticate calls that fail and bye, which the
         * login test compares as an exact list.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Fields copied from the registration form; registration carries no querier, so it is
         * answered before any login check.
         */
        final Map<String, Object> registered = new HashMap<String, Object>();
        /**
         * Item maps returned unchanged by requestSamplesDownload; a test adds entries before
         * asking for downloads, and an empty list yields no items.
         */
        final List<Map> downloads = new ArrayList<Map>();
        /**
         * Argument array of the latest call per method name; a repeated call replaces the earlier
         * entry, so tests see only the most recent arguments.
         */
        final Map<String, Object[]> received = new HashMap<String, Object[]>();
        /**
         * Returned by getMaintenanceMessage; stays empty unless a test sets it.
         */
        String maintenance = "";

        /**
         * Accepts a querier only when user, password and domain all match; each comparison starts
         * from the known value, so a missing map entry gives false rather than a
         * NullPointerException.
         */
        private boolean knows(Map<?, ?> querier) {
            return "ann".equals(querier.get(DomainInterface.USER)) && password.equals(querier.get(DomainInterface.PASSWORD))
                    && "lab".equals(querier.get(DomainInterface.DOMAIN));
        }

        /**
         * Dispatches on the method name alone, and the order of checks matters. Registration is
         * answered before the querier is read, because its only argument is the form. authenticate
         * and bye skip the login check, so a wrong password makes authenticate return false
         * instead of throwing. Every other method throws AuthenticationException unless the
         * querier matches, and an unknown name throws UnsupportedOperationException, which fails
         * any test that triggers an unexpected remote call.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            calls.add(name);
            received.put(name, args);
            if (name.equals("registerAccount")) {
                registered.putAll((Map<String, String>) args[0]);
                return true;
            }
            // From here on every method must carry the querier map as its last argument.
            Map<?, ?> querier = (Map<?, ?>) args[args.length - 1];
            if (name.equals("authenticate")) {
                return knows(querier);
            }
            if (name.equals("bye")) {
                return null;
            }
            // This message is what callsWithoutAValidLoginFailWithTheServersReason expects to
            // reach the caller inside a UserInputException.
            if (!knows(querier)) {
                throw new AuthenticationException("Not logged in");
            }
            if (name.equals("authenticateAdmin")) {
                return true;
            }
            if (name.equals("getMaintenanceMessage")) {
                return maintenance;
            }
            // Three users with statuses "0", "1" and null; the admin test expects the null status
            // to be read as 0.
            if (name.equals("listUsers")) {
                List<Map<String, String>> users = new ArrayList<Map<String, String>>();
                users.add(userMap("ann", "0"));
                users.add(userMap("bob", "1"));
                users.add(userMap("cy", null));
                return users;
            }
            // A LinkedHashMap holding one restricted group with two members; the groups test
            // checks that this member list arrives unchanged.
            if (name.equals("listAllGroupInfo")) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put(Group.DESC, "Tumour panel");
                info.put(Group.OWNER, "ann");
                info.put(Group.TYPE, Group.RESTRICTED);
                info.put(Group.USERS, new ArrayList<String>(Arrays.asList("ann", "bob")));
                Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
                groups.put("panel", info);
                return groups;
            }
            // args[0] is the user name and args[2] the new password. Only a non-null password for
            // the known account replaces the stored one. Editing another user, or passing null,
            // leaves the login as it was.
            if (name.equals("editUser")) {
                if ("ann".equals(args[0]) && args[2] != null) {
                    password = (String) args[2];
                }
                return null;
            }
            if (name.equals("addUser") || name.equals("addGroup") || name.equals("modifyGroupUsers")) {
                return null;
            }
            // A fixed count, so the test only checks that the value and the arguments pass
            // through.
            if (name.equals("visibleSampleCount")) {
                return 12;
            }
            if (name.equals("changeUserPassword")) {
                password = (String) args[0];
                return null;
            }
            // One private group with a key and a pending access request, for checking how the
            // session fills the Group fields.
            if (name.equals("listMembershipGroups")) {
                Map<String, Object> info = new HashMap<String, Object>();
                info.put(Group.DESC, "Tumour panel");
                info.put(Group.OWNER, "ann");
                info.put(Group.TYPE, Group.PRIVATE);
                info.put(Group.PRIVATE_KEY, "k-42");
                info.put(Group.USERS_REQUESTING_ACCESS, new ArrayList<String>(Arrays.asList("bob")));
                Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();
                groups.put("panel", info);
                return groups;
            }
            // Owned and visible projects both return the same single project P7, owned by the
            // known account, with one sample and its factor value, sent in toMap form.
            if (name.equals("ownedProjects") || name.equals("visibleProjects")) {
                DBProject p = new DBProject("P7", new OrganismBuild("Human", "hg19"), 1,
                        Collections.singletonMap(DBProject.NAME_PROP, "Lung"));
                DBSample s = new DBSample("P7_01", Collections.singletonMap("samplename", "T1"),
                        Collections.singletonMap("Stage", "II"));
                List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
                projects.add(new DBProjectWithInfoAndFactor(p, new DBProjectInfo("ann", Arrays.asList("panel")),
                        new DBProjectFactorValue(Collections.singletonList(s))).toMap());
                return projects;
            }
            // Returns samples from both P7 and P8 whatever the query says, so a test can show that
            // the session itself narrows the result to the projects it asked for.
            if (name.equals("cnQuery")) {
                Map<DBSample, Double> found = new LinkedHashMap<DBSample, Double>();
                found.put(new DBSample("P7_01", Collections.singletonMap("samplename", "T1"), null), 1.0);
                found.put(new DBSample("P8_01", Collections.singletonMap("samplename", "N1"), null), 1.0);
                List<DBProjectAndInfo> projects = Arrays.asList(
                        new DBProjectAndInfo(new DBProject("P7", new OrganismBuild("Human", "hg19"), 1, new HashMap<String, String>()),
                                new DBProjectInfo("ann", Arrays.asList("panel"))),
                        new DBProjectAndInfo(new DBProject("P8", new OrganismBuild("Human", "hg19"), 1, new HashMap<String, String>()),
                                new DBProjectInfo("bob", Arrays.asList("Public"))));
                return SampleAndProjectListResponse.createMap(found, projects);
            }
            if (name.equals("requestSamplesDownload")) {
                return downloads;
            }
            throw new UnsupportedOperationException(name);
        }

        /**
         * Builds the map form of a user: the real name is the upper-cased user name, the email is
         * derived from the name, and status is passed as given, null included.
         */
        private Map<String, String> userMap(String name, String status) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("username", name);
            m.put("realname", name.toUpperCase());
            m.put("email", name + "@lab.example");
            m.put("status", status);
            return m;
        }
    }

    /**
     * usefile=true in the settings makes sample downloads go by plain file copy, which the
     * download test relies on.
     */
    @Before
    public void start() throws Exception {
        server = new TestDomainServer();
        server.addDomain("lab", lab);
        server.writeClientSettings(true);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Every test uses the known account of the lab domain; only the password varies.
     */
    private static DomainSession session(String password) {
        return DomainSession.forUser(new User("ann", password, "lab"));
    }

    @Test
    public void loginSucceedsOnlyWithTheAccountsPassword() throws Exception {
        // The first login succeeds, and shutdown then sends bye and ends that session. The next
        // forUser therefore starts a new session, whose login with a wrong password returns false
        // rather than throwing.
        assertTrue(session("s3cret").login());
        DomainSession.shutdown();
        assertFalse(session("guess").login());
        assertEquals(Arrays.asList("authenticate", "bye", "authenticate"), lab.calls);
    }

    /**
     * registerAccount is static and names its domain; the single recorded call shows that no
     * authenticate is sent before it.
     */
    @Test
    public void registrationReachesTheNamedDomainWithoutALogin() throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("email", "cy@lab.example");
        form.put("firstname", "Cy");

        DomainSession.registerAccount("lab", form);

        assertEquals("cy@lab.example", lab.registered.get("email"));
        assertEquals(Collections.singletonList("registerAccount"), lab.calls);
    }

    /**
     * The old password is checked on the client against the session's own, so a mismatch throws
     * before any remote call and the call log stays empty.
     */
    @Test
    public void aWrongOldPasswordIsRefusedBeforeTheServerIsAsked() throws Exception {
        DomainSession s = session("s3cret");
        try {
            s.changePassword("nope", "n3w");
            fail();
        } catch (AuthenticationException e) {
            assertEquals("Old password is not correct", e.getMessage());
        }
        assertTrue(lab.calls.isEmpty());

        s.changePassword("s3cret", "n3w");

        assertEquals("n3w", lab.password);
        // the session now speaks with the new password, and forUser recognises it
        assertTrue(DomainSession.forUser(new User("ann", "n3w", "lab")).login());
    }

    @Test
    public void memberGroupsArriveAsGroups() throws Exception {
        List<Group> groups = session("s3cret").listMemberGroups();

        assertEquals(1, groups.size());
        Group g = groups.get(0);
        assertEquals("panel", g.name);
        assertEquals("Tumour panel", g.description);
        assertEquals(Group.PRIVATE, g.type);
        assertEquals("k-42", g.privateKey);
        assertEquals(Collections.singletonList("bob"), g.usersRequestingAccess);
    }

    /**
     * ownsProject answers from the owned-project list the server returned: P7 is in it, P8 is not.
     */
    @Test
    public void ownedProjectsAreReadFromTheServersList() throws Exception {
        DomainSession s = session("s3cret");

        List<DBProjectWithInfoAndFactor> projects = s.ownedProjects();

        assertEquals("P7", projects.get(0).project.id);
        assertEquals("Lung", projects.get(0).project.properties.get(DBProject.NAME_PROP));
        assertTrue(s.ownsProject("P7"));
        assertFalse(s.ownsProject("P8"));
    }

    @Test
    public void aQueryIsNarrowedToTheProjectsAskedFor() throws Exception {
        // The server returns two projects and two samples; after narrowing to P8 only that project
        // and its sample P8_01 remain.
        SampleAndProjectListResponse r = session("s3cret").queryCn(new OrganismBuild("Human", "hg19"),
                "gain:chr5:1000-2000", Collections.singletonList("P8"), false);

        assertEquals(1, r.projects().size());
        assertEquals("P8", r.projects().get(0).project.id);
        assertEquals("P8_01", r.samples().get(0).id);
    }

    @Test
    public void sampleFilesAreFetchedByPlainCopyWhenTheSettingsSaySo() throws Exception {
        // The item's path is a local file, which the session copies because the settings ask for
        // plain copies; the reported size comes from the file's length.
        File a = tmp.newFile("P7_01.zip");
        Files.write(a.toPath(), "sample one".getBytes(StandardCharsets.UTF_8));
        lab.downloads.add(new DownloadableItem(a.getPath(), a.length()).toMap());
        DomainSession s = session("s3cret");

        List<DownloadableItem> items = s.getSampleDownloads(Collections.singletonList("P7_01"));
        List<File> files = s.downloadItems(items, new NullField());

        assertEquals(a.length(), items.get(0).size());
        assertEquals("sample one", new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The server's AuthenticationException reaches the caller as a UserInputException carrying the
     * same message.
     */
    @Test
    public void callsWithoutAValidLoginFailWithTheServersReason() throws Exception {
        try {
            session("guess").listMemberGroups();
            fail();
        } catch (UserInputException e) {
            assertEquals("Not logged in", e.getMessage());
        }
    }

    @Test
    public void theAdministratorListsUsersWithTheirStatusAndNoPasswords() throws Exception {
        DomainSession s = session("s3cret");
        assertTrue(s.isAdminAuthenticated());

        List<User> users = s.listUsers();

        assertEquals(3, users.size());
        assertEquals("bob", users.get(1).getUserName());
        assertEquals("bob@lab.example", users.get(1).getEmail());
        assertEquals(1, users.get(1).getStatus());
        // a user sent without a status counts as active
        assertEquals(0, users.get(2).getStatus());
        assertEquals(null, users.get(0).getPassword());
        // listUsers sends null as its first argument, and no user returned by the session carries
        // a password.
        assertEquals(null, lab.received.get("listUsers")[0]);
    }

    @Test
    public void addedAndEditedUsersReachTheServerAndOnlyANewOwnPasswordChangesTheSession() throws Exception {
        DomainSession s = session("s3cret");

        // The six user fields must arrive at the server in this order.
        s.addUser("cy", "Cy Dee", "pw1", "cy@lab.example", "Lab", "d1");
        assertEquals(Arrays.asList("cy", "Cy Dee", "pw1", "cy@lab.example", "Lab", "d1"),
                Arrays.asList(lab.received.get("addUser")).subList(0, 6));

        s.editUser("bob", "Bob", "bobs-new", "bob@lab.example", "Lab", "d1", 1);
        s.editUser("ann", "Ann", null, "ann@lab.example", "Lab", "d1", 0);
        // A null password in editUser is sent as null, and neither editing another user nor
        // editing one's own details without a new password changes the stored password; the
        // session keeps working.
        assertEquals(null, lab.received.get("editUser")[2]);
        assertEquals("s3cret", lab.password);
        assertEquals(1, s.listMemberGroups().size());

        // A new password for one's own account updates the session's credentials, so later calls
        // pass the login check and forUser with the new password returns this same session.
        s.editUser("ann", "Ann", "n3w", "ann@lab.example", "Lab", "d1", 0);

        assertEquals("n3w", lab.password);
        // later calls carry the new password, and forUser recognises it
        assertEquals(1, s.listMemberGroups().size());
        assertTrue(DomainSession.forUser(new User("ann", "n3w", "lab")) == s);
    }

    /**
     * Group listings, creations and member changes pass their arguments to the server in the order
     * given.
     */
    @Test
    public void groupsAreListedCreatedAndModified() throws Exception {
        DomainSession s = session("s3cret");

        Map<String, Map<String, Object>> groups = s.listAllGroups();
        s.addGroup("trial", Arrays.asList("bob"), "Trial group", Group.RESTRICTED, "bob");
        s.modifyGroupUsers("panel", "Tumour panel v2", "ann", Arrays.asList("cy"), Arrays.asList("bob"));

        assertEquals(Arrays.asList("ann", "bob"), groups.get("panel").get(Group.USERS));
        assertEquals(Arrays.asList("trial", Arrays.asList("bob"), "Trial group", Group.RESTRICTED, "bob"),
                Arrays.asList(lab.received.get("addGroup")).subList(0, 5));
        assertEquals(Arrays.asList("panel", "Tumour panel v2", "ann", Arrays.asList("cy"), Arrays.asList("bob")),
                Arrays.asList(lab.received.get("modifyGroupUsers")).subList(0, 5));
    }

    @Test
    public void visibleProjectsAndTheVisibleSampleCountComeFromTheServer() throws Exception {
        DomainSession s = session("s3cret");

        List<DBProjectWithInfoAndFactor> visible = s.listVisibleProjects();
        int count = s.countVisibleSamples(null, true);

        assertEquals("P7", visible.get(0).project.id);
        assertEquals("ann", visible.get(0).info.owner);
        assertEquals(12, count);
        // without a build no organism filter is sent
        assertEquals(null, lab.received.get("visibleSampleCount")[0]);
        assertEquals(true, lab.received.get("visibleSampleCount")[1]);
    }

    @Test
    public void theMaintenanceMessageIsTheServersText() throws Exception {
        // The message is returned as the server sends it, with no change.
        lab.maintenance = "Down for maintenance on Sunday";

        assertEquals("Down for maintenance on Sunday", session("s3cret").getMaintenanceMessage());
    }

    /**
     * After the transport is closed, both a session call and the static registration fail with an
     * AppException whose detail starts with "Cannot connect to port" and the server's port.
     */
    @Test
    public void aServerThatIsGoneIsReportedAsACannotConnectError() throws Exception {
        DomainSession s = session("s3cret");
        assertTrue(s.login());
        server.close();

        try {
            s.listMemberGroups();
            fail();
        } catch (AppException e) {
            assertTrue(e.getDetail(), e.getDetail().startsWith("Cannot connect to port " + server.port));
        }
        try {
            DomainSession.registerAccount("lab", new HashMap<String, String>());
            fail();
        } catch (AppException e) {
            assertTrue(e.getDetail(), e.getDetail().startsWith("Cannot connect to port " + server.port));
        }
        // logging out still ends the session, though its bye cannot be delivered
        DomainSession.shutdown();
        // shutdown still drops the session, so forUser hands out a different object afterwards.
        assertFalse(DomainSession.forUser(new User("ann", "s3cret", "lab")) == s);
        // A fresh server lets stop in the After method close an open transport.
        server = new TestDomainServer();
    }

    /**
     * Ignores all progress and reports empty text, for downloads whose progress the test does not
     * check.
     */
    static class NullField implements InputField {
        public void setValue(double value) { }
        public void setText(String text) { }
        public boolean isEditable() { return false; }
        public String getText() { return ""; }
        public void setEditable(boolean enabled) { }
        public void setEnabled(boolean enabled) { }
    }
}
