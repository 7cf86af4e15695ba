package app.nexus.process;

import app.ui.InputField;
import nexus.data.Sample;

/**
 * Reads one channel (a named or numbered column, or a file suffix) of a sample's probe data.
 * MultichannelProbeLoader drives a channel loader over every channel of a sample.
 */
public interface ChannelLoader {

    /**
     * Loads the probe and SNP values of the channel.
     */
    ValuePair load(Sample sample, String channel, InputField progress);

    /**
     * True when the sample holds data for the channel.
     */
    boolean isAvailable(Sample sample, String channel);

    /**
     * True when the other loader reads the same kind of data in the same way, so results loaded
     * by one stay valid for the other.
     */
    boolean isEquivalent(ChannelLoader other);

    /**
     * True when the sample's probe file is of a type this loader handles.
     */
    boolean isSupported(Sample sample);
}
