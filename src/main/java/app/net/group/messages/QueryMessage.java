/*
 * Carries a query string together with an organism build, with type "query". The build is split
 * into "species" and "build" keys next to "query". The Message constructor rebuilds the
 * OrganismBuild from those two keys, and toMap writes them back from species() and build().
 * DECODER maps the type to that constructor.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.Sendable;
import bd.net.cn.protocol.SendableDecoder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class QueryMessage extends Sendable {
    public static final String QUERY_TYPE = "query";
    
    /**
     * Both fields are public and final and are read directly, since there are no getters.
     */
    public final OrganismBuild organismBuild;
    public final String query;
    
    /**
     * Declared as a decoder of Sendable rather than QueryMessage, so callers receive the base type
     * and must cast to reach the fields.
     */
    public static SendableDecoder<Sendable> DECODER = new SendableDecoder<Sendable>() {
        
        @Override
        public String type() {
            return QUERY_TYPE;
        }
        
        @Override
        public Sendable decode(Message message) {
            return new QueryMessage(message);
        }
    };
    
    public QueryMessage(OrganismBuild organismBuild, String query, Map<String, String> tags) {
        super(tags);
        this.organismBuild = organismBuild;
        this.query = query;
    }
    
    public QueryMessage(Message message) {
        super(message);
        // The content is read once and reused for all three keys.
        Map<String, java.lang.Object> messageMap = getContent(message);
        String species = MapUtils.getString(messageMap, "species");
        String build = MapUtils.getString(messageMap, "build");
        this.organismBuild = new OrganismBuild(species, build);
        this.query = MapUtils.getString(messageMap, "query");
    }

    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        // A null organismBuild would throw here, since both of its parts are read.
        result.put("species", organismBuild.species());
        result.put("build", organismBuild.build());
        result.put("query", query);
        return result;
    }

    @Override
    protected String type() {
        return DECODER.type();
    }

}
