// Stands in for the sample-database server's project store: uploads, permissions, downloads, queries.
package dbserver;

import app.io.TextMapFile;
import app.util.UserInputException;
import bd.net.DownloadableItem;
import bd.net.VirtualDisk;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBProjectData;
import bd.net.cn.DBProjectFactorValue;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.DBProjectWithInfoAndFactor;
import bd.net.cn.DBSample;
import bd.net.cn.DBSampleData;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.SampleAndProjectListResponse;
import bd.net.cn.protocol.UploadProjectResponse;
import dbserver.Store.DiskRec;
import dbserver.Store.ProjectRec;
import dbserver.Store.UploadRec;
import dbserver.Store.UserRec;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * The projects of one domain. An upload is given plain file paths under projects/ID (the
 * usefile=true form) and becomes a project once every announced file has arrived with its size;
 * the project file the client writes (a DBProjectData) is what queries, calls and notes are read
 * from. Callers hold the domain's lock.
 */
final class Projects {
    private static final String PUBLIC = "Public";
    private static final long UPLOAD_LIFETIME_MS = 24L * 3600 * 1000;

    private final Domain domain;
    private final Store store;
    private final Map<String, DBProjectData> data = new HashMap<String, DBProjectData>();

    Projects(Domain domain) {
        this.domain = domain;
        this.store = domain.store;
    }

    // ---------------------------------------------------------------- uploads

    private String path(File f) {
        return f.getAbsolutePath().replace(File.separatorChar, '/');
    }

    /**
     * Claims the announced bytes on the user's virtual disk and answers where each file goes. The
     * client passes the project file's size, the sample archives' sizes, the raw archive's size and
     * the total.
     */
    Map<String, Object> uploadRequest(UserRec u, Map<String, Object> metaData, long projectBytes, List<Map<String, Long>> files,
            long rawBytes, long totalBytes) throws UserInputException {
        DiskRec d = u.disk == null ? null : store.disks.get(u.disk);
        if (d == null) {
            throw new UserInputException("User " + u.name + " has no virtual disk; ask an administrator for one.");
        }
        VirtualDisk claims = new VirtualDisk(d.name, d.quota, d.notes, d.used);
        for (UploadRec open : store.uploads.values()) {
            if (d.name.equals(open.disk)) {
                claims.claimDiskSpace(open.id, open.size);
            }
        }
        String id = "P" + (store.lastProject + 1);
        claims.claimDiskSpace(id, totalBytes);
        store.lastProject++;

        UploadRec up = new UploadRec();
        up.id = id;
        up.owner = u.name;
        up.disk = d.name;
        up.size = totalBytes;
        up.replacing = metaData == null ? null : (String) metaData.get("replacing");
        up.started = System.currentTimeMillis();
        File dir = store.projectDir(id);
        dir.mkdirs();
        File project = new File(dir, "project");
        up.files.put(path(project), projectBytes);
        File raw = new File(dir, "raw.zip");
        if (rawBytes > 0) {
            up.files.put(path(raw), rawBytes);
        }
        DBProject ids = new DBProject(id, null, files.size(), Collections.<String, String>emptyMap());
        List<String> sampleIds = new ArrayList<String>();
        List<Map<String, String>> sampleUrls = new ArrayList<Map<String, String>>();
        for (int i = 0; i < files.size(); i++) {
            String sampleId = ids.sampleID(i);
            sampleIds.add(sampleId);
            Map<String, String> urls = new HashMap<String, String>();
            for (Map.Entry<String, Long> e : files.get(i).entrySet()) {
                String p = path(new File(new File(new File(dir, "samples"), sampleId), e.getKey() + ".zip"));
                urls.put(e.getKey(), p);
                up.files.put(p, e.getValue());
            }
            sampleUrls.add(urls);
        }
        store.uploads.put(id, up);
        domain.save();
        Domain.LOG.info("Domain " + domain.name + ": upload " + id + " of " + u.name + " opened, " + totalBytes + " bytes");
        return new UploadProjectResponse(id, path(project), sampleUrls, path(raw), sampleIds, null).toMap();
    }

    boolean uploadInProgress(String id) throws UserInputException {
        completeUploads();
        return store.uploads.containsKey(id);
    }

    /** Makes projects of the uploads whose files have all arrived; drops those a day old. */
    void completeUploads() throws UserInputException {
        boolean changed = false;
        for (UploadRec up : new ArrayList<UploadRec>(store.uploads.values())) {
            if (arrived(up)) {
                changed |= complete(up);
            } else if (System.currentTimeMillis() - up.started > UPLOAD_LIFETIME_MS) {
                store.uploads.remove(up.id);
                deleteTree(store.projectDir(up.id));
                changed = true;
            }
        }
        if (changed) {
            domain.save();
        }
    }

