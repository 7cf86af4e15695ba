/*
 * Answers a project upload with the project id, the project URL, per-sample URL maps, a raw URL
 * and the sample ids. These are stored under the content keys "projectId", "project", "samples",
 * "raw" and "sampleIds". A response can be built from the values themselves, from a content map,
 * or from a message. The decoder builds the message form for the uploadCNProject type.
 */
package bd.net.cn.protocol;

import bd.net.Message;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing a {@link bd.net.Message} that answers a project upload.
 */
public class UploadProjectResponse extends Sendable {

    public final String projectId;
    public final String projectUrl;
    public final List<Map<String, String>> sampleUrls;
    public final String rawUrl;
    /**
     * Only the first two constructors set this, so a response built from a message leaves it null.
     */
    public List<String> sampleIds;

    public static final SendableDecoder<Sendable> decoder = new SendableDecoder<Sendable>() {


        @Override
        public Sendable decode(Message m) {
            return new UploadProjectResponse(m);
        }

        @Override
        public String type() {
            return ResponseTypes.UPLOAD_PROJECT;
        }
    };


    /**
     * urlForInfo becomes projectUrl and dataUrl becomes sampleUrls. A null additionalInfo gives an
     * empty map.
     */
    public UploadProjectResponse(String projectId, String urlForInfo, List<Map<String, String>> dataUrl,
                                        String rawUrl, List<String> sampleIds, Map<String, String> additionalInfo) {
        super(additionalInfo);
        this.projectId = projectId;
        this.projectUrl = urlForInfo;
        this.sampleUrls = dataUrl;
        this.rawUrl = rawUrl;
        this.sampleIds = sampleIds;
    }

    /**
     * Reads the same keys that toMap writes, so toMap output can be passed back in here.
     */
    public UploadProjectResponse(Map<String, Object> data) {
        super((Map) null);
        projectId = MapUtils.getString(data, "projectId");
        projectUrl = MapUtils.getString(data, "project");
        sampleUrls = MapUtils.getList(data, "samples");
        rawUrl = MapUtils.getString(data, "raw");
        sampleIds = MapUtils.getList(data, "sampleIds");
    }

    public UploadProjectResponse(Message m) {
        super(m);
        Map<String, Object> data = getContent(m);
        projectId = MapUtils.getString(data, "projectId");
        projectUrl = MapUtils.getString(data, "project");
        sampleUrls = MapUtils.getList(data, "samples");
        rawUrl = MapUtils.getString(data, "raw");
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("projectId", projectId);
        map.put("project", projectUrl);
        map.put("samples", sampleUrls);
        map.put("raw", rawUrl);
        // The entry is written even when sampleIds is null.
        map.put("sampleIds",sampleIds);
        return map;
    }


    @Override
    public String type() {
        return decoder.type();
    }
}
