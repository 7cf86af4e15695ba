/*
 * Moves files to and from S3 through signed object urls using the JetS3t multithreaded service.
 * Each url is parsed into a bucket name and an object key. upload wraps each file with its
 * metadata and signed url, and download builds a DownloadPackage per item. Both run the batch
 * through S3ServiceMulti and follow it with an event adaptor. The InputField's value shows
 * progress, and an editable field is read as a cancel request, checked before uploading and on
 * every in-progress event.
 */
package app.client.io;

import bd.net.DownloadableItem;
import bd.net.ServiceException;
import app.ui.UiException;
import app.ui.InputField;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jets3t.service.S3ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.multithread.CreateObjectsEvent;
import org.jets3t.service.multithread.DownloadObjectsEvent;
import org.jets3t.service.multithread.DownloadPackage;
import org.jets3t.service.multithread.S3ServiceEventAdaptor;
import org.jets3t.service.multithread.S3ServiceMulti;
import org.jets3t.service.multithread.ThreadWatcher;
import org.jets3t.service.utils.signedurl.SignedUrlAndObject;

/**
 * S3 Transfer service.  Deals in upload and download url/file pairs.  Urls
 * refer to individual signed S3 object urls.  Files are local copies of
 * server-side objects.
 */
public class S3TransferService extends TransferService {

    /**
     * Send files to S3 using the supplied urls for S3 objects.
     */
    @Override
    public void upload(List<String> urls,
                       List<File> targets,
                       InputField progress) throws ServiceException, UiException {
        upload(urls, targets, null, progress);
    }

    @Override
    public void upload(List<String> urls,
                       List<File> targets,
                       List<Map<String, Object>> metadata, InputField progress)
        throws ServiceException, UiException {

        // A field that is already editable counts as cancelled, so nothing is sent.
        if (progress.isEditable())
        {
            return;
        }

        SignedUrlAndObject[] s3Objects = new SignedUrlAndObject[urls.size()];

        for (int n = 0; n < urls.size(); n++) {
            String url = urls.get(n);
            File file = targets.get(n);
            S3Object s3Object = toS3Object(url);
            s3Object.setDataInputFile(file);

            HashMap s3Metadata = new HashMap();
            // Content-Length comes from the local file size. A non-empty caller map is merged over
            // it, so a Content-Length key in that map wins.
            s3Metadata.put("Content-Length", Long.toString(file.length()));

            if (metadata != null && n<metadata.size()) {
                Map dayMetadata = (Map) metadata.get(n);
                if (!dayMetadata.isEmpty()) {
                    // Replaces existing metadata entirely!
                    s3Metadata.putAll(dayMetadata);
                }
            }
            s3Object.replaceAllMetadata(s3Metadata);
            // The signed url is paired with the object because the service is built without
            // credentials and must authorise with it.
            s3Objects[n] = new SignedUrlAndObject(url, s3Object);
        }

        try {
            putObjects(s3Objects, progress);
        } catch (S3ServiceException e) {
            Logger.getLogger("bd").log(Level.WARNING, null, e);
            throw new ServiceException(e);
        }
    }

    private static S3Object toS3Object(String url) {
        int schemeSep = "://".length() + url.indexOf("://");
        int bucketSep = url.indexOf('.', schemeSep);
        int resourceSep = 1 + url.indexOf('/', bucketSep);
        int querySep = url.indexOf('?', resourceSep);
        String bucketName = url.substring(schemeSep, bucketSep);
        String key = url.substring(resourceSep, querySep);
        S3Object s3Object = new S3Object(new S3Bucket(bucketName), key);
        return s3Object;
    }

