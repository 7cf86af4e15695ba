/*
 * Copies bytes from one of four sources, picked by constructor: an array of files to matching
 * target paths, a stream to one file, a stream into a caller's byte array, or each file entry of a
 * zip into an output directory. reset clears the counters and starts the background task, whose
 * compute calls createTask. Each worker class does all its copying in its own constructor, adds to
 * bytesWritten, stops at the next read once cancelled is set, and sets finished when it completes
 * or hits an IOException. Progressive callers poll getProgress for bytes written and call advance
 * to cancel.
 */
package app.framework.autoupdate;

import app.util.BackgroundTask;
import app.util.Progressive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateDownloader implements Progressive {
	
	private boolean cancelled;

	private boolean finished;
	
	private InputStream input = null;
	private String targetPath = null;
	private File sourceFiles[] = null;
	private String targetPaths[] = null ; // Element corresponds to 'sourceFiles' at same index
	
	private ZipFile zipFile = null;
	private String outputDir = null;
		
	private int bytesWritten; //counts the bytes written so far
	private int mode;
	private int bytesReported; //value last returned by getProgress
	
	/**
	 * Gets one line for each zip entry that was skipped, either because it lies outside outputDir
	 * or because its output file could not be opened.
	 */
	ArrayList<String> messages = new ArrayList<String>();
	
	private byte[] buffer = null;
	/**
	 * Holds the IOException that ended a copy; finished is also set in that case, so callers must
	 * check this field to tell failure from success.
	 */
	IOException error;
	
private BackgroundTask taskHandle = new BackgroundTask() {
		
		@Override
		public Object compute() {
			return createTask();
		}
				
		@Override
		public void onBackground () {
			System.out.println("f");
		}
	};
		
	public UpdateDownloader (File sourceFiles[], String targetPaths[], int mode) {
		this.sourceFiles = sourceFiles;
		this.targetPaths = targetPaths;
		this.mode = mode;
		bytesReported = 0;
	}
	
	public UpdateDownloader(InputStream input, String targetPath, int mode) {
		this.input = input;
		this.targetPath = targetPath;
		this.mode = mode;
		bytesReported = 0;
	}
	
	public UpdateDownloader(ZipFile zipFile, String outputDir, int mode) {
		this.zipFile = zipFile;
		this.outputDir = outputDir;
		this.mode = mode;
		bytesReported = 0;
	}
	
	public UpdateDownloader(InputStream input, byte[] buffer, int mode) {
		this.input = input;
		this.targetPath = null;
		this.buffer = buffer;
		this.mode = mode;
		bytesReported = 0;
	}

	/* (non-Javadoc)
	 * @see app.util.Progressive#getCount()
	 */
	@Override
	public int getCount() {
		// Reports mode as the count; each worker raises a mode of zero or below to 1 before
		// copying.
		return mode;
	}
	

	/* (non-Javadoc)
	 * @see app.util.Progressive#getName()
	 */
	@Override
	public String getName() {
		return "";
	}

	/* (non-Javadoc)
	 * @see app.util.Progressive#getProgress()
	 */
	@Override
	public int getProgress() {
		bytesReported = bytesWritten;
		return bytesWritten;
	}
	
	/**
	 * Returns the progress last reported by {@link #getProgress}. Unlike {@link #getProgress}
	 * this method does not update a field.
	 * @return
	 *			The number of bytes already written when the progress was last reported.
	 */
	public int getLastSnapshot(){
		return bytesReported;
	}
	
	/**
	 * Checks buffer before input because the byte-array constructor sets both; the zip extractor
	 * is the fallback when no buffer, stream or file array was given.
	 */
	private Object createTask() {
		if (buffer != null) {
			return new ByteReader();
		} else if (input != null) {
			return new FileCopier();
		} else if (sourceFiles != null) {
			return new FileArrayCopier();
		} else {
			return new ZipExtractor();
		}
	}
	
	/* (non-Javadoc)
	 * @see app.util.Progressive#reset()
	 */
	@Override
	public void reset() {
		bytesWritten = 0;
		cancelled = false;
		finished = false;
		
		// Counters and flags are cleared before the task starts, so a repeated run counts from
		// zero and is not stopped by an earlier cancel.
		taskHandle.start();
		taskHandle.join();
	}
	
	/**
	 * Builds the chosen worker directly on the calling thread, so its copying runs here, without
	 * the counter reset that reset performs.
	 */
	public void run() {
		createTask();	
		}

	/* (non-Javadoc)
	 * @see app.util.Progressive#isDone()
	 */
	@Override
	public boolean isDone() {
		return finished;
	}

	/* (non-Javadoc)
	 * @see app.util.Progressive#advance()
	 */
	@Override
	public void advance() {
		// The copy loops test this flag after each read, so once it is set the next block read is
		// dropped and nothing more is written.
		cancelled = true;
	}
	
	/**
	 * 
	 * @return {@link #cancelled}
	 */

	public boolean isCancelled() {
		return cancelled;
	}
	/**
	 * Recurses up to the first existing ancestor, then creates each folder on the way back down.
	 * mkdir results are ignored, so a failure shows up only when the output stream is opened.
	 */
	public static void ensureDirectory(  File folder, String space  ){
	
		if( folder == null || folder.exists() == true )
			return;
				ensureDirectory(  folder.getParentFile(),  space + "\t");
			folder.mkdir();
	}
	
	protected static void log(Object message ) {
		System.out.println(message);
	}
	
	private static final boolean debug = false;

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the test. Path.startsWith
	 * compares whole name elements, so /out2/x is not inside /out. The base directory itself
	 * counts as outside.
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		File base = baseDir.getCanonicalFile();
		File file = target.getCanonicalFile();
		return !file.equals(base) && file.toPath().startsWith(base.toPath());
	}

	private class FileArrayCopier {
		
		
		public FileArrayCopier(){
			try {
				for( int i = 0; i < sourceFiles.length; i++ ) {
					// Each source file replaces the shared input stream; the target's parent
					// folders are created before the output is opened.
					input = new FileInputStream(sourceFiles[i]);				
					ensureDirectory(( new File( targetPaths[i])).getParentFile(),  "\t");	
					FileOutputStream output = new FileOutputStream( targetPaths[i] );
					byte[] buffer = new byte[32768];
					
					int length;
					if(mode <= 0)
						mode = 1;
					while( ( length = input.read( buffer ) ) > 0 && !cancelled) {
						output.write( buffer, 0, length );
						bytesWritten +=length;

					}
					output.close();
					
					// A cancel returns with finished still false and skips the remaining files.
					if( cancelled )
						return;
				}
				finished = true;
			} catch( IOException ioe ) {
				error =  ioe;
				finished = true;
			}
		}
	}
	
	private class ByteReader {
		
		public ByteReader(){
			try {
				if(mode <= 0)
					mode = 1;
				// bytesWritten becomes the result of a single read, which can be smaller than the
				// buffer or -1 at end of stream.
				bytesWritten = input.read(buffer);

				
				if( cancelled )
					return;
				finished = true;
			} catch( IOException ioe ) {
				error =  ioe;
				finished = true;
			}
		}
	}
	
	private class FileCopier {
		
		public FileCopier () {

			try {
					ensureDirectory(( new File( targetPath)).getParentFile(),  "\t");	
					FileOutputStream output = new FileOutputStream( targetPath );
					byte[] buffer = new byte[32768];
					
					
					int length;
					if(mode <= 0)
						mode = 1;

					while( ( length = input.read( buffer ) ) > 0 && !cancelled) {
						output.write( buffer, 0, length );
						bytesWritten +=length;

					}
					output.close();
					
					if( cancelled )
						return;
					finished = true;
			} catch( IOException ioe ) {
				error =  ioe;
				finished = true;
			}
		}
	}
	
	private class ZipExtractor {
		
		public ZipExtractor () {
			try {
				
				Enumeration  entriesInZip = zipFile.entries();
				
				while ( entriesInZip != null &&  entriesInZip.hasMoreElements()) {
					ZipEntry zipEntry = (ZipEntry) entriesInZip.nextElement();
					if (zipEntry.isDirectory()) { //we don't do anything when it is a directory
					} else {
					// Entry names are appended as they are, so a name such as ../x is left for the
					// containment check below to reject.
					String outputFilePath = outputDir + File.separator +zipEntry.getName();
					if (!isWithinDirectory(new File(outputDir + File.separator), new File(outputFilePath))) {
						String text ="File " +zipEntry.getName() +" NOT EXTRACTED - outside of " +outputDir;
						System.out.println(text);
						messages.add(text);
						// Skipped entries add their compressed size to bytesWritten, while copied
						// entries add the uncompressed bytes actually written.
						bytesWritten+=zipEntry.getCompressedSize();
						continue;
					}
					input = zipFile.getInputStream(zipEntry);
					ensureDirectory(( new File( outputFilePath)).getParentFile(),  "\t");	
					FileOutputStream output = null;
					try{
					
					output = new FileOutputStream(outputFilePath);
					byte[] buffer = new byte[32768];
					int length;
					if(mode <= 0)
						mode = 1;
					while( ( length = input.read( buffer ) ) > 0 && !cancelled) {	
						output.write( buffer, 0, length );
						bytesWritten +=length;
					}
				
					
					output.close();
					output = null;
					
					if( cancelled )
						return;
					} catch( FileNotFoundException exception) {
					String text ="File " +outputFilePath +" NOT EXTRACTED - in use by OS!";
						System.out.println(text);
						messages.add(text);
						bytesWritten+=zipEntry.getCompressedSize();
					
					}
					}
					}
					finished = true;
			} catch( IOException ioe ) {
				error = ioe;
				finished = true;
			} finally {
				if(input != null) {
					try{	
						input.close();
					}catch(IOException ioe){
						ioe.printStackTrace();	
					}
				}
				
			}
		}
	}
}
