// Stands in for a domain of the sample-database server: accounts, groups, virtual disks and mail.
package dbserver;

import app.util.UserInputException;
import bd.net.AuthenticationException;
import bd.net.DomainInterface;
import bd.net.Group;
import bd.net.Mailer;
import bd.net.User;
import bd.net.VirtualDisk;
import dbserver.Store.DiskRec;
import dbserver.Store.GroupRec;
import dbserver.Store.UserRec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * One domain: every call names its user and password in the querier map and is checked against
 * the users held, and every change is saved at once. Project calls go to {@link Projects}. Members
 * no job calls refuse with a UserInputException.
 */
public class Domain implements DomainInterface {
    static final Logger LOG = Logger.getLogger("dbserver");
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    final String name;
    final Store store;
    private final Properties settings;
    private final Projects projects;

    /**
     * Opens the domain kept in the folder; the first start makes the administrator "admin" with a
     * random password, which goes to the log.
     */
    public Domain(String name, File folder, Properties settings) throws IOException {
        this.name = name;
        this.settings = settings;
        store = Store.open(folder);
        if (store.users.isEmpty()) {
            String password = randomPassword();
            UserRec admin = newUser("admin", "Administrator", password, settings.getProperty("mail.from", ""), "", "");
            admin.admin = true;
            store.save();
            LOG.info("Domain " + name + ": made the administrator admin with password " + password);
        }
        projects = new Projects(this);
    }

    Projects projects() {
        return projects;
    }

    // ---------------------------------------------------------------- accounts and sessions

    /** The querier's user when the password matches and the account is active, else null. */
    private UserRec check(Map<String, String> querier) {
        if (querier == null || querier.get(USER) == null) {
            return null;
        }
        UserRec u = store.users.get(querier.get(USER).toLowerCase());
        if (u == null || u.status != User.ACTIVE
                || !new User(u.name, u.realName, u.hash, u.salt, u.email, u.disk, u.status, 0).passwordMatches(querier.get(PASSWORD))) {
            return null;
        }
        return u;
    }

    UserRec user(Map<String, String> querier) throws AuthenticationException {
        UserRec u = check(querier);
        if (u == null) {
            throw new AuthenticationException("Username and password are invalid for domain " + name);
        }
        return u;
    }

    UserRec admin(Map<String, String> querier) throws AuthenticationException {
        UserRec u = user(querier);
        if (!u.admin) {
            throw new AuthenticationException("User " + u.name + " is not an administrator of domain " + name);
        }
        return u;
    }

    void save() throws UserInputException {
        try {
            store.save();
        } catch (IOException e) {
            throw new UserInputException("The server could not save: " + e.getMessage());
        }
    }

    private UserRec newUser(String username, String realname, String password, String email, String organization, String disk) {
        User hashed = new User(username, realname, password, email, organization, disk, User.ACTIVE);
        UserRec u = new UserRec();
        u.name = hashed.getUserName();
        u.realName = realname;
        u.email = email;
        u.organization = organization;
        u.disk = disk;
        u.hash = hashed.getPasswordHash();
        u.salt = hashed.getSalt();
        store.users.put(u.name, u);
        return u;
    }

    private void setPassword(UserRec u, String password) {
        User hashed = new User(u.name, u.realName, password, u.email, u.disk, u.status);
        u.hash = hashed.getPasswordHash();
        u.salt = hashed.getSalt();
    }

    private static String randomPassword() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            b.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return b.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private void checkDisk(String disk) throws UserInputException {
        if (!blank(disk) && !store.disks.containsKey(disk)) {
            throw new UserInputException("Virtual disk " + disk + " does not exist.");
        }
    }

    public synchronized boolean authenticate(Map<String, String> querier) {
        return check(querier) != null;
    }

    public synchronized boolean authenticateAdmin(Map<String, String> querier) throws AuthenticationException {
        return check(querier) != null && admin(querier) != null;
    }

