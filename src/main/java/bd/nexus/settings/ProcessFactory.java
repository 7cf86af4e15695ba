/*
 * Process settings that can also build a SegmentProcessor for a build source.
 */
package bd.nexus.settings;

import nexus.data.BuildSource;
import app.nexus.process.SegmentProcessor;

public interface ProcessFactory extends ProcessSettings
{

public SegmentProcessor createSegmentProcessor(BuildSource product);

}
