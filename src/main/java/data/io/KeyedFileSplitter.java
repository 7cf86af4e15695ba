/*
 * Splits a text file into temporary files by a key that a subclass takes from each line, and
 * returns a map from key to file. When hasHeader is set, the header line is read first and then
 * written at the top of every output file. With closeWriters, all open writers are closed whenever
 * a new key appears, so only one output file is open at a time. A key seen again after that point
 * gets a fresh file that replaces its earlier map entry. For this reason the input should keep
 * each key's lines together.
 */
package data.io;

import app.io.LineParser;
import app.util.ArrayUtils;
import app.util.TextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class KeyedFileSplitter {
	boolean hasHeader, closeWriters;
	
	public KeyedFileSplitter(boolean hasHeader, boolean closeWriters) {
		this.hasHeader = hasHeader; this.closeWriters = closeWriters;
	}

	public Map<String,File> splitFile(File inFile) throws IOException {
		BufferedReader in=new BufferedReader(new FileReader(inFile));
		// The header must be read before the first data line, so it is never passed to keyOf.
		String header=hasHeader ? readHeader(in) : null, line=in.readLine();
		Map<String,File> out=new HashMap<String,File>();
		HashMap<String,BufferedWriter> writers=new HashMap<String,BufferedWriter>();
		while (line!=null) {
			String key=keyOf(line);
			// Lines whose key is null are not written to any file.
			if (key!=null) {
				BufferedWriter writer=writers.get(key);
				if (writer==null) {
					if (closeWriters) {
						for (BufferedWriter writer1 : writers.values()) writer1.close();
						writers.clear();
					}
					// A null suffix makes File.createTempFile use ".tmp".
					File tempFile=File.createTempFile("nex", null); 
					out.put(key, tempFile); 
					writer=new BufferedWriter(new FileWriter(tempFile));
					writers.put(key, writer);
					if (hasHeader) {writer.write(header); writer.newLine();}
				}
				writer.write(line); writer.newLine();
			}
			line=in.readLine();
		}
		for (BufferedWriter writer : writers.values()) writer.close();
		in.close();
		return out;
	}
	
	/** key is null to mean this line is skipped */
	protected abstract String keyOf(String line);
	
	/**
	 * By default the header is just the first line; subclasses may skip preamble lines first.
	 */
	protected String readHeader(BufferedReader in) throws IOException {return in.readLine();}
	
	public static void main(String[] args) throws IOException {
		// This example subclass keys each line by the value in its "Sample ID" column.
		KeyedFileSplitter splitter=new KeyedFileSplitter(true, true) {
			int columnIndex;
			@Override protected String readHeader(BufferedReader in) throws IOException {
				// Lines are skipped up to the "[Data]" marker, and the line after the marker is
				// taken as the header.
				String line=in.readLine(); while (line!=null && !line.startsWith("[Data]")) line=in.readLine();
				if (line==null) throw new IllegalArgumentException("Not an Illumina Data file");
				line=in.readLine();
				// The key column is found from the header, so readHeader must run before keyOf is
				// called.
				columnIndex=ArrayUtils.indexOf(LineParser.splitFields(line), "Sample ID");
				return line;
			}
			
			@Override protected String keyOf(String line) {
				return TextUtil.getNthField(line, '\t', columnIndex);
			}
		};
		Map<String,File> out=splitter.splitFile(new File("/home/analyst/Desktop/Paired300KCancerSamples_test1.txt"));
		for (String key : out.keySet()) System.out.println(key+"\t"+out.get(key).getPath());		
	}
}
