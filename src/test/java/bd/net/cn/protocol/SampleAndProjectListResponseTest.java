package bd.net.cn.protocol;

import bd.net.Message;
import bd.net.cn.DBProject;
import bd.net.cn.DBProjectAndInfo;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.DBSample;
import bd.net.cn.OrganismBuild;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A query answer: the samples found and the projects they belong to, as the server sends them.
 */
public class SampleAndProjectListResponseTest {

    private static DBProjectAndInfo project(String id, String name, String... groups) {
        Map<String, String> props = new HashMap<String, String>();
        props.put(DBProject.NAME_PROP, name);
        return new DBProjectAndInfo(new DBProject(id, new OrganismBuild("Human", "hg19"), 2, props),
                new DBProjectInfo("ann", Arrays.asList(groups)));
    }

    private static DBSample sample(String id, String name) {
        return new DBSample(id, Collections.singletonMap("samplename", name),
                Collections.singletonMap("Tissue", "Lung"));
    }

    private static SampleAndProjectListResponse serverAnswer() {
        Map<DBSample, Double> found = new LinkedHashMap<DBSample, Double>();
        found.put(sample("P1_01", "Tumor A"), 1.0);
        found.put(sample("P1_02", "Tumor B"), 1.0);
        found.put(sample("P2_01", "Normal"), 1.0);
        return new SampleAndProjectListResponse(found,
                Arrays.asList(project("P1", "Lung study", "Public"), project("P2", "Pilot", "lab")));
    }

    /** Sends the answer through the binary message format and decodes it the way the client does. */
    private static SampleAndProjectListResponse overTheWire(Sendable answer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        answer.toMessage().write(out);
        out.close();
        Message received = new Message(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(ResponseTypes.SAMPLE_AND_PROJECT, received.get("type"));
        return (SampleAndProjectListResponse) SampleAndProjectListResponse.decoder.decode(received);
    }

    private static List<String> ids(List<DBSample> samples) {
        List<String> ids = new ArrayList<String>();
        for (DBSample s : samples) {
            ids.add(s.id);
        }
        return ids;
    }

    @Test
    public void aDecodedAnswerIsNarrowedToTheProjectsAskedFor() throws Exception {
        SampleAndProjectListResponse response = overTheWire(serverAnswer());

        response.removeOtherProjects(Collections.singletonList("P1"));

        List<DBProjectAndInfo> projects = response.projects();
        assertEquals(1, projects.size());
        assertEquals("P1", projects.get(0).project.id);
        assertEquals("Lung study", projects.get(0).project.properties.get(DBProject.NAME_PROP));
        assertEquals("hg19", projects.get(0).project.organism.build());
        assertTrue(projects.get(0).info.isPublic());
        List<DBSample> samples = response.samples();
        assertEquals(Arrays.asList("P1_01", "P1_02"), ids(samples));
        assertEquals("Tumor B", samples.get(1).properties.get("samplename"));
        assertEquals("Lung", samples.get(1).factors.get("Tissue"));
    }

    @Test
    public void noProjectListKeepsEverything() throws Exception {
        SampleAndProjectListResponse response = overTheWire(serverAnswer());

        response.removeOtherProjects(null);

        assertEquals(2, response.projects().size());
        assertEquals(3, response.samples().size());
    }

    @Test
    public void forProjectHoldsThatProjectAndOnlyItsSamples() {
        SampleAndProjectListResponse one = serverAnswer().forProject("P2");

        assertEquals("P2", one.projects().get(0).project.id);
        assertEquals(Collections.singletonList("P2_01"), ids(one.samples()));
    }

    @Test
    public void aProjectDoesNotTakeTheSamplesOfAProjectWhoseIdItPrefixes() {
        Map<DBSample, Double> found = new LinkedHashMap<DBSample, Double>();
        found.put(sample("P4_01", "Tumor"), 1.0);
        found.put(sample("P40_01", "Other"), 1.0);
        SampleAndProjectListResponse response = new SampleAndProjectListResponse(found,
                Arrays.asList(project("P4", "Four", "lab"), project("P40", "Forty", "lab")));

        assertEquals(Collections.singletonList("P4_01"), ids(response.forProject("P4").samples()));
        response.removeOtherProjects(Collections.singletonList("P4"));
        assertEquals(Collections.singletonList("P4_01"), ids(response.samples()));
    }

    @Test
    public void addingTwoAnswersKeepsTheFirstOrderAndDropsRepeats() {
        Map<DBSample, Double> more = new LinkedHashMap<DBSample, Double>();
        more.put(sample("P2_01", "Normal"), 1.0);
        more.put(sample("P3_01", "Cell line"), 1.0);
        SampleAndProjectListResponse other = new SampleAndProjectListResponse(more,
                Arrays.asList(project("P2", "Pilot", "lab"), project("P3", "Lines", "lab")));

        SampleAndProjectListResponse sum = SampleAndProjectListResponse.add(serverAnswer(), other);

        assertEquals(Arrays.asList("P1_01", "P1_02", "P2_01", "P3_01"), ids(sum.samples()));
        List<String> projectIds = new ArrayList<String>();
        for (DBProjectAndInfo p : sum.projects()) {
            projectIds.add(p.project.id);
        }
        assertEquals(Arrays.asList("P1", "P2", "P3"), projectIds);
    }
}
