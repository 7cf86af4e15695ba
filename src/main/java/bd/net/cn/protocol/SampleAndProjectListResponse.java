/*
 * Holds one content map with a "samples" list and a "projects" list of maps. It can be built from
 * a message, from a ready map, or from sample and project objects. samples() and projects() wrap
 * the maps in new objects on each call. removeOtherProjects trims the lists in place, and
 * forProject builds a narrower response. toMap returns the held map itself, so any trimming shows
 * up in what is sent.
 */
package bd.net.cn.protocol;

import bd.net.Message;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBSample;
import app.util.MapUtils;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SampleAndProjectListResponse extends Sendable {


    private static final String SAMPLES = "samples";
    private static final String PROJECTS = "projects";
    int visibleSamles;
    Map<String, Object> data;

    /**
     * Creates a new response for each message and reports the samplesAndProjects type.
     */
    public static final SendableDecoder<Sendable> decoder = new SendableDecoder<Sendable>() {
        @Override
        public String type() {
            return ResponseTypes.SAMPLE_AND_PROJECT;
        }

        @Override
        public Sendable decode(Message message) {
            return new SampleAndProjectListResponse(message);
        }

    };

    public SampleAndProjectListResponse(Message m) {
        super(m);
        data = getContent(m);
    }

    public SampleAndProjectListResponse(Map<String, Object> forProject) {
        super((Map) null);
        data = forProject;
    }

    /**
     * Only the sample keys are used. The Double values are dropped.
     */
    public SampleAndProjectListResponse(Map<DBSample, Double> items, List<DBProjectAndInfo> projectList) {
        super((Map) null);
        data = createMap(items, projectList);
    }

    public List<DBProjectAndInfo> projects() {
        List<DBProjectAndInfo> list = new ArrayList<DBProjectAndInfo>();
        // Each entry is read by index through ListUtils.getMap and wrapped in a DBProjectAndInfo.
        List projects = MapUtils.getList(data, PROJECTS);
        for (int i = 0; i < projects.size(); i++) {
            Map data = ListUtils.getMap(projects, i);
            list.add(new DBProjectAndInfo(data));
        }
        return list;
    }

    /**
     * Keeps only projects whose id is listed and samples whose id starts with a listed id and "_". A null
     * or empty list leaves everything in place. Removal goes through each list's iterator, so
     * those lists must support remove.
     */
    public void removeOtherProjects(List<String> projectIds) {
        if (projectIds == null || projectIds.isEmpty()) return;
        Iterator<Map<String, Object>> projectIter = MapUtils.getList(data, PROJECTS).iterator();
        while (projectIter.hasNext()) {
            Map<String, Object> p = projectIter.next();
            // Each project entry nests its id under "project" and then "id".
            Map<String, Object> project = (Map<String, Object>) p.get("project");
            String projectId = (String) project.get("id");
            if (!projectIds.contains(projectId)){
                projectIter.remove();
            }
        }

        Iterator<Map<String, Object>> sampleIter = MapUtils.getList(data, SAMPLES).iterator();
        while (sampleIter.hasNext()) {
            Map<String, Object> s = sampleIter.next();
            String sampleId = (String) s.get("id");
            boolean sampleBelongsToProject = false;
            for (String projectId : projectIds) {
                // Membership is by id prefix and separator. Sample "abc_1" is kept when "abc" is listed.
                if(sampleId.startsWith(projectId + "_")) {
                    sampleBelongsToProject = true;
                    break;
                }
            }

            if(!sampleBelongsToProject)
            {
                sampleIter.remove();
            }

        }
    }

    public List<DBSample> samples() {
        List samples = MapUtils.getList(data, SAMPLES);
        List<DBSample> list = new ArrayList<DBSample>(samples.size());
        for (int i = 0; i < samples.size(); i++) {
            Map data = ListUtils.getMap(samples, i);
            list.add(new DBSample(data));
        }
        return list;
    }

    /**
     * Sample order follows the key iteration order of the given map. Samples are encoded with
     * toMap(true).
     */
    public static Map<String, Object> createMap(Map<DBSample, Double> items, List<DBProjectAndInfo> projectList) {
        Map<String, Object> data = new HashMap<String, Object>();
        List<Map<String, Object>> samples = new ArrayList<Map<String, Object>>();
        for (DBSample i : items.keySet()) {
            samples.add(i.toMap(true));
        }

        data.put("samples", samples);

        List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
        for (DBProjectAndInfo pi : projectList) {
            projects.add(pi.toMap());
        }
        data.put("projects", projects);
        return data;
    }

    @Override
    public Map<String, Object> toMap() {
        return data;
    }


    /**
     * Result holds one project and the samples whose id starts with id and "_". With no projects at all,
     * the project list holds a single null. The sample maps are shared with this response.
     */
    public SampleAndProjectListResponse forProject(String id) {
        Iterator<Map<String, Object>> projectIter = MapUtils.getList(data, PROJECTS).iterator();
        Map<String, Object> project = null;
        // without a match the last project is kept
        while (projectIter.hasNext()) {
            project = projectIter.next();
            Map<String, Object> d = (Map<String, Object>) project.get("project");
            if (id.equals((String) d.get("id"))) {
                break;
            }
        }
        List<Map<String, Object>> samples = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) MapUtils.getList(data, SAMPLES)) {
            // An id of "p1" keeps "p1_3" but not "p10_3", because the separator is part of the
            // prefix.
            if (((String) s.get("id")).startsWith(id + "_")) {
                samples.add(s);
            }
        }
        HashMap<String, Object> data = new HashMap<String, Object>(3);
        data.put(PROJECTS, Collections.singletonList(project));
        data.put(SAMPLES, samples);
        return new SampleAndProjectListResponse(data);
    }

    @Override
    protected String type() {
        return decoder.type();
    }


    /**
     * All of a's samples and projects come first, then those of b not already present. Samples are
     * compared with indexOf, which uses DBSample equality, and projects are compared by project
     * id. The result is encoded back into fresh maps.
     */
    public static SampleAndProjectListResponse add(SampleAndProjectListResponse a, SampleAndProjectListResponse b) {
        Map<String, Object> data = new HashMap<String, Object>();
        List<DBSample> samples = new ArrayList<DBSample>(a.samples());
        for (DBSample i : b.samples()) {
            if (samples.indexOf(i) == -1) {
                samples.add(i);
            }
        }

        List<Map<String,Object>> sampleList = new ArrayList<Map<String,Object>>();
        for (DBSample i : samples) {
            sampleList.add(i.toMap(true));
        }

        List<DBProjectAndInfo> projects = new ArrayList<DBProjectAndInfo>(a.projects());
        List<String> ids = new ArrayList<String>();
        for (DBProjectAndInfo pi : projects) {
            ids.add(pi.project.id);
        }

        for (DBProjectAndInfo pi : b.projects()) {
            // If a holds p1 and b holds p1 and p2, the result holds p1 taken from a, followed by
            // p2.
            if (ids.indexOf(pi.project.id) == -1) {
                projects.add(pi);
            }
        }
        List<Map<String,Object>> projectList = new ArrayList<Map<String, Object>>();
        for (DBProjectAndInfo  i : projects) {
            projectList.add(i.toMap());
        }

        data.put(SAMPLES, sampleList);
        data.put(PROJECTS, projectList );

        return new SampleAndProjectListResponse(data);
    }


}
