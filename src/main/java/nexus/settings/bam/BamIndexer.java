/*
 * Builds .bai index files for BAM files with htsjdk. The static writeIndex indexes one file
 * synchronously. indexFiles opens a reader per file, queues an IndexTask for each reader that
 * reports no index, and runs the queue through ParallelRunner. Tasks share the progress listener:
 * when it turns editable, each task stops reading and deletes its partial index. Readers stay open
 * until the parallel run returns and are then closed, even on failure.
 */
package nexus.settings.bam;

import genome.model.SegmentStats;
import genome.model.RegionList;
import app.ui.InputField;
import app.util.AppException;

import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileReader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

import bd.nexus.threading.ParallelRunner;

public class BamIndexer {
	public static final String CORRUPT_INDEX_MESSAGE = ".bai file is corrupted. Please reindex and try again.";
	private InputField progressListener = null;
	public BamIndexer(InputField listener) {
		this.progressListener = listener;
	}
	public static void writeIndex(File bamFile, File indexFile) {
		SAMFileReader reader = null;
		BAMIndexer indexer = null;
		boolean complete = false;
		try {
			reader = new SAMFileReader(bamFile);
			indexer = new BAMIndexer(indexFile, reader.getFileHeader());
			// Records must carry their file source so the indexer can take their file offsets, so
			// this is enabled before iterating.
			reader.enableFileSource(true);
			
			// create and write the content
			for (SAMRecordIterator iterator =  reader.iterator(); iterator.hasNext(); ) {
				final SAMRecord rec = iterator.next();
				indexer.processAlignment(rec);
			}
			complete = true;
		} finally {
			// Finishing in finally writes out the index even when iteration throws; an unfinished
			// index file is then removed.
			if (indexer != null) {
				indexer.finish();
				if (!complete) {
					indexFile.delete();
				}
			}
			if (reader != null) {
				reader.close();
			}
		}
	}
		
	public void indexFiles(File... files) {
		List<SAMFileReader> readers = new ArrayList<SAMFileReader>(files.length);
		Queue<IndexTask> toIndex = new LinkedList<IndexTask>();
		try {
			// Sets the default for readers created afterwards, so the hasIndex checks below run
			// with silent validation.
			SAMFileReader.setDefaultValidationStringency(ValidationStringency.SILENT);
			for (File file : files) {
				SAMFileReader reader = new SAMFileReader(file);
				readers.add(reader);
				if (!reader.hasIndex()) {
					// The index sits beside the BAM with .bai appended, e.g. sample.bam becomes
					// sample.bam.bai.
					toIndex.add(new IndexTask(reader, new File(file.getPath()+".bai")));
				}
			}
			if (!toIndex.isEmpty()) {
				if (progressListener!=null) {
					progressListener.setText("Indexing BAM Files");
				}
				ParallelRunner.builder(toIndex)
						.withListener(progressListener)
						.withLimit(0)
						.withScale(1.0)
						.build()
						.execute(false);
			}
		} finally { // make sure readers are closed
			// Closing only after execute returns keeps each task's reader open for the whole
			// indexing run.
			for (SAMFileReader reader : readers) {
				reader.close();
			}
		}
	}
	
	private class IndexTask implements Callable<RegionList<Double>> {
		private SAMFileReader reader;
		private File indexFile;
		
		public IndexTask(SAMFileReader reader, File indexFile) {
			this.reader = reader;
			this.indexFile = indexFile;
		}
		/**
		 * Writes the index as a side effect and always returns SegmentStats.emptySeries, so
		 * callers get no regions from it.
		 */
		@Override
		public RegionList<Double> call() {
			// Lenient validation reports malformed records as warnings instead of exceptions, so
			// indexing continues past them.
			reader.setValidationStringency(ValidationStringency.LENIENT);
			BAMIndexer indexer = null;
			boolean complete = false;
			
			try {
				indexer = new BAMIndexer(indexFile, reader.getFileHeader());
				reader.enableFileSource(true);

				// create and write the content, stopping early when the listener signals it
				for (SAMRecordIterator iterator = reader.iterator(); iterator.hasNext();) {
					final SAMRecord rec = iterator.next();
					if (progressListener != null && progressListener.isEditable()) {
						break;
					}
					indexer.processAlignment(rec);
				}
				// Rechecked after the loop: if the listener turned editable, even after the last
				// record, complete stays false and the finally block deletes the index.
				complete = progressListener == null || !progressListener.isEditable();
			} catch (SAMException exc) {
				throw new AppException(exc.getMessage());
			} finally {
				if (indexer != null) {
					indexer.finish();
					// an unfinished index file is removed
					if (!complete) {
						indexFile.delete();
					}
				}
			}
			
			return SegmentStats.emptySeries;
		}
	}
}
