/*
 * Single shared timer: start records the current time and stop stores the milliseconds since then.
 * The getters split that span into whole hours, minutes within the hour and seconds within the
 * minute. Creating the instance also generates a random DES key and keeps its bytes as text, which
 * getKey2 returns.
 */
package app.util;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Stopwatch
{
	private long startTime;
	private long elapsed;
	private static Stopwatch instance;
	private static String keyDump;

	private Stopwatch()
	{
		
	}
	
	public static Stopwatch getInstance()
	{
		if (instance == null)
		{
			instance = new Stopwatch();
			
			SecretKey key;
			try
			{
				key = KeyGenerator.getInstance("DES").generateKey();
				
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				DESKeySpec keySpec = (DESKeySpec) keyFactory.getKeySpec(key, DESKeySpec.class);
				byte[] keyArray = keySpec.getKey();

				keyDump = "";
				
				for(int i=0;i<keyArray.length; i++)
				{
					// Each signed byte is appended as its decimal value with no separator, so the
					// length of the text varies from key to key.
					keyDump += keyArray[i];
				}
				
			}
			catch (NoSuchAlgorithmException e)
			{
				// On either failure keyDump stays null, and the instance is still returned.
				e.printStackTrace();
			}
			catch (InvalidKeySpecException e)
			{
				e.printStackTrace();
			} 

		}
		return instance;
	}
	
	public void start()
	{
		startTime = System.currentTimeMillis();
	}
	
	public void stop()
	{
		elapsed = System.currentTimeMillis() - startTime;
	}
	
	// Get each of the values (just the time between the start and stop values...not actual time of day - that's not important)
	public long getHours(){ return elapsed / (1000L * 60 * 60); }
	/**
	 * For 3,723,000 ms, hours is 1, minutes is 2 and seconds is 3.
	 */
	public long getMinutes(){ return (elapsed % (1000L * 60 * 60)) / (1000L * 60); }
	public long getSeconds(){ return ((elapsed % (1000L * 60 * 60)) % (1000L * 60)) / 1000 ; }
	
	public String getKey2()
	{
		return keyDump;
	}
	
	public static void main(String [] args)
	{
		Stopwatch.getInstance();
	}
}
