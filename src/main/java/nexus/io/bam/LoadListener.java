/*
 * Callback used while loading BAM files to report progress and cancellation, to check organism,
 * build and bin size, and to receive chromosome data read from a stream.
 */
package nexus.io.bam;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public interface LoadListener {
	
	public void setProgress(double value);
	
	public boolean isCancelled();
	
	public void checkOrganism(String organism, String build, File bamFile);
	
	public void checkBinSize(int size, File bamFile);

	/**
	 * Loads the data of a chromosome from the stream.
	 */
	public String loadChromosomeData(int ratio, DataInputStream in, int start, int length, int runlength)
			throws IOException;

}
