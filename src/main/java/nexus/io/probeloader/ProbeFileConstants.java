/*
 * Shared labels for probe-file settings, with FILE_COLUMN taken from ProcessConfigReader.
 */
package nexus.io.probeloader;

import bd.bratetix.process.ProcessConfigReader;

public interface ProbeFileConstants
{
    public static final String
        FILE_LABEL="File",
        CNT_CHANNEL_LABEL="Cnt Channel",
        FILE_COLUMN=ProcessConfigReader.FILE_COLUMN;
}