    private boolean arrived(UploadRec up) {
        for (Map.Entry<String, Long> e : up.files.entrySet()) {
            File f = new File(e.getKey());
            if (!f.isFile() || f.length() != e.getValue()) {
                return false;
            }
        }
        return new File(store.projectDir(up.id), "project-metadata").isFile();
    }

    /** False while the project or its metadata still cannot be read whole. */
    private boolean complete(UploadRec up) {
        File dir = store.projectDir(up.id);
        DBProjectData project;
        DBProjectInfo info;
        try {
            project = new DBProjectData(up.id, TextMapFile.readFile(new File(dir, "project")));
            info = new DBProjectInfo(TextMapFile.readFile(new File(dir, "project-metadata")));
        } catch (RuntimeException e) {
            return false;
        }
        ProjectRec p = new ProjectRec();
        p.id = up.id;
        p.owner = up.owner;
        p.size = up.size;
        DateFormat format = DateFormat.getInstance();
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        p.date = format.format(new Date());
        addNames(p.groups, info.groups);
        addNames(p.visibleOnly, info.visibleOnlyGroups);
        p.replaced = up.replacing;
        ProjectRec old = up.replacing == null ? null : store.projects.get(up.replacing);
        if (old != null && old.owner.equals(p.owner)) {
            if (p.groups.isEmpty()) {
                p.groups.addAll(old.groups);
                p.visibleOnly.addAll(old.visibleOnly);
            }
            remove(old);
        }
        store.projects.put(p.id, p);
        store.uploads.remove(up.id);
        data.put(p.id, project);
        DiskRec d = store.disks.get(up.disk);
        if (d != null) {
            d.used += up.size;
        }
        Domain.LOG.info("Domain " + domain.name + ": project " + p.id + " of " + p.owner + " stored, "
                + project.samples.size() + " samples");
        return true;
    }

    private static void addNames(List<String> to, List<String> names) {
        for (String n : names) {
            if (!n.trim().isEmpty() && !to.contains(n.trim())) {
                to.add(n.trim());
            }
        }
    }

    // ---------------------------------------------------------------- projects and permissions

    private DBProjectData data(ProjectRec p) {
        DBProjectData d = data.get(p.id);
        if (d == null) {
            d = new DBProjectData(p.id, TextMapFile.readFile(new File(store.projectDir(p.id), "project")));
            data.put(p.id, d);
        }
        return d;
    }

    private DBProjectInfo info(ProjectRec p) {
        DBProjectInfo info = new DBProjectInfo(p.owner, new ArrayList<String>(p.groups), new ArrayList<String>(p.visibleOnly), null, p.size);
        info.setSubmissionUniversalDate(p.date);
        return info;
    }

    private DBProject project(ProjectRec p) {
        DBProject d = data(p).project;
        return new DBProject(p.id, d.organism, d.sampleCount, d.properties);
    }

    private Map<String, Object> describe(ProjectRec p) {
        List<DBSample> samples = new ArrayList<DBSample>();
        for (DBSampleData s : data(p).samples) {
            samples.add(s.sample);
        }
        return new DBProjectWithInfoAndFactor(project(p), info(p), new DBProjectFactorValue(samples)).toMap();
    }

    private boolean canSee(UserRec u, ProjectRec p) {
        if (p.owner.equals(u.name) || p.groups.contains(PUBLIC)) {
            return true;
        }
        return !Collections.disjoint(p.groups, domain.memberships(u));
    }

    private boolean canDownload(UserRec u, ProjectRec p) {
        if (p.owner.equals(u.name)) {
            return true;
        }
        List<String> mine = domain.memberships(u);
        mine.add(PUBLIC);
        for (String g : p.groups) {
            if (mine.contains(g) && !p.visibleOnly.contains(g)) {
                return true;
            }
        }
        return false;
    }

    private ProjectRec project(String id) throws UserInputException {
        return Store.find(store.projects, id, "project");
    }

    private ProjectRec owned(UserRec u, String id) throws UserInputException {
        ProjectRec p = project(id);
        if (!u.admin && !p.owner.equals(u.name)) {
            throw new UserInputException("Project " + id + " is not yours.");
        }
        return p;
    }

    List<Map<String, Object>> owned(UserRec u) throws UserInputException {
        completeUploads();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (ProjectRec p : store.projects.values()) {
            if (p.owner.equals(u.name)) {
                result.add(describe(p));
            }
        }
        return result;
    }

    List<Map<String, Object>> visible(UserRec u) throws UserInputException {
        completeUploads();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (ProjectRec p : store.projects.values()) {
            if (!p.owner.equals(u.name) && canSee(u, p)) {
                result.add(describe(p));
            }
        }
        return result;
    }