    @Override
    public void download(List<DownloadableItem> sources,
                         final List<File> targets, final InputField progress) throws ServiceException {
        DownloadPackage[] pkgs = new DownloadPackage[sources.size()];
        for (int n = 0; n < pkgs.length; n++) {
            DownloadableItem source = sources.get(n);
            String url = source.url();
            S3Object s3Object = toS3Object(url);
            // The size comes from the item rather than from the server.
            s3Object.setContentLength(source.size());
            pkgs[n] = new DownloadPackage(s3Object, targets.get(n));
            pkgs[n].setSignedUrl(url);
        }

        try {
            // Built without credentials, so access relies on the signed urls set on each package.
            RestS3Service service = new RestS3Service(null);
            S3ServiceEventAdaptor eventHandler = new S3ServiceEventAdaptor() {

                @Override
                public void s3ServiceEventPerformed(DownloadObjectsEvent event) {
                    // let superclass record any error
                    super.s3ServiceEventPerformed(event);

                    if (DownloadObjectsEvent.EVENT_IN_PROGRESS == event.getEventCode()) {
                        ThreadWatcher watcher = event.getThreadWatcher();
                        if (progress.isEditable()) {
                            // cancel download
                            watcher.cancelTask();
                        } else {
                            if (watcher.isBytesTransferredInfoAvailable()) {
                                // Fraction of bytes so far; for example, 512 of 2048 gives 0.25.
                                // The 1D factor forces floating-point division.
                                double pctComplete =
                                        watcher.getBytesTransferred() / (1D * watcher.getBytesTotal());
                                progress.setValue(pctComplete);
                            }
                        }
                    }
                }
            };
            
            S3ServiceMulti multiService = new S3ServiceMulti(service, eventHandler);
            // All packages are fetched under the bucket of the first one, so sources must be
            // non-empty and are expected to share a bucket.
            multiService.downloadObjects(new S3Bucket(pkgs[0].getObject().getBucketName()),
                    pkgs);
            // Errors raised on worker threads are captured by the adaptor rather than thrown here,
            // so they are raised again after the call returns.
            if (eventHandler.wasErrorThrown()) {
                throw new S3ServiceException(eventHandler.getErrorThrown());
            }
        } catch (S3ServiceException e) {
            Logger.getLogger(S3TransferService.class.getName()).log(Level.WARNING,
                    null, e);
            throw new ServiceException(e);
        }
    }

    /**
     * Rethrows an S3ServiceException or RuntimeException unchanged and wraps any other Throwable
     * in a RuntimeException.
     */
    private static void rethrowErrors(S3ServiceEventAdaptor evtHdlr) throws S3ServiceException {
        if (evtHdlr.wasErrorThrown()) {
            Throwable error = evtHdlr.getErrorThrown();
            if (error instanceof S3ServiceException) {
                throw (S3ServiceException) error;
            } else if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            throw new RuntimeException(error);
        }
    }

    private static S3Object[] putObjects(SignedUrlAndObject[] objectsToUpload, final InputField progress)
        throws S3ServiceException, UiException {

        // These lists are filled from the event callback. Completed and created objects both
        // collect the created objects of each in-progress event.
        final List<S3Object> completeObjects = new ArrayList<S3Object>(
                objectsToUpload.length);
        final List<S3Object> cancelledObjects = new ArrayList<S3Object>(
                objectsToUpload.length);
        final List<S3Object> createdObjects = new ArrayList<S3Object>();

        RestS3Service service = new RestS3Service(null);
        S3ServiceEventAdaptor eventHandler = new S3ServiceEventAdaptor() {

            @Override
            public void s3ServiceEventPerformed(CreateObjectsEvent event) {
                // let superclass record any error
                super.s3ServiceEventPerformed(event);

                if (event.getEventCode() == CreateObjectsEvent.EVENT_IN_PROGRESS) {
                    completeObjects.addAll(Arrays.asList(event.getCreatedObjects()));
                }
                if (event.getEventCode() == CreateObjectsEvent.EVENT_CANCELLED) {
                    cancelledObjects.addAll(Arrays.asList(event.getCancelledObjects()));
                }

                if (CreateObjectsEvent.EVENT_IN_PROGRESS == event.getEventCode()) {
                    ThreadWatcher watcher = event.getThreadWatcher();
                    // Cancellation is requested, but the progress text and value are still updated
                    // for this event.
                    if (progress.isEditable()) {
                        watcher.cancelTask();
                    }
                    long uploaded = watcher.getBytesTransferred();
                    long total = watcher.getBytesTotal();
                    NumberFormat fmt = NumberFormat.getInstance();
                    StringBuilder b = new StringBuilder();
                    // Integer division truncates, so 2500 bytes shows as 2 KB.
                    b.append(fmt.format(uploaded / 1000));
                    b.append(" KB of ");
                    b.append(fmt.format(total / 1000));
                    b.append(" KB tranferred. Instant KB per sec: ");
                    b.append(fmt.format(watcher.getBytesPerSecond() / 1000));
                    progress.setText(b.toString());
                    progress.setValue(uploaded / (1D * total));
                    createdObjects.addAll(Arrays.asList(event.getCreatedObjects()));
                }
            }
        };

        S3ServiceMulti multiService = new S3ServiceMulti(service, eventHandler);
        multiService.putObjects(objectsToUpload);

        // The data input streams opened for the files are closed after the batch, and close
        // failures are only printed.
        for (SignedUrlAndObject o : objectsToUpload) {
            try {
                o.getObject().closeDataInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        rethrowErrors(eventHandler);
        // A UiException signals user cancellation only when some objects were cancelled and the
        // field is still editable.
        if (cancelledObjects.size() > 0 && progress.isEditable()) {
            throw new UiException();
        }
        // Both lists grow by the same created objects on each in-progress event, so the array size
        // matches completeObjects.
        return completeObjects.toArray(new S3Object[createdObjects.size()]);
    }
}
