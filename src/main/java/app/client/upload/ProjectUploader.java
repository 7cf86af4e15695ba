/*
 * Uploads a prepared project: it totals the sizes of raw.zip, the project directory and each
 * result directory's archives, asks the domain for upload URLs, then sends the files to them.
 * While the transfers run, a timer started through ButtonBar.runLater polls the server with
 * UploadProgressTask. The shared finished flag and the finally block cancel that timer once
 * uploadProject returns or throws, and they keep it from starting afterwards. The request field is
 * set first in uploadProject, and getProjectDir and getRawZipFile depend on it.
 */
package app.client.upload;

import app.client.io.TransferService;
import bd.net.DomainInterface;
import bd.net.ServiceException;
import bd.net.cn.DBProjectInfo;
import bd.net.cn.protocol.UploadProjectResponse;
import app.ui.ButtonBar;
import app.ui.InputField;
import app.ui.SubProgress;
import app.ui.UiException;
import app.util.CollectionUtils;
import app.util.MapUtils;
import app.util.Pair;
import app.util.UserInputException;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class ProjectUploader {

	/**
	 * Maps each archive key reported to the server to the file name looked up in a result
	 * directory; collectFileSizes and addSampleFiles both key by it.
	 */
	private static final Map<String, String> ARCHIVE_NAMES = 
		MapUtils.zipLists(
			CollectionUtils.listOfArray(new String[] { "coredata", "probedata" } ),		      
			CollectionUtils.listOfArray(new String[] { "coredata.zip", "probedata.zip" } )
		);

	private static final long POLL_INTERVAL_MS = 2500;
		
	private Map<String, String> session;

	private DomainInterface domain;

	private SampleUploader request;

	private TransferService fileTransfer;
	
	/** Polls the server to check on the progress of the upload. */
	private Timer pollTimer;
	
	
	public ProjectUploader(Map<String, String> session, DomainInterface domain, TransferService fileTransfer) {
		this.session = session;
		this.domain = domain;
		this.fileTransfer = fileTransfer;
	}
	
	
	private File getProjectDir() {
		return new File(request.getUploadDir(), "project");
	}
	
	private File getRawZipFile() {
		return new File(request.getUploadDir(), "raw.zip");
	}
	
	public Pair<String, Map<String, String>> uploadProject(SampleUploader request, final InputField indicator) 
		throws ServiceException, RemoteException, UserInputException, UiException 
	{
		this.request = request;
		
		// A one-element array lets the anonymous Runnable share the flag, and it also serves as
		// the lock that orders starting the timer against cancelling it in finally.
		final boolean[] finished = new boolean[1];
		try {
			final List<Map<String, Long>> sizes = collectFileSizes(request.getResultFiles());
			
			// File.length gives 0 for a missing raw.zip, so the raw upload is then skipped below.
			long rawSize = getRawZipFile().length();
						
			long totalSize =  getProjectDir().length() + rawSize;

			for (Map<String, Long> fileSizeMap : sizes) {
				for (Long size : fileSizeMap.values()) {
					totalSize += size;
				}
			}
					
			String projectId = request.getDataset().getProperties().getProperty("Project_Id");
			DBProjectInfo info = new DBProjectInfo(session.get("user"), new ArrayList(0), projectId, totalSize);
			
			final UploadProjectResponse response = new UploadProjectResponse(
				domain.uploadRequest(info.toMap(), getProjectDir().length(), sizes, rawSize, totalSize, session)
			);
			
			Runnable timerStartTask = new Runnable() {
				@Override
				public void run() {				
					synchronized (finished) {
						// If the upload already finished before this deferred task ran, a timer
						// started now would never be cancelled.
						if (finished[0]) {
							return;
						}
						UploadProgressTask progressTask = new UploadProgressTask(response.projectId);
						pollTimer = new Timer();
						pollTimer.schedule(progressTask, 0, POLL_INTERVAL_MS);
					}
				}			
			};
			ButtonBar.runLater(timerStartTask);
			indicator.setText("Uploading..." + formatSize(totalSize));
						
			List<String> urls = new ArrayList<String>();
			List<File> files = new ArrayList<File>();
			if (rawSize > 0) {
				urls.add(response.rawUrl);			
				files.add(getRawZipFile());
			}
			
			// Pairs URL map i with result directory i, so sampleUrls must follow the order of
			// getResultFiles.
			for (int i = 0; i < response.sampleUrls.size(); i++) {
				addSampleFiles(response.sampleUrls.get(i), request.getResultFiles().get(i), urls, files);
			}
			
			// The indicator range is split, with the first 95% for the raw and sample archives and
			// the last 5% for the project directory, which is sent with the project info map.
			double progressFrom = 0;
			double progressLength = 0.95;
			SubProgress subProgress = new SubProgress(indicator, progressFrom, progressLength);
			fileTransfer.upload(urls, files, subProgress);
			
			progressFrom = 0.95;
			progressLength = 0.05;
			subProgress = new SubProgress(indicator, progressFrom, progressLength);
			fileTransfer.upload(
				Collections.singletonList(response.projectUrl), 
				Collections.singletonList(getProjectDir()), 
				Collections.singletonList(info.toMap()),
				subProgress
			);

			// Maps each result directory's name to the sample id at the same index in the
			// response.
			int i = 0;
			Map<String, String> samplePathToId = new HashMap();
			for (File f : request.getResultFiles()) {
				samplePathToId.put(f.getName(), response.sampleIds.get(i++));
			}
			
			return Pair.of(response.projectId, samplePathToId);
			
		}
		finally {
			synchronized (finished) {
				finished[0] = true;
				if (pollTimer != null) {
					pollTimer.cancel();
					pollTimer = null;
				}
			}
		}
	}
	
	
	/**
	 * Picks the largest unit with a nonzero whole count and adds one truncated decimal. For
	 * 1,572,864 bytes, kiloBytes is 1536 and megaBytes is 1, so the call gives 1536 % 1024 = 512
	 * and 512*10/1024 = 5, which is "1.5 MB".
	 */
	private static String formatSize(long byteCount) {
		long kiloBytes = byteCount / 1024;
		long megaBytes = kiloBytes / 1024;
		long gigaBytes = megaBytes / 1024;
		
		if (gigaBytes > 0) {
			return formatSizeUnit(gigaBytes, megaBytes, "GB");
		}

		if (megaBytes > 0) {
			return formatSizeUnit(megaBytes, kiloBytes, "MB");			
		}
		
		if (kiloBytes > 0) {
			return formatSizeUnit(kiloBytes, byteCount, "KB");			
		}
		
		return "" + byteCount + " B";			
	}

	/**
	 * Formats the value with one decimal taken from the count in the next smaller unit.
	 */
	private static String formatSizeUnit(long greater, long rem, String unitName) {
		int n = (int)Math.floor((rem % 1024) * 10.0 / 1024.0);
		return "" + greater + "." + n + " " + unitName;
	}
	
	/**
	 * Returns one map per result directory, in the same order, with the size of each archive that
	 * exists; a missing archive gets no key.
	 */
	private static List<Map<String, Long>> collectFileSizes(List<File> resultFiles) {
		List<Map<String, Long>> fileSizes = new ArrayList<Map<String, Long>>();		
		
		for (File f : resultFiles) {			
			Map<String, Long> sizeMap = new HashMap<String, Long>();
			
			for (String fileKey : ARCHIVE_NAMES.keySet()) {
				long size = fileSize(f, ARCHIVE_NAMES.get(fileKey));
				
				if (size >= 0) 
					sizeMap.put(fileKey, size);							
			}
			
			fileSizes.add(sizeMap);
		}
		
		return fileSizes;
	}
	
	
	/**
	 * Returns the length of the file in the directory, or -1 if it does not exist.
	 */
	private static long fileSize(File dir, String fileName) {
		File f = new File(dir, fileName);
		if (f.exists()) 
			return f.length();
		return -1;		
	}
	
	
	/**
	 * Appends each URL together with the local archive for the same key, which keeps urls and
	 * files index-aligned for the transfer.
	 */
	private static void addSampleFiles(Map<String, String> pathUrls, File sampleDir, List<String> urls, List<File> files) {
		for (String fileKey : pathUrls.keySet()) {
			urls.add(pathUrls.get(fileKey));
			files.add(new File(sampleDir, ARCHIVE_NAMES.get(fileKey)));
		}
	}
}
