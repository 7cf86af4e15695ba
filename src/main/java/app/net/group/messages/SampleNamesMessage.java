/*
 * Carries a list of sample names under the "samples" key with type "sampleNames". DECODER maps
 * that type to the Message constructor. type() reads the type from the decoder, so the type string
 * lives in one place.
 */
package app.net.group.messages;

import bd.net.Message;
import bd.net.cn.protocol.Sendable;
import bd.net.cn.protocol.SendableDecoder;
import app.util.MapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleNamesMessage extends Sendable {
    private List<String> sampleNames;

    /**
     * The type literal appears only here; everything else that needs it calls DECODER.type().
     */
    public static SendableDecoder<Sendable> DECODER = new SendableDecoder<Sendable>() {

        @Override
        public String type() {
            return "sampleNames";
        }

        @Override
        public Sendable decode(Message message) {
            return new SampleNamesMessage(message);
        }
    };

    public SampleNamesMessage(List<String> sampleNames, Map<String, String> tags) {
        super(tags);
        // The list is stored as given, not copied, so the caller's later changes show here.
        this.sampleNames = sampleNames;
    }

    public SampleNamesMessage(Message message) {
        super(message);
        // Reads "samples", the key toMap writes. GetSamplesMessage and SampleUrlsMessage use the
        // same key, so only the type tells these messages apart.
        this.sampleNames = MapUtils.getList(getContent(message), "samples");
    }

    public List<String> getSampleNames() {
        return sampleNames;
    }

    @Override
    protected Map<String, java.lang.Object> toMap() {
        Map<String, java.lang.Object> result = new HashMap<String, java.lang.Object>();
        result.put("samples", sampleNames);
        return result;
    }

    @Override
    protected String type() {
        return DECODER.type();
    }
}