    public void bye(Map<String, String> querier) {
        LOG.info("Domain " + name + ": session of " + (querier == null ? null : querier.get(USER)) + " ended");
    }

    /** The domain's terms.txt while the user has not accepted it, else null. */
    public synchronized String showTOS(Map<String, String> querier) throws UserInputException {
        return user(querier).tosAccepted ? null : readText("terms.txt");
    }

    public synchronized void tosAccepted(Map<String, String> querier) throws UserInputException {
        user(querier).tosAccepted = true;
        save();
    }

    /** The domain's maintenance.txt, empty without one. */
    public synchronized String getMaintenanceMessage(Map<String, String> querier) throws UserInputException {
        user(querier);
        String text = readText("maintenance.txt");
        return text == null ? "" : text;
    }

    private String readText(String file) throws UserInputException {
        File f = new File(store.folder(), file);
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UserInputException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    public synchronized List<Map<String, String>> listUsers(String groupOrUserName, Map<String, String> querier) throws UserInputException {
        UserRec caller = user(querier);
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (groupOrUserName == null) {
            admin(querier);
            for (UserRec u : store.users.values()) {
                result.add(describe(u));
            }
        } else if (store.groups.containsKey(groupOrUserName)) {
            GroupRec g = store.groups.get(groupOrUserName);
            if (!caller.admin && !g.members.contains(caller.name)) {
                throw new UserInputException("You are not a member of group " + g.name + ".");
            }
            for (String member : g.members) {
                result.add(describe(store.users.get(member)));
            }
        } else if (store.users.containsKey(groupOrUserName.toLowerCase())) {
            result.add(describe(store.users.get(groupOrUserName.toLowerCase())));
        } else {
            throw new UserInputException("No group or user " + groupOrUserName + ".");
        }
        return result;
    }

    private static Map<String, String> describe(UserRec u) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(User.USERNAME, u.name);
        m.put(User.REALNAME, u.realName);
        m.put(User.EMAIL, u.email);
        m.put(User.ORGANIZATION, u.organization);
        m.put(User.VIRTUAL_DISK, u.disk);
        m.put(User.STATUS, String.valueOf(u.status));
        m.put(User.ADMIN, String.valueOf(u.admin));
        return m;
    }

    public synchronized void addUser(String username, String realname, String password, String email, String organization,
            String virtualDisk, Map<String, String> auth) throws UserInputException {
        admin(auth);
        if (blank(username) || blank(password)) {
            throw new UserInputException("A user needs a username and a password.");
        }
        if (store.users.containsKey(username.trim().toLowerCase())) {
            throw new UserInputException("User " + username.trim() + " already exists.");
        }
        checkDisk(virtualDisk);
        newUser(username.trim(), realname, password, email, organization, virtualDisk);
        save();
    }

    public synchronized void editUser(String username, String realname, String password, String email, String organization,
            String virtualDisk, int status, Map<String, String> auth) throws UserInputException {
        UserRec caller = user(auth);
        UserRec u = Store.find(store.users, username == null ? null : username.toLowerCase(), "user");
        if (!caller.admin && (caller != u || status != u.status || !String.valueOf(virtualDisk).equals(String.valueOf(u.disk)))) {
            throw new AuthenticationException("Only an administrator may change this account.");
        }
        checkDisk(virtualDisk);
        u.realName = realname;
        u.email = email;
        u.organization = organization;
        u.disk = virtualDisk;
        u.status = status;
        if (!blank(password)) {
            setPassword(u, password);
        }
        save();
    }

    public synchronized void changeUserPassword(String password, Map<String, String> auth) throws UserInputException {
        UserRec u = user(auth);
        if (blank(password)) {
            throw new UserInputException("The new password is empty.");
        }
        setPassword(u, password);
        save();
    }

    public synchronized String getRandomPassword(Map<String, String> args) throws UserInputException {
        admin(args);
        return randomPassword();
    }

