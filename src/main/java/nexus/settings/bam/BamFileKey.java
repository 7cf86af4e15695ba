/*
 * Bundles a BAM path with depth, MAPQ and base-quality cutoffs as an immutable key for read
 * filtering.
 */
package nexus.settings.bam;

import app.util.AppException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Key for defining unique BAM File parameters
 */
public class BamFileKey {
	/**
	 * No path and zero cutoffs; it equals only another key with a null path and zero cutoffs.
	 */
	public static final BamFileKey EMPTY = new BamFileKey(null, 0, 0, 0);
	
	private final Path path;
	private final int depth, mapq, baseQuality;
	
	BamFileKey(Path path, int depth, int mapq, int baseQuality) {
		this.path = path;
		this.depth = depth;
		this.mapq = mapq;
		this.baseQuality = baseQuality;
	}

	/**
	 * @return the path
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * @return the depth
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * @return the mapq
	 */
	public int getMapq() {
		return mapq;
	}

	/**
	 * @return the baseQuality
	 */
	public int getBaseQuality() {
		return baseQuality;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		
		if (obj instanceof BamFileKey) {
			BamFileKey other = (BamFileKey) obj;
			try {
				// Paths match if both references are identical, including both null, or
				// Files.isSameFile finds one file, which may touch the disk; an IOException
				// becomes an AppException.
				equal = (this.path == other.path || (this.path != null && other.path != null && Files.isSameFile(this.path, other.path))) && 
						this.depth == other.depth && this.mapq == other.mapq && this.baseQuality == other.baseQuality;
			} catch (IOException e) {
				String message = "Unable to determine if files are equal (" + path + ") (" + other.path + "): " + e.getMessage();
				throw new AppException(message);
			}
		}
		
		return equal;
	}

	@Override
	public int hashCode() {
		// Path is omitted because equal keys may hold different Path objects for one file.
		return Objects.hash(depth, mapq, baseQuality);
	}
}
