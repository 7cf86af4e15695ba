/*
 * Reports usage sessions and named events to a server as form-encoded HTTP POSTs. initialize
 * builds the static instance. initSessionTask posts to init once and keeps the trimmed response as
 * the session id; each event task reruns it first, so a failed init is retried before the event is
 * posted. In async mode these run in order on one worker thread, and a heartbeat thread posts
 * update_time every five minutes. Otherwise they run on the caller's thread.
 */
package app.framework.license;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UsageTracker
{
	private static String serverUrl = "http://ut2.examplesoft.example/";
	private static int heartbeatMinutes = 5;

	private volatile String sessionId = null;
	private final String serialNumber;
	private final String build;

	private final boolean async;
	private final Executor executor = Executors.newFixedThreadPool(1);
	/**
	 * Set by initialize. recordEvent dereferences it, so initialize must run first.
	 */
	private static volatile UsageTracker instance = null;
	private boolean stopped;
	private Thread heartbeatThread;
	private final String productCode;

	/**
	 * Synchronized on this Runnable, so concurrent callers can't both post an init; after
	 * sessionId is set it does nothing, and a failure leaves it null.
	 */
	private Runnable initSessionTask = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			try
			{
				if (sessionId == null)
				{
					Map<String, String> data = new HashMap<>();
					data.put("ProductCode", productCode);
					data.put("SerialNumber", serialNumber);
					data.put("Build", build);
					data.put("UsageFailed", Boolean.toString(!async));
					data.put("UserName", System.getProperty("user.name"));
					sessionId = post(serverUrl + "init", data).trim();
				}
			}
			catch (RuntimeException e)
			{
				logError(e);
			}
		}
	};

	public static void initialize(String serialNumber, String build, String productCode, boolean async)
	{
		instance = new UsageTracker(serialNumber, build, productCode, async);
	}

	private UsageTracker(String serialNumber, String build, String productCode, boolean scheduled)
	{
		this.serialNumber = serialNumber;
		this.build = build;
		this.async = scheduled;
		this.productCode = productCode;

		if (async)
		{
			executor.execute(initSessionTask);
			startHeartbeat();
		}
		else
		{
			initSessionTask.run();
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		UsageTracker.initialize("BD_DEV", "practice build", "NX", true);
		UsageTracker.recordEvent("first edit");
		UsageTracker.recordEvent("second edit");
		UsageTracker.recordEvent("third edit");

		// 180000 ms is three minutes, less than the five-minute heartbeat, so no update_time is
		// sent; System.exit ends the non-daemon worker and heartbeat threads.
		Thread.sleep(180000);
		System.exit(0);
	}

	private static void logError(RuntimeException e)
	{
		Throwable ee = e.getCause();
		// post wraps IOExceptions, so the cause shows the real error.
		if (ee == null) ee = e;

		System.err.println("UT:" + ee.getClass().getName() + ":" + ee.getMessage());
	}

	private Runnable createEventTask(final String eventName)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					initSessionTask.run();

					// With no session id the event is dropped, not queued.
					if (sessionId != null)
					{
						Map<String, String> data = new HashMap<>();
						data.put("Session_ID", sessionId);
						data.put("Event", eventName);
						post(serverUrl + "update", data);
					}
				}
				catch (RuntimeException e)
				{
					logError(e);
				}
			}
		};
	}

	private synchronized void updateSessionTime()
	{
		try
		{
			if (sessionId != null)
			{
				Map<String, String> data = new HashMap<>();
				data.put("Session_ID", sessionId);
				post(serverUrl + "update_time", data);
			}
		}
		catch (RuntimeException e)
		{
			logError(e);
		}
	}

	public static void recordEvent(String eventName)
	{
		// In async mode this runs on the worker thread. Otherwise it runs on the calling thread,
		// so it blocks for the init and the update requests.
		Runnable task = instance.createEventTask(eventName);
		if (instance.async) instance.executor.execute(task);
		else task.run();
	}

	private void startHeartbeat()
	{
		heartbeatThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!stopped)
				{
					try
					{
						Thread.sleep(60000 * heartbeatMinutes);
						if (!stopped)
						{
							updateSessionTime();
						}
					}
					catch (InterruptedException e)
					{
						// shutdown's interrupt lands here: one more update_time is sent, then the
						// loop sees stopped and ends.
						updateSessionTime();
						System.err.println("UT-INTR");
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}

				System.out.println("UT Thread Stopped");
			}
		});
		heartbeatThread.start();
	}

	private String post(String uri, Map<String, String> data)
	{
		try
		{
			URL url = new URL(uri);
			URLConnection conn = url.openConnection();

			// Only sync mode, where the caller's thread waits, sets a 10-second connect timeout.
			if (!async)
			{
				conn.setConnectTimeout(10000);
			}

			conn.setDoOutput(true);

			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(encodeParams(data));
			writer.flush();
			// The \A delimiter makes next() return the whole body; an empty body throws
			// NoSuchElementException, which callers catch as a RuntimeException.
			String res = new Scanner(conn.getInputStream()).useDelimiter("\\A").next();
			writer.close();
			return res;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static String encodeParams(Map<String, String> data)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			// Keys and values are URL-encoded as UTF-8 and joined in HashMap order, for example
			// Session_ID=abc&Event=first+edit.
			for (Map.Entry<String, String> entry : data.entrySet())
			{
				if (first) first = false;
				else sb.append("&");
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			return sb.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void shutdown()
	{
		// Nothing was tracked when initialize never ran, and only async tracking has a heartbeat.
		if (instance == null) return;
		instance.stopped = true;
		if (instance.heartbeatThread != null) instance.heartbeatThread.interrupt();
		instance.updateSessionTime();
	}
}
