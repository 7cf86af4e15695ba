/*
 * Carries a list of project maps as a projectList response. It is built either from the maps
 * directly or from an incoming message's content, and toMap puts the list back under "projects".
 * projects() wraps each map in a new DBProjectWithInfoAndFactor on every call.
 */
package bd.net.cn.protocol;

import bd.net.Message;
import bd.net.cn.DBProjectWithInfoAndFactor;
import app.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectListResponse extends Sendable {
    private List<Map<String,Object>> projects;

    public ProjectListResponse(List<Map<String, Object>> projects) {
        // No extra info is given, so the base class creates an empty map.
        super((Map) null);
        this.projects = projects;
    }

    public ProjectListResponse(Message message) {
        super(message);
        Map content = getContent(message);
        projects = MapUtils.getList(content, "projects");
    }

    public List<DBProjectWithInfoAndFactor> projects() {
        // A null projects list throws NullPointerException here.
        List<DBProjectWithInfoAndFactor> data = new ArrayList<DBProjectWithInfoAndFactor>(projects.size());
        for (Map<String, Object> v : projects) {
            data.add(new DBProjectWithInfoAndFactor(v));
        }
        return data;
    }


    @Override
    protected Map<String, Object> toMap() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("projects",projects);
        return map;
    }


    @Override
    protected String type() {
        return ResponseTypes.PROJECT_LIST;
    }
}
