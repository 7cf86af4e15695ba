/*
 * Sorts a file too large for memory by reading items with the subclass's readItems, sorting
 * fixed-size chunks in memory and writing each chunk as a temporary run file. It then merges the
 * runs through MergeIterator in passes until one last merge writes the result back to the input
 * path. createSortedRuns either sorts a small file in place or returns the runs and deletes the
 * input. mergePasses then groups the runs so that no single merge opens more than fanIn of them.
 * Runs are written by writeItems and read back by readItems, so the two must round-trip the same
 * format.
 */
package cyralor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ExternalSort<T> {

    private final Comparator<T> comparator;
    private final int chunkSize;
    private final int fanIn;
    /**
     * chunkSize should be at least 1, since a chunk of zero slots never consumes an item. fanIn
     * should be at least 2, since groups of one never reduce the number of runs.
     */
    public ExternalSort(Comparator<T> comparator, int chunkSize, int fanIn) {
        this.comparator = comparator;

        //  Number of items sorted in memory at once
        this.chunkSize = chunkSize;

        //  Maximum number of intermediate files to merge at once.
        this.fanIn = fanIn;
    }

    //  Sorts a file, processing chunks of size chunkSize,
    //  merging at most fanIn files at a time.
    public void sort(File file) throws IOException {

        List<File> runs = createSortedRuns(file);

        if (runs.size() == 0) {
            //  No merge necessary.
            return;
        }

        // At this point the input was deleted and split into at least two runs, and the last merge
        // recreates it at the same path.
        mergePasses(runs, file);
    }

    /**
     * Each loop iteration is one pass. With at most fanIn runs, it merges them straight into
     * outFile and leaves runs empty. Otherwise it merges each group from partitionRuns into a new
     * temporary file, and those files become the next pass's runs.
     */
    private void mergePasses(List<File> runs, File outFile) throws IOException {
        int pass = 1;
        List<File> files = null;
        // pending holds the temporary file being written right now, so the finally block can
        // delete it if that merge throws.
        File pending = null;
        try {
            while (runs.size() > 0) {
                files = new ArrayList<File>();
                if (runs.size() <= fanIn) {
                    mergeFiles(runs, outFile);
                } else {
                    for (List<File> group : partitionRuns(runs)) {
                        File file = File.createTempFile("abz", "rnd" + pass);
                        files.add(file);
                        pending = file;
                        mergeFiles(group, file);
                        pending = null;
                    }
                }
                for (File file : runs) {
                    file.delete();
                }
                runs = files;
                // Once these files are handed to runs, the finally block no longer deletes them;
                // it only clears the unfinished output of an interrupted merge.
                files = null;
                pass += 1;
            }
        } finally {
            if (pending != null) {
                pending.delete();
            }
        }
    }

    private List<List<File>> partitionRuns(List<File> runs) {
        int runCount = runs.size();
        // Ceiling division gives the fewest groups of at most fanIn runs, and the remainder keeps
        // group sizes within one of each other. For example, 10 runs with fanIn 4 give 3 groups
        // with base 3 and remainder 1, so the sizes are 4, 3 and 3.
        int groupCount = (runCount + fanIn - 1) / fanIn;
        int groupSizeBase = runCount / groupCount;
        int groupSizeRemainder = runCount % groupCount;

        int p = 0;
        List<List<File>> runGroups = new ArrayList<List<File>>();
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            int groupSize = groupSizeBase + (groupIndex < groupSizeRemainder ? 1 : 0);
            List<File> group = new ArrayList<File>(groupSize);
            for (int i = 0; i < groupSize; i++) {
                group.add(runs.get(p++));
            }
            runGroups.add(group);
        }
        return runGroups;
    }

    //  Uses MergeIterator to merge the sorted input files into outFile, then deletes the inputs.
    private void mergeFiles(List<File> inputFiles, File outFile) throws IOException {
        List<BufferedInputStream> inputStreams = new ArrayList<BufferedInputStream>(inputFiles.size());
        List<Iterator<T>> inputIterators = new ArrayList<Iterator<T>>(inputFiles.size());
        BufferedOutputStream outStream = null;
        boolean merged = false;
        try {
            for (File file : inputFiles) {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
                inputStreams.add(stream);
                inputIterators.add(readItems(stream));
            }
            outStream = new BufferedOutputStream(new FileOutputStream(outFile));
            writeItems(outStream, new MergeIterator<T>(comparator, inputIterators));
            merged = true;
        } finally {
            // Inputs are closed even when the merge fails, and deleted only when it succeeds.
            if (outStream != null) {
                outStream.close();
            }
            for (BufferedInputStream stream : inputStreams) {
                stream.close();
            }
            if (merged) {
                for (File file : inputFiles) {
                    file.delete();
                }
            }
        }
    }

    //  Reads the file in sorted chunks and writes the chunks to temporary files,
    //  returning those files. If the whole file fits in one chunk, it is sorted
    //  in place and an empty list is returned.
    private List<File> createSortedRuns(File inFile) throws IOException {
        int pass = 0;
        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
        try {
            Iterator<T> itemIterator = readItems(inStream);
            List<File> outFiles = new ArrayList<File>();
            // One array is reused for every chunk, and only its first count slots belong to the
            // current chunk.
            Object[] items = new Object[chunkSize];
            while (itemIterator.hasNext()) {
                int count = 0;
                while (count < items.length && itemIterator.hasNext()) {
                    items[count++] = itemIterator.next();
                }
                // Arrays.sort on objects is stable, so equal items keep their input order within a
                // run.
                Arrays.sort((T[]) items, 0, count, comparator);
                // mergeNeeded is true once any run exists, or when this chunk filled the array and
                // items remain, because && binds tighter than ||. With chunkSize 3, a 3-line input
                // gives false and is rewritten in place, while a 4-line input gives runs of 3 and
                // 1.
                @SuppressWarnings("unchecked")
                boolean mergeNeeded = !outFiles.isEmpty()
                        || count == items.length
                        && itemIterator.hasNext();
                if (!mergeNeeded) {
                    //  No merge necessary
                    inStream.close();
                    // Nulling the stream stops the finally block from closing it again. It had to
                    // be closed first because writeRun now truncates and rewrites this same file.
                    inStream = null;
                    writeRun(items, count, inFile);
                    return Collections.emptyList();
                } else {
                    //  Write this chunk out as a sorted run.
                    File outFile = File.createTempFile("abz", "rnd" + pass);
                    writeRun(items, count, outFile);
                    outFiles.add(outFile);
                }
            }
            //  The input was split into intermediate files; delete the original. An empty input
            //  gives none and stays as it is.
            if (!outFiles.isEmpty()) {
                inFile.delete();
            }
            return outFiles;
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Writes the first count entries of items through writeItems, replacing outFile's contents. It
     * serves both for runs and for the in-place result.
     */
    private void writeRun(Object[] items, int count, File outFile) throws IOException {
        BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));
        try {
            writeItems(outStream, new ArrayIterator<T>(items, 0, count));
        } finally {
            outStream.close();
        }
    }

    /**
     * Walks items from start up to end without copying them. Callers must check hasNext first,
     * because next does not itself compare against end.
     */
    private static class ArrayIterator<T> implements Iterator<T> {
        int position, end;
        Object[] items;

        public ArrayIterator(Object[] items, int start, int end) {
            this.items = items;
            position = start;
            this.end = end;
        }

        @Override
        public boolean hasNext() {
            return position < end;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next() {
            return (T) items[position++];
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Must return the stream's items in order. The caller closes the stream once the iterator is
     * used up.
     */
    protected abstract Iterator<T> readItems(BufferedInputStream inStream) throws IOException;

    /**
     * Must write every item in a form that readItems reads back the same, because each run written
     * here is re-read by a later merge. The caller closes the stream.
     */
    protected abstract void writeItems(BufferedOutputStream outStream, Iterator<T> items) throws IOException;

    /**
     * Sorts the lines of the file named by the first argument, ignoring case, with 3-line chunks
     * and merges of up to 4 files. For example, 20 lines give 7 runs, then groups of 4 and 3, then
     * one final merge.
     */
    public static void main(String[] args) throws IOException {

        ExternalSort<String> sorter = new ExternalSort<String>(String.CASE_INSENSITIVE_ORDER, 3, 4) {

            @Override
            protected Iterator<String> readItems(BufferedInputStream inputStream) throws IOException {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                return new Iterator<String>() {
                    // The first line is read when the iterator is created. hasNext only checks for
                    // null, and next returns the stored line while reading one ahead.
                    String nextLine = reader.readLine();

                    @Override
                    public boolean hasNext() {
                        return nextLine != null;
                    }

                    @Override
                    public String next() {
                        try {
                            String temp = nextLine;
                            nextLine = reader.readLine();
                            return temp;
                        } catch (IOException iox) {
                            throw new RuntimeException(iox);
                        }
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            protected void writeItems(BufferedOutputStream outputStream, Iterator<String> items) throws IOException {
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream));
                try {
                    while (items.hasNext()) {
                        writer.println(items.next());
                    }
                    // PrintWriter records write failures instead of throwing. checkError flushes
                    // and reports them, so a failed write reaches the caller as an IOException.
                    if (writer.checkError()) {
                        throw new IOException("Error writing items");
                    }
                } finally {
                    writer.close();
                }
            }
        };
        sorter.sort(new File((args[0])));
    }
}
