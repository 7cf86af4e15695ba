/*
 * Carries a list of sample strings under the "samples" key with type "getSamples". DECODER pairs
 * that type with the Message constructor, so a receiver can turn an incoming Message back into
 * this class. type() reads the same decoder, so sending and decoding share one type string.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import bd.net.cn.protocol.SendableDecoder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetSamplesMessage extends Sendable {
    public final static String GET_SAMPLES_TYPE = "getSamples";
    private List<String> samples;
   
    /**
     * Decoding goes through the Message constructor, so the "samples" key read there must match
     * the key written in toMap.
     */
    public static SendableDecoder<GetSamplesMessage> DECODER = new SendableDecoder<GetSamplesMessage>() {
        
        @Override
        public String type() {
            return GET_SAMPLES_TYPE;
        }
        
        @Override
        public GetSamplesMessage decode(Message message) {
            return new GetSamplesMessage(message);
        }
    };
    
    public GetSamplesMessage(List<String> samples, Map<String, String> tags) {
        super(tags);
        // The list is stored as given, not copied.
        this.samples = samples;
    }

    public GetSamplesMessage(Message message) {
        super(message);
        this.samples = MapUtils.getList(getContent(message), "samples");
    }
    
    public List<String> getSamples() {
        return samples;
    }
    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put("samples", samples);
        return result;
    }
    @Override
    protected String type() {
        // Delegating to DECODER keeps the type sent equal to the type the decoder answers to.
        return DECODER.type();
    }


}
