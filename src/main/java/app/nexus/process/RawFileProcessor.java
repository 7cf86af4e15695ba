/*
 * Reads custom-format segments for a sample and leaves the calling to CallProcess with the given
 * caller. computeSegments converts the file's rows using the column map. If the headers have
 * neither full-location nor chromosome-and-position columns, it places rows through the build's
 * probe mapping. Empty results and invalid values become AppExceptions, and the row source is
 * reset on every path.
 */
package app.nexus.process;

import app.io.FileRowSource;
import app.util.AppException;
import app.util.InvalidValueException;
import bd.nexus.data.organsim.MappingSource;
import genome.model.RegionList;
import nexus.data.BuildSource;
import nexus.data.Sample;
import nexus.io.probeloader.ProbeFiles;

import java.util.Map;

/**
 * Processing of a custom segment data type: the segments are read from the sample's file with
 * the columns the custom type names, and the calls are made from them.
 */
public class RawFileProcessor extends CallProcess {

    private final BuildSource buildSource;
    private final CustomDataType format;

    public RawFileProcessor(BuildSource buildSource, LogRatioCaller caller, Map<String, String> columns) {
        super(caller);
        this.buildSource = buildSource;
        // The column map is turned into a format once, and that format is reused for every sample
        // this processor handles.
        this.format = new CustomDataType(columns);
    }

    /**
     * Segments are placed by their location columns; a file with probe ids only is placed through
     * the sample's probe mapping.
     */
    @Override
    protected RegionList<Double> computeSegments(Sample sample, Map<String, String> settings) {
        FileRowSource source = new FileRowSource(readFile(settings));
        try {
            CustomDataConverter converter = new CustomDataConverter(format, source, source.getHeaders());
            // The mapping is looked up only when neither header layout matches, so files with
            // coordinates never need a probe mapping.
            if (!format.matchesFullLocation(source.getHeaders())
                    && !format.matchesChromosomeBp(source.getHeaders())) {
                MappingSource mapping = ProbeFiles.findMapping(buildSource, settings);
                converter.setProbeLocations(mapping.getMapping());
            }
            RegionList<Double> segments = converter.getValues();
            // A file whose rows all fail to place still ends processing with an error naming the
            // sample.
            if (segments.isEmpty()) {
                throw new AppException("No valid segments for sample '" + sample.getLabel() + "'.");
            }
            return segments;
        } catch (InvalidValueException e) {
            // Only the message of the value error is kept, and its stack trace is dropped.
            throw new AppException(e.getMessage());
        } finally {
            // The reset runs after success and after either exception, so the source is always
            // reset before control leaves.
            source.reset();
        }
    }
}