    void delete(UserRec u, List<String> ids) throws UserInputException {
        for (String id : ids) {
            owned(u, id);
        }
        for (String id : ids) {
            remove(store.projects.get(id));
        }
        domain.save();
    }

    private void remove(ProjectRec p) {
        store.projects.remove(p.id);
        data.remove(p.id);
        deleteTree(store.projectDir(p.id));
        UserRec owner = store.users.get(p.owner);
        DiskRec d = owner == null || owner.disk == null ? null : store.disks.get(owner.disk);
        if (d != null) {
            d.used = Math.max(0, d.used - p.size);
        }
    }

    /**
     * Whether one of the user's projects replaced the project of this id (completing the uploads
     * whose files have all arrived first): the replacement took over its groups when it was stored.
     */
    boolean replaced(UserRec u, String id) throws UserInputException {
        completeUploads();
        for (ProjectRec p : store.projects.values()) {
            if (p.owner.equals(u.name) && id.equals(p.replaced)) {
                return true;
            }
        }
        return false;
    }

    /** Groups named in the first list see and download, in the third only see, in the second neither. */
    void updateGroups(UserRec u, List<String> ids, List<String> visibleAndDownload, List<String> notVisible, List<String> onlyVisible)
            throws UserInputException {
        List<String> named = new ArrayList<String>(visibleAndDownload);
        named.addAll(onlyVisible);
        for (String g : named) {
            if (!PUBLIC.equals(g) && !store.groups.containsKey(g)) {
                throw new UserInputException("No group " + g + ".");
            }
        }
        List<ProjectRec> projects = new ArrayList<ProjectRec>();
        for (String id : ids) {
            projects.add(owned(u, id));
        }
        for (ProjectRec p : projects) {
            p.groups.removeAll(notVisible);
            p.visibleOnly.removeAll(notVisible);
            p.visibleOnly.removeAll(visibleAndDownload);
            addNames(p.groups, named);
            addNames(p.visibleOnly, onlyVisible);
        }
        domain.save();
    }

    /** Names of the listed projects the user may see but not download. */
    Set<String> undownloadable(UserRec u, Set<String> ids) throws UserInputException {
        Set<String> result = new LinkedHashSet<String>();
        for (String id : ids) {
            ProjectRec p = project(id);
            if (!canDownload(u, p)) {
                result.add(project(p).properties.get(DBProject.NAME_PROP) + " (" + id + ")");
            }
        }
        return result;
    }

    private ProjectRec downloadable(UserRec u, String sampleId) throws UserInputException {
        ProjectRec p = sampleId == null || sampleId.indexOf('_') < 0 ? null : store.projects.get(DBSample.projectID(sampleId));
        if (p == null || !canDownload(u, p)) {
            throw new UserInputException("Sample " + sampleId + " cannot be downloaded.");
        }
        return p;
    }

    private File sampleFile(ProjectRec p, String sampleId, String name) {
        return new File(new File(new File(store.projectDir(p.id), "samples"), sampleId), name);
    }

    List<Map> sampleDownloads(UserRec u, List<String> sampleIds) throws UserInputException {
        List<Map> result = new ArrayList<Map>();
        for (String id : sampleIds) {
            File f = sampleFile(downloadable(u, id), id, "coredata.zip");
            if (!f.isFile()) {
                throw new UserInputException("Sample " + id + " has no data on the server.");
            }
            result.add(new DownloadableItem(path(f), f.length()).toMap());
        }
        return result;
    }

    Map probeDownload(UserRec u, String sampleId) throws UserInputException {
        File f = sampleFile(downloadable(u, sampleId), sampleId, "probedata.zip");
        return f.isFile() ? new DownloadableItem(path(f), f.length()).toMap() : null;
    }

    // ---------------------------------------------------------------- queries