    /** Mails a new password to the user's address. */
    public synchronized boolean resetPassword(String username) throws UserInputException {
        UserRec u = username == null ? null : store.users.get(username.trim().toLowerCase());
        if (u == null || u.status != User.ACTIVE) {
            throw new UserInputException("No active user " + username + " in domain " + name + ".");
        }
        if (blank(u.email)) {
            throw new UserInputException("User " + u.name + " has no e-mail address; ask an administrator.");
        }
        String password = randomPassword();
        mail(u.email, "Nexus DB password reset", "Your new password for user " + u.name + " in domain " + name + " is "
                + password + "\nPlease change it after you log in.");
        setPassword(u, password);
        save();
        return true;
    }

    /** Keeps the request and mails it to the administrators, who make the account. */
    public synchronized boolean registerAccount(Map<String, String> auth) throws UserInputException {
        if (auth == null || blank(auth.get("Email: "))) {
            throw new UserInputException("Email is required for registration.");
        }
        store.accountRequests.add(new LinkedHashMap<String, String>(auth));
        save();
        StringBuilder text = new StringBuilder("A Nexus DB account was requested for domain " + name + ":\n");
        for (Map.Entry<String, String> e : auth.entrySet()) {
            text.append(e.getKey()).append(e.getValue()).append('\n');
        }
        mail(adminAddresses(), "Nexus DB account request", text.toString());
        return true;
    }

    private String adminAddresses() {
        List<String> to = new ArrayList<String>();
        for (UserRec u : store.users.values()) {
            if (u.admin && !blank(u.email)) {
                to.add(u.email);
            }
        }
        return to.isEmpty() ? "administrator of domain " + name : String.join(",", to);
    }

    /** The demo account's text from the server's demo.info setting. */
    public String getDemoUserInfo() {
        return settings.getProperty("demo.info", "Domain " + name + " offers no demo account.");
    }

    public synchronized void sendEmail(String recipients, String ccField, String bcc, String subject, String replyTo,
            String text, Map<String, String> querier) throws UserInputException {
        admin(querier);
        if (blank(recipients)) {
            throw new UserInputException("The mail has no recipient.");
        }
        mail(recipients, subject, text);
    }

