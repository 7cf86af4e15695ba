package nexus.io.probeloader;

import app.nexus.process.ChannelLoader;
import nexus.data.Sample;

/**
 * The default reports no support. Loaders that recognize a file type must override it.
 */
abstract class BaseProbeDataLoader implements ChannelLoader
{
    /** Returns true if the probe file of the given sample is a type which this instance can handle. */
    @Override
    public boolean isSupported(Sample sample) { return false; }
}
