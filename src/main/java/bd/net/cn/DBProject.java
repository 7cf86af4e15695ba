package bd.net.cn;

import app.io.TextMapFile;
import app.util.MapUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A project.
 * 
 */

public class DBProject {

	/**
	 * Keys for the map form read by the map constructors and written by toMap; changing one breaks
	 * reading files already written.
	 */
	private static final String ID = "id";
	private static final String ORGANISM = "organism";
	private static final String SAMPLE_COUNT = "sampleCount";
	private static final String PROPERTIES = "properties";

	/**
	 * A name used as a key in properties maps.
	 */
	public static final String NAME_PROP = "projectname";

	/**
	 * A description used as a key in properties maps.
	 */
	public static final String DESCR_PROP = "description";

	/**
	 * A set of pipe delimited keywords used as a key in properties maps.
	 */
	public static final String KWRDS_PROP = "keywords";

	/**
	 * This string value specifies the version of the GUI application that was
	 * used to create the project. It is recorded mainly to track user related
	 * issues and facilitating debugging.
	 */
	public static final String PRODUCT_BUILD_PROP = "Product build";

	/**
	 * This string value specifies the title and version of the GUI
	 * application that was used to create the project. It is recorded mainly to
	 * track user related issues and facilitating debugging.
	 */
	public static final String PRODUCT_VERSION_PROP = "Product version";

	/**
	 * The organism build of the project.
	 */
	public final OrganismBuild organism;

	/**
	 * The project ID, e.g. "P28".
	 */
	public final String id;

	/**
	 * The number of samples in the project.
	 */
	public final int sampleCount;

	/**
	 * A map of key/string value properties, including name and
	 * description.
	 */
	public final Map<String, String> properties;
	
	private final int bufferValue;
	

	/**
	 * Unlike the map constructors, this copies the properties into an unmodifiable map.
	 */
	public DBProject(String id, OrganismBuild organism, int sampleCount, Map<String, String> properties) {
		this.id = id;
		this.organism = organism;
		this.sampleCount = sampleCount;
		this.bufferValue = computeBufferValue(this.sampleCount);
		this.properties = MapUtils.unmodifiableCopy(properties);
	}

	public DBProject(Map<String, Object> map) {
		// Reads the ID from the map's "id" entry, which toMap writes only when includeID is true.
		this(MapUtils.getString(map, ID), map);
	}

	/**
	 * The ID is passed in because write() leaves it out of the file. The properties map is kept as
	 * read, not copied.
	 */
	public DBProject(String id, Map<String, Object> map) {
		this.id = id;
		
		Map<String, Object> oMap = MapUtils.getStringMap(map, ORGANISM);
		organism = new OrganismBuild(oMap);
		
		sampleCount = MapUtils.getInt(map, SAMPLE_COUNT);
		this.bufferValue = computeBufferValue(this.sampleCount);
		
		@SuppressWarnings("unchecked")
		Map<String, String> props = (Map<String, String>)map.get(PROPERTIES);
		
		properties = props;
	}
	
	// Smallest power of ten (at least 10) not below the sample count, used to zero-pad sample IDs.
	private static int computeBufferValue(int sampleCount) {
		int c = 10;
		
		// A sample count of zero or less still gives 10. A count of exactly 100 gives 100, because
		// the loop stops once c reaches the count.
		while (c < sampleCount) {
			c *= 10;
		}
		
		return c;
	}

	public static DBProject load(String id, File file) throws IOException {
		Map<String, Object> map = TextMapFile.readFile(file);
		return new DBProject(id, map);
	}

	/**
	 * Pass false when the ID is supplied separately on reading, as load() and DBProjectData do.
	 */
	public Map<String, Object> toMap(boolean includeID) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ORGANISM, organism.toMap());
		map.put(SAMPLE_COUNT, sampleCount);
		map.put(PROPERTIES, properties);
		if (includeID) {
			map.put(ID, id);
		}
		return map;
	}

	public void write(File file) throws IOException {
		Map<String, Object> map = toMap(false);
		TextMapFile.writeFile(file, map);
	}
	
	/**
	 * Equality and hashCode use only the ID; organism, count and properties are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DBProject && ((DBProject)o).id.equals(id);
	}
	
	/**
	 * Adding bufferValue and dropping its leading 1 zero-pads the index. With 250 samples
	 * bufferValue is 1000, and index 7 gives 1007, then "007", then "P28_007". Any index from 0 to
	 * sampleCount-1 stays below bufferValue, so every ID has the same width.
	 */
	public String sampleID(int index) {
		return id + "_" + Integer.toString(bufferValue + index).substring(1);
	}
	
	public int hashCode() {
		return id.hashCode();
	}
}