    /** Projects the user sees (or the public ones) of the organism build, when one is given. */
    private List<ProjectRec> scope(UserRec u, Map organism, boolean publicOnly) {
        OrganismBuild build = OrganismBuild.fromMap(organism);
        List<ProjectRec> result = new ArrayList<ProjectRec>();
        for (ProjectRec p : store.projects.values()) {
            if (publicOnly ? p.groups.contains(PUBLIC) : canSee(u, p)) {
                OrganismBuild b = data(p).project.organism;
                if (build == null || (Objects.equals(build.species(), b.species()) && Objects.equals(build.build(), b.build()))) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    Map<String, Object> query(UserRec u, String text, Map organism, boolean publicOnly) throws UserInputException {
        SampleQuery query = SampleQuery.parse(text);
        Map<DBSample, Double> samples = new LinkedHashMap<DBSample, Double>();
        List<DBProjectAndInfo> found = new ArrayList<DBProjectAndInfo>();
        for (ProjectRec p : scope(u, organism, publicOnly)) {
            DBProject project = project(p);
            int before = samples.size();
            for (DBSampleData s : data(p).samples) {
                if (query.matches(project, s)) {
                    samples.put(s.sample, 1.0);
                }
            }
            if (samples.size() > before) {
                found.add(new DBProjectAndInfo(project, info(p)));
            }
        }
        return SampleAndProjectListResponse.createMap(samples, found);
    }

    Integer sampleCount(UserRec u, Map organism, boolean publicOnly) {
        int count = 0;
        for (ProjectRec p : scope(u, organism, publicOnly)) {
            count += data(p).samples.size();
        }
        return count;
    }

    /** The keywords most used by the projects the user sees, of the species when one is given. */
    List<String> keywords(UserRec u, int count, String species) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        Map<String, String> spelling = new HashMap<String, String>();
        for (ProjectRec p : scope(u, null, false)) {
            DBProject project = data(p).project;
            String words = project.properties.get(DBProject.KWRDS_PROP);
            if (words == null || (species != null && !species.equals(project.organism.species()))) {
                continue;
            }
            for (String w : words.split("[|,;]")) {
                String key = w.trim().toLowerCase();
                if (!key.isEmpty()) {
                    counts.merge(key, 1, Integer::sum);
                    spelling.putIfAbsent(key, w.trim());
                }
            }
        }
        List<String> keys = new ArrayList<String>(counts.keySet());
        keys.sort((a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
        List<String> result = new ArrayList<String>();
        for (String k : keys.subList(0, Math.min(Math.max(count, 0), keys.size()))) {
            result.add(spelling.get(k));
        }
        return result;
    }

    private DBSampleData visibleSample(UserRec u, String sampleId) {
        ProjectRec p = sampleId == null || sampleId.indexOf('_') < 0 ? null : store.projects.get(DBSample.projectID(sampleId));
        if (p == null || !canSee(u, p)) {
            return null;
        }
        for (DBSampleData s : data(p).samples) {
            if (s.sample.id.equals(sampleId)) {
                return s;
            }
        }
        return null;
    }

    /** Start and end pairs of each sample's calls of the kind that overlap the region. */
    Map<String, double[]> calls(UserRec u, List<String> sampleIds, String kind, String chromosome, double start, double end) {
        Map<String, double[]> result = new HashMap<String, double[]>();
        for (String id : sampleIds) {
            DBSampleData s = visibleSample(u, id);
            Map<String, double[]> values = s == null ? null : SampleQuery.callsOf(kind, s);
            List<Double> pairs = new ArrayList<Double>();
            if (values != null) {
                for (Map.Entry<String, double[]> e : values.entrySet()) {
                    if (SampleQuery.sameChromosome(e.getKey(), chromosome)) {
                        double[] v = e.getValue();
                        for (int i = 0; i + 1 < v.length; i += 2) {
                            if (v[i + 1] >= start && v[i] <= end) {
                                pairs.add(v[i]);
                                pairs.add(v[i + 1]);
                            }
                        }
                    }
                }
            }
            if (!pairs.isEmpty()) {
                double[] a = new double[pairs.size()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = pairs.get(i);
                }
                result.put(id, a);
            }
        }
        return result;
    }

    /**
     * The notes the samples keep on the calls that overlap the given "chr:start-end" regions,
     * zygosity notes for allelic kinds and copy-number notes for the others, by note region.
     */
    Map<String, Map<String, List<String>>> notes(UserRec u, Map<String, List<String>> regionsBySample, String kind) {
        Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>();
        boolean allelic = "loh".equalsIgnoreCase(kind) || "imbalance".equalsIgnoreCase(kind);
        for (Map.Entry<String, List<String>> e : regionsBySample.entrySet()) {
            DBSampleData s = visibleSample(u, e.getKey());
            Map<String, List<String>> notes = s == null ? null : allelic ? s.zygosityNotes : s.cnNotes;
            if (notes == null) {
                continue;
            }
            Map<String, List<String>> found = new HashMap<String, List<String>>();
            for (String region : e.getValue()) {
                for (Map.Entry<String, List<String>> n : notes.entrySet()) {
                    if (SampleQuery.overlaps(n.getKey(), region)) {
                        found.put(n.getKey(), new ArrayList<String>(n.getValue()));
                    }
                }
            }
            result.put(e.getKey(), found);
        }
        return result;
    }

    // ---------------------------------------------------------------- files

    static long folderSize(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                size += folderSize(c);
            }
        }
        return size;
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
