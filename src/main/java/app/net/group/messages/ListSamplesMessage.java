/*
 * Request to list samples for one species and genome build, sent as flat species and build
 * entries. The static decoder turns a received message of type listSamples into an instance, and
 * type() reads that same decoder, so encoding and decoding share one type string.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.OrganismBuild;
import bd.net.cn.protocol.Sendable;
import bd.net.cn.protocol.SendableDecoder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class ListSamplesMessage extends Sendable {

    public static final SendableDecoder<Sendable> DECODER = new SendableDecoder<Sendable>() {
        @Override
        public String type() {
            return ApiCommands.LIST_SAMPLES;
        }

        @Override
        public Sendable decode(Message message) {
            return new ListSamplesMessage( message );
        }
    };
    public final OrganismBuild organismBuild;

    public ListSamplesMessage(OrganismBuild organismBuild, Map<String,String> meta) {
        super( meta );
        this.organismBuild = organismBuild;
    }

    public ListSamplesMessage(Message message) {
        super( message );
        final Map< String, Object > content = getContent( message );
        organismBuild =  new OrganismBuild( MapUtils.getString( content, "species" ), MapUtils.getString( content, "build" ) );
    }

    @Override
    protected Map< String, Object > toMap() {
        final Map< String, Object > map = new HashMap< String, Object >();
        // Writes the same two keys that the decoding constructor reads, so a sent message decodes
        // back to the same species and build.
        map.put( "species", organismBuild.species() );
        map.put( "build", organismBuild.build() );
        return map;
    }

    @Override
    protected String type() {
        return DECODER.type();
    }
}
