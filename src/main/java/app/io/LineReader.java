package app.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

public class LineReader {

    /** Iterator for reading lines from a file, without closing the reader
     * at the end of this iteration; for example to allow reading more
     * lines starting from the point where this iteration left them.
     */
    public class LineIterator implements Iterator<String> {

        BufferedReader reader;
        String nextLine;

        public LineIterator(BufferedReader reader) {
            this.reader = reader;
            try {
                // The first line is read here, so creating an iterator consumes a line even if
                // next is never called.
                this.nextLine = reader.readLine();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public boolean hasNext() {
            return nextLine != null;
        }

        @Override
        public String next() {
            // Past the end this returns null rather than throwing NoSuchElementException.
            String n = nextLine;
            try {
                nextLine = reader.readLine();
                return n;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /** Returns an Iterable over the lines of a BufferedReader, like so:
     * <pre>
     * <code>
     * for (String line : lines(reader)) {
     *   println(line);
     * }
     * </code>
     * </pre>
     * Read errors are rethrown as RuntimeExceptions.
     *
     * @param reader
     */
    public Iterable<String> lines(final BufferedReader reader) {
        return new Iterable<String>() {

            @Override
            public Iterator<String> iterator() {
                // Every call wraps the same reader. A new loop resumes after the lines already
                // read, and a line held by an abandoned iterator is lost.
                return new LineIterator(reader);
            }
        };
    }

    /** Returns an Iterable for looping over the lines of a given file, like so:
     * <pre>
     * <code>
     * for (String line : lines(file)) {
     *   println(line);
     * }
     * </code>
     * </pre>
     * Read errors are rethrown as RuntimeExceptions.
     *
     * @param file to read
     * @throws RuntimeException if the file cannot be opened
     */
    public Iterable<String> lines(File file) {
        try {
            // The reader opened here closes itself once its last line has been read, and then
            // stays at the end for a later loop. FileNotFoundException is an IOException, so a
            // file that cannot be opened is rethrown below.
            return lines(new BufferedReader(new FileReader(file)) {
                private boolean ended;

                @Override
                public String readLine() throws IOException {
                    String line = ended ? null : super.readLine();
                    if (line == null) {
                        ended = true;
                        close();
                    }
                    return line;
                }
            });
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