    /**
     * Sends through the SMTP host of the mail.smtp.host setting; with none, the mail is written to
     * the server's log.
     */
    void mail(String recipients, String subject, String body) throws UserInputException {
        String host = settings.getProperty("mail.smtp.host");
        if (blank(host)) {
            LOG.info("Mail to " + recipients + "\nSubject: " + subject + "\n" + body);
            return;
        }
        String from = settings.getProperty("mail.from", "nexusdb@" + host);
        String user = settings.getProperty("mail.user");
        try {
            new Mailer(host, from, blank(user) ? null : Mailer.getAuthenticator(user, settings.getProperty("mail.password", "")))
                    .send(recipients.split(","), subject, body);
        } catch (Exception e) {
            throw new UserInputException("Could not send mail to " + recipients + ": " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- groups

    private GroupRec group(String groupName) throws UserInputException {
        return Store.find(store.groups, groupName, "group");
    }

    private GroupRec ledGroup(String groupName, UserRec caller) throws UserInputException {
        GroupRec g = group(groupName);
        if (!caller.admin && !caller.name.equals(g.owner)) {
            throw new AuthenticationException("Only the leader of group " + g.name + " may change it.");
        }
        return g;
    }

    private void checkUsers(List<String> users) throws UserInputException {
        for (String u : users) {
            if (!store.users.containsKey(u.toLowerCase())) {
                throw new UserInputException("No user " + u + ".");
            }
        }
    }

    private static void addAll(List<String> to, List<String> names) {
        for (String n : names) {
            if (!to.contains(n.toLowerCase())) {
                to.add(n.toLowerCase());
            }
        }
    }

    private Map<String, Object> describe(GroupRec g, boolean full) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(Group.NAME, g.name);
        m.put(Group.DESC, g.description);
        m.put(Group.OWNER, g.owner);
        m.put(Group.TYPE, g.type);
        if (full) {
            m.put(Group.PRIVATE_KEY, g.key);
            m.put(Group.USERS, new ArrayList<String>(g.members));
            m.put(Group.USERS_REQUESTING_ACCESS, new ArrayList<String>(g.requests));
        }
        return m;
    }

    /** Admin tool: a group with its members, description, access level and leader. */
    public synchronized void addGroup(String group, List<String> users, String description, int type, String owner,
            Map<String, String> auth) throws UserInputException {
        admin(auth);
        makeGroup(group, users, description, type, blank(owner) ? null : owner.toLowerCase());
    }

    /** Client: the caller makes a group and leads it. */
    public synchronized void addGroup(String group, List<String> users, String description, int type, Map<String, String> auth)
            throws UserInputException {
        UserRec caller = user(auth);
        if ("demo".equals(caller.name)) {
            throw new UserInputException(DEMO_NOT_PERMITTED + DEMO_NOT_CREATE_GROUP);
        }
        makeGroup(group, users, description, type, caller.name);
    }

    private void makeGroup(String group, List<String> users, String description, int type, String owner) throws UserInputException {
        if (blank(group)) {
            throw new UserInputException("The group needs a name.");
        }
        if (store.groups.containsKey(group.trim())) {
            throw new UserInputException("Group " + group.trim() + " already exists.");
        }
        if (type < Group.ANYONE || type > Group.PRIVATE) {
            throw new UserInputException("Unknown access level " + type + ".");
        }
        checkUsers(users);
        if (owner == null || !store.users.containsKey(owner)) {
            throw new UserInputException("The group needs a leader who is a user.");
        }
        Group model = new Group(group.trim(), description, owner, type);
        GroupRec g = new GroupRec();
        g.name = model.name;
        g.description = model.description;
        g.owner = model.owner;
        g.type = model.type;
        g.key = model.privateKey;
        addAll(g.members, users);
        addAll(g.members, Collections.singletonList(owner));
        store.groups.put(g.name, g);
        save();
    }

    public synchronized void modifyGroupUsers(String group, String description, String owner, List<String> addedUsers,
            List<String> removedUsers, Map<String, String> auth) throws UserInputException {
        GroupRec g = ledGroup(group, user(auth));
        checkUsers(addedUsers);
        if (!blank(owner)) {
            if (!store.users.containsKey(owner.toLowerCase())) {
                throw new UserInputException("No user " + owner + ".");
            }
            g.owner = owner.toLowerCase();
        }
        if (description != null) {
            g.description = description;
        }
        addAll(g.members, addedUsers);
        g.requests.removeAll(g.members);
        for (String u : removedUsers) {
            if (!u.equalsIgnoreCase(g.owner)) {
                g.members.remove(u.toLowerCase());
            }
        }
        save();
    }

    public synchronized void modifyGroupUsers(String group, String description, List<String> addedUsers, List<String> removedUsers,
            Map<String, String> auth) throws UserInputException {
        modifyGroupUsers(group, description, null, addedUsers, removedUsers, auth);
    }

    /** The leader lets requesting users in (add) or takes members out. */
    public synchronized void addGroupUsers(String group, List<String> users, boolean add, Map<String, String> auth)
            throws UserInputException {
        if (add) {
            modifyGroupUsers(group, null, null, users, Collections.<String>emptyList(), auth);
        } else {
            modifyGroupUsers(group, null, null, Collections.<String>emptyList(), users, auth);
        }
    }

    public synchronized void addGroupUsers(String group, List<String> users, Map<String, String> auth) throws UserInputException {
        addGroupUsers(group, users, true, auth);
    }

    public synchronized void removeGroupUsers(String group, List<String> users, Map<String, String> auth) throws UserInputException {
        addGroupUsers(group, users, false, auth);
    }

    /** Groups open to anyone are joined at once; for the others the leader is asked by mail. */
    public synchronized String requestGroupAccess(List<String> groups, Map<String, String> auth) throws UserInputException {
        UserRec caller = user(auth);
        if ("demo".equals(caller.name)) {
            throw new UserInputException(DEMO_NOT_JOIN);
        }
        List<String> joined = new ArrayList<String>();
        List<String> asked = new ArrayList<String>();
        for (String name : groups) {
            // A replaced project's id, which Submit Project sends after the replacement: its groups moved already.
            if (!store.groups.containsKey(name) && projects.replaced(caller, name)) {
                continue;
            }
            GroupRec g = group(name);
            if (g.members.contains(caller.name)) {
                continue;
            }
            if (g.type == Group.ANYONE) {
                g.members.add(caller.name);
                joined.add(g.name);
            } else {
                if (!g.requests.contains(caller.name)) {
                    g.requests.add(caller.name);
                }
                asked.add(g.name);
                UserRec leader = store.users.get(g.owner);
                if (leader != null && !blank(leader.email)) {
                    mail(leader.email, "Nexus DB group request", "User " + caller.name + " (" + caller.realName
                            + ") asks to join group " + g.name + ". Review it under My Groups.");
                }
            }
        }
        save();
        String message = "";
        if (!joined.isEmpty()) {
            message += "You joined " + String.join(", ", joined) + ".";
        }
        if (!asked.isEmpty()) {
            message += (message.isEmpty() ? "" : "\n") + "Your request to join " + String.join(", ", asked)
                    + " was sent to the group leader.";
        }
        return message;
    }

    public synchronized void declineGroupAccess(String group, List<String> users, Map<String, String> auth) throws UserInputException {
        GroupRec g = ledGroup(group, user(auth));
        for (String u : users) {
            g.requests.remove(u.toLowerCase());
            UserRec r = store.users.get(u.toLowerCase());
            if (r != null && !blank(r.email)) {
                mail(r.email, "Nexus DB group request", "Your request to join group " + g.name + " was declined.");
            }
        }
        save();
    }

    public synchronized Map<String, List<String>> getUsersRequestingGroupAccess(Map<String, String> querier) throws UserInputException {
        UserRec caller = user(querier);
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        for (GroupRec g : store.groups.values()) {
            if (caller.name.equals(g.owner) && !g.requests.isEmpty()) {
                result.put(g.name, new ArrayList<String>(g.requests));
            }
        }
        return result;
    }

    public synchronized Map<String, Map<String, Object>> listAllGroupInfo(Map<String, String> querier) throws UserInputException {
        admin(querier);
        Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
        for (GroupRec g : store.groups.values()) {
            result.put(g.name, describe(g, true));
        }
        return result;
    }

    public synchronized Map<String, Map<String, Object>> listMembershipGroups(Map<String, String> querier) throws UserInputException {
        UserRec caller = user(querier);
        Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
        for (GroupRec g : store.groups.values()) {
            if (g.members.contains(caller.name)) {
                result.put(g.name, describe(g, true));
            }
        }
        return result;
    }

    public synchronized Map<String, Map<String, Object>> listNonMembershipGroups(boolean includePrivateGroups, Map<String, String> querier)
            throws UserInputException {
        UserRec caller = user(querier);
        Map<String, Map<String, Object>> result = new LinkedHashMap<String, Map<String, Object>>();
        for (GroupRec g : store.groups.values()) {
            if (!g.members.contains(caller.name) && (includePrivateGroups || g.type != Group.PRIVATE)) {
                result.put(g.name, describe(g, false));
            }
        }
        return result;
    }

    /** The private group whose access key this is. */
    public synchronized Map<String, Object> getPrivateGroup(String groupKey, Map<String, String> querier) throws UserInputException {
        user(querier);
        for (GroupRec g : store.groups.values()) {
            if (g.type == Group.PRIVATE && g.key != null && g.key.equals(groupKey)) {
                return describe(g, false);
            }
        }
        throw new UserInputException("No group found for the specified key.");
    }

    /** Names of the groups the user is in. */
    List<String> memberships(UserRec u) {
        List<String> names = new ArrayList<String>();
        for (GroupRec g : store.groups.values()) {
            if (g.members.contains(u.name)) {
                names.add(g.name);
            }
        }
        return names;
    }

    // ---------------------------------------------------------------- virtual disks

    private DiskRec disk(String diskName) throws UserInputException {
        return Store.find(store.disks, diskName, "virtual disk");
    }

    private static Map describe(DiskRec d) {
        return new VirtualDisk(d.name, d.quota, d.notes, d.used).toMap();
    }

    public synchronized List<Map> listVirtualDisks(Map<String, String> querier) throws UserInputException {
        admin(querier);
        List<Map> result = new ArrayList<Map>();
        for (DiskRec d : store.disks.values()) {
            result.add(describe(d));
        }
        return result;
    }

    public synchronized void addVirtualDisk(Map virtualDisk, Map<String, String> auth) throws UserInputException {
        admin(auth);
        VirtualDisk v = VirtualDisk.fromMap(virtualDisk);
        if (v == null || blank(v.getName())) {
            throw new UserInputException("The virtual disk needs a name.");
        }
        if (store.disks.containsKey(v.getName().trim())) {
            throw new UserInputException("Virtual disk " + v.getName().trim() + " already exists.");
        }
        if (v.getQuota() < 0) {
            throw new UserInputException("The quota cannot be negative.");
        }
        DiskRec d = new DiskRec();
        d.name = v.getName().trim();
        d.quota = v.getQuota();
        d.notes = v.getNotes();
        store.disks.put(d.name, d);
        save();
    }

    public synchronized void editVirtualDisk(String vDiskName, long vdiskQuota, String vdiskNotes, Map<String, String> auth)
            throws UserInputException {
        admin(auth);
        DiskRec d = disk(vDiskName);
        if (vdiskQuota < d.used) {
            throw new UserInputException("Disk quota cannot be less than used disk space.");
        }
        d.quota = vdiskQuota;
        d.notes = vdiskNotes;
        save();
    }

    /** The virtual disk of the named user: the caller's own, or any for an administrator. */
    public synchronized Map getVirtualDisk(String forUser, Map<String, String> querier) throws UserInputException {
        UserRec caller = user(querier);
        UserRec u = forUser == null ? caller : store.users.get(forUser.toLowerCase());
        if (u == null || (u != caller && !caller.admin)) {
            throw new UserInputException("No virtual disk for " + forUser + ".");
        }
        return blank(u.disk) || !store.disks.containsKey(u.disk) ? null : describe(store.disks.get(u.disk));
    }

    /** Sets each disk's used space to the bytes its users' projects hold. */
    public synchronized void recomputeVirtualDiskSpace(Map<String, String> auth) throws UserInputException {
        admin(auth);
        for (DiskRec d : store.disks.values()) {
            d.used = 0;
        }
        for (Store.ProjectRec p : store.projects.values()) {
            UserRec owner = store.users.get(p.owner);
            if (owner != null && store.disks.containsKey(owner.disk)) {
                store.disks.get(owner.disk).used += Projects.folderSize(store.projectDir(p.id));
            }
        }
        save();
    }

    // ---------------------------------------------------------------- projects (see Projects)

    public synchronized Map<String, Object> uploadRequest(Map<String, Object> metaData, long totalBytes, List<Map<String, Long>> files,
            long sampleCountDiff, long totalAnalysisCount, Map<String, String> querier) throws UserInputException {
        return projects.uploadRequest(user(querier), metaData, totalBytes, files, sampleCountDiff, totalAnalysisCount);
    }

    public synchronized boolean projectUploadInProgress(String pageUrl, Map<String, String> auth) throws UserInputException {
        user(auth);
        return projects.uploadInProgress(pageUrl);
    }

    public synchronized List<Map<String, Object>> ownedProjects(Map<String, String> auth) throws UserInputException {
        return projects.owned(user(auth));
    }

    public synchronized List<Map<String, Object>> visibleProjects(Map<String, String> auth) throws UserInputException {
        return projects.visible(user(auth));
    }

    public synchronized void deleteProjects(List<String> projectIds, Map<String, String> auth) throws UserInputException {
        projects.delete(user(auth), projectIds);
    }

    public synchronized void updateProjectGroups(List<String> projectIds, List<String> visibleAndDownload, List<String> notVisible,
            List<String> onlyVisible, Map<String, String> auth) throws UserInputException {
        projects.updateGroups(user(auth), projectIds, visibleAndDownload, notVisible, onlyVisible);
    }

    public synchronized void updateProjectGroups(List<String> projectIds, List<String> newGroups, List<String> oldGroups,
            Map<String, String> auth) throws UserInputException {
        updateProjectGroups(projectIds, newGroups, oldGroups, Collections.<String>emptyList(), auth);
    }

    public synchronized Set<String> undownloadableProjects(Set<String> projectNames, Map<String, String> querier) throws UserInputException {
        return projects.undownloadable(user(querier), projectNames);
    }

    public synchronized List<Map> requestSamplesDownload(List<String> sampleIdentifiers, Map<String, String> querier)
            throws UserInputException {
        return projects.sampleDownloads(user(querier), sampleIdentifiers);
    }

    public synchronized Map requestSampleProbesDownload(String sampleIdentifier, Map<String, String> querier) throws UserInputException {
        return projects.probeDownload(user(querier), sampleIdentifier);
    }

    public synchronized Map<String, Object> cnQuery(String attribute, Map querySpec, boolean publicOnly, Map<String, String> querier)
            throws UserInputException {
        return projects.query(user(querier), attribute, querySpec, publicOnly);
    }

    public synchronized Integer visibleSampleCount(Map sampleFilter, boolean publicOnly, Map<String, String> querier)
            throws UserInputException {
        return projects.sampleCount(user(querier), sampleFilter, publicOnly);
    }

    public synchronized List<String> mostCommonKeywords(int count, String species, Map<String, String> querier) throws UserInputException {
        return projects.keywords(user(querier), count, species);
    }

    public synchronized Map<String, double[]> callsForSamples(List<String> sampleIdentifiers, String callType, String chromosome,
            double start, double end, Map<String, String> querier) throws RemoteException {
        try {
            return projects.calls(user(querier), sampleIdentifiers, callType, chromosome, start, end);
        } catch (UserInputException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    public synchronized Map<String, Map<String, List<String>>> retrieveCallNotes(Map<String, List<String>> regionsBySample, String callType,
            Map<String, String> querier) throws UserInputException {
        return projects.notes(user(querier), regionsBySample, callType);
    }

    // ---------------------------------------------------------------- not called by any job

    private static UserInputException refused() {
        return new UserInputException("This server does not offer that call.");
    }

    public Map<String, List<String>> listGroupsAndMembers(Map<String, String> querier) throws UserInputException {
        throw refused();
    }

    public List<String> listMemberships(Map<String, String> querier) throws UserInputException {
        throw refused();
    }

    public void addUser(String username, String realname, String password, String email, String virtualDisk, Map<String, String> auth)
            throws UserInputException {
        throw refused();
    }

    public void editUser(String username, String realname, String password, String email, String virtualDisk, int status,
            Map<String, String> auth) throws UserInputException {
        throw refused();
    }

    public void addGroup(String group, List<String> users, Map<String, String> auth) throws UserInputException {
        throw refused();
    }

    public void modifyGroupUsers(String group, List<String> addedUsers, List<String> removedUsers, Map<String, String> auth)
            throws UserInputException {
        throw refused();
    }
}
