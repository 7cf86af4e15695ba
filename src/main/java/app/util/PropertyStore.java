/*
 * Keeps a static map from file name to loaded Properties so values can be read and changed by file
 * name and written back later. open loads a file into the map, and a missing file gives an empty
 * set. getProperty, getBoolean and setProperty need that name to have been opened first, or the
 * map lookup returns null. saveAll writes every entry that has a file name back to disk.
 */
package app.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyStore
{
	private static HashMap<String, Properties> cache = new HashMap<String, Properties>();
	
	public static void open(String fileName)
	{
		Properties props = null;
		if (fileName != null)
		{
			props = loadCached(new File(fileName));
		} else if (cache.isEmpty())
		{
			props = new Properties();
		}
		if (props != null)
		{
			cache.put(fileName, props);
		}
	}
	
	public static void saveAll()
	{
		for (Map.Entry<String, Properties> entry : cache.entrySet())
		{
			if (entry.getKey() != null)
			{
				store(entry.getValue() , entry.getKey());
			}
		}
	}

	public static String getProperty(String file, String name)
	{
		return cache.get(file).getProperty(name);
	}
	
	public static boolean getBoolean(String file, String key)
	{
		return Boolean.parseBoolean(getProperty(file, key));
	}

	public static void setProperty(String file, String name, String value)
	{
		cache.get(file).put(name, value);
	}
	
	public static Properties load(File propertyFile)
	{
		return read(propertyFile, false);
	}

	public static Properties loadCached(File propertyFile)
	{
		return read(propertyFile, true);
	}
	
	private static Properties read(File propertyFile, boolean cached)
	{
		if (propertyFile.exists())
		{
			try
			{
				Properties prop = new Properties();
				FileInputStream in;
				in = new FileInputStream(propertyFile);
				prop.load(in);
				in.close();
				if (cached)
				{
					cache.put(propertyFile.getPath(), prop);
				}
				return prop;
			} catch (IOException e)
			{
				throw new AppException(e);
			}
		}
		else
		{
			// This empty set is not cached here, but open still stores it under the name it was
			// given.
			return new Properties();
		}
	}
	
	public static void store(Properties prop, String resourceName)
	{
		try
		{
			File f = new File(resourceName);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
			try
			{
				prop.store(out, null);
			} finally
			{
				out.close();
			}
		} catch (IOException e)
		{
			// Write failures are printed rather than thrown, so saveAll carries on with the
			// remaining files.
			System.err.println(e);
		}
	}
}
