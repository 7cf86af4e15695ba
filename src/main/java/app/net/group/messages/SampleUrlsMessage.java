/*
 * Carries a list of sample URLs under the "samples" key with type "sampleUrls". DECODER links that
 * type to the Message constructor. type() reads the type back from the decoder, so the two cannot
 * drift apart.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import bd.net.cn.protocol.SendableDecoder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleUrlsMessage extends Sendable {
    private List<String> sampleUrls;
   
    public static SendableDecoder<Sendable> DECODER = new SendableDecoder<Sendable>() {
        
        @Override
        public String type() {
            return "sampleUrls";
        }
        
        @Override
        public Sendable decode(Message message) {
            return new SampleUrlsMessage(message);
        }
    };
    
    public SampleUrlsMessage(List<String> sampleUrls, Map<String, String> tags) {
        super(tags);
        // The caller's list is kept by reference, so changes made to it after construction are
        // sent too.
        this.sampleUrls = sampleUrls;
    }

    public SampleUrlsMessage(Message message) {
        super(message);
        // The "samples" key is shared with SampleNamesMessage; the payloads have the same shape,
        // so the type string alone distinguishes the two.
        this.sampleUrls = MapUtils.getList(getContent(message), "samples");
    }

    public List<String> getSampleUrls() {
        return sampleUrls;
    }
    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put("samples", sampleUrls);
        return result;
    }

    @Override
    protected String type() {
        // Reads the literal from DECODER instead of repeating it.
        return DECODER.type();
    }

}
