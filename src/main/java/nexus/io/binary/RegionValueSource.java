/*
 * Holds an in-memory track that starts empty. read hands out that same map, so whatever callers
 * add to it is what save later passes, together with the current file, to the Writer. load only
 * rebinds the file and reads nothing from disk.
 */
package nexus.io.binary;

import genome.model.RegionList;
import genome.valregs.RegionMap;
import app.util.FormatException;

import java.io.File;
import java.util.HashMap;

/**
 * Source of a track whose file does not exist yet: it reads as an empty track, and save writes
 * the track it holds to the file.
 */
public class RegionValueSource<T> implements DataSource<T> {

    /**
     * Writes a whole track to a file in one of the binary track formats.
     */
    public interface Writer<T> {
        void write(File file, RegionMap<T> track) throws FormatException;
    }

    private File file;
    private final Writer<T> writer;
    /**
     * Backed by a HashMap. This single instance is returned by every read and written by every
     * save.
     */
    private RegionMap<T> track = new RegionMap<T>(new HashMap<Integer, RegionList<T>>());

    public RegionValueSource(File file, Writer<T> writer) {
        this.file = file;
        this.writer = writer;
    }

    /**
     * Only takes the file; an absent file holds no regions to load.
     */
    @Override
    public void load(File inFile) {
        // Replaces the file given to the constructor, so a later save writes to inFile.
        file = inFile;
    }

    @Override
    public int getKind() {
        return -1;
    }

    @Override
    public RegionMap<T> read() {
        // Returns the live map rather than a copy.
        return track;
    }

    /**
     * The writer writes nothing for a track without chromosomes, so an empty track leaves no file.
     */
    @Override
    public void save() throws FormatException {
        writer.write(file, track);
    }
}
