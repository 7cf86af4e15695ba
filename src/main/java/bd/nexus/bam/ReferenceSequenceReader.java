/*
 * readSequence loads the whole named file into memory and compares its size with maxEnd from the
 * same BuildSource. It fails with an AppException on an I/O error or on a mismatch.
 */
package bd.nexus.bam;

import genome.model.ChromosomeInfo;
import nexus.data.BuildSource;
import app.util.AppException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

//  Reads a chromosome's reference sequence file as raw bytes and checks its length.
class ReferenceSequenceReader {

    private final BuildSource dictionary;
    private final Path directory;

    ReferenceSequenceReader (BuildSource build) {
        this.dictionary = build;
        this.directory = build.getOrganismDir().toPath().resolve ("reference_sequence");
    }
    byte[] readSequence (String name) {
        Path file = directory.resolve(name);
        byte[] seq;
        try {
            seq = Files.readAllBytes (file);
        } catch (IOException ioe) {
            throw new AppException ("Unable to read chromosome '" + name
                + "' sequence file (" + file + "): " + ioe.getMessage());
        }
        ChromosomeInfo ci = dictionary.getChromosome(name);
        // The byte count must equal maxEnd exactly, so a file with a trailing newline, one byte
        // too long, is rejected.
        if (seq.length != ci.maxEnd) {
            throw new AppException ("Chromosome length mismatch: "
                + seq.length + " != " + ci.maxEnd);
        }
        return seq;
    }
}
