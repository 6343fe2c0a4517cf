package com.velnenor.picnic.thumbnailcache;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnenor.picnic.DrmRecognizer;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.ImageThumbnailRequest;
import com.velnenor.picnic.ImageSourceRequest;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.SourceDataReader;
import com.velnenor.picnic.disklrucache.ThumbnailReadLock;
import com.velnenor.picnic.disklrucache.ThumbnailSearchValue;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.disklrucache.metadata.CachedImage;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.util.Cancellation;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.UriHash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The synchronous operations of the image cache, and its cache keys.
 */
class CacheUtil {

    private CacheUtil() {
    }

    /**
     * @return the caller's key, or else the key of the path.
     */
    public static String getCacheKey(String cacheKey, String path) {
        return cacheKey != null ? cacheKey : convertPathToCacheKey(path);
    }

    /**
     * @return the key of a path; a hash, so it is safe in a file name.
     */
    public static String convertPathToCacheKey(String path) {
        return UriHash.hash(path);
    }

    /**
     * @param drmStatus 1 DRM, 2 not DRM, 3 unknown (then the recognizer tells).
     * @return the reader of the path, or null if none reads it.
     */
    public static SourceDataReader findSourceDataReader(SourceDataReaderSet readers, String path,
            int drmStatus, DrmRecognizer drm) {
        boolean isDrm = drmStatus == Constants.DRM_PROTECTION;
        if (drmStatus == Constants.DRM_UNKNOWN) {
            isDrm = drm != null && drm.isDrm(path);
        }
        return readers.findSource(path, isDrm);
    }

    /**
     * @return a lock on the request's source data; the caller closes it.
     */
    public static DataReadLock getSourceLock(ImageSourceRequest request, SourceDataReader reader,
            Cancellation cancellation) throws PicnicException {
        checkReader(reader, request.getPath());
        String key = getCacheKey(request.getCacheKey(), request.getPath());
        try {
            return reader.read(request.getPath(), key, cancellation,
                    request.getRequestParameterList());
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Reading " + request.getPath(), e));
        }
    }

    public static ParcelFileDescriptor openFd(String file) throws PicnicException {
        try {
            return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR,
                    "Opening " + file, e));
        }
    }

    /**
     * @return the cached thumbnail of the request if it is still valid, else null.
     */
    public static ParcelFileDescriptor getExistingThumbnailFile(ImageAndThumbnailCache cache,
            ImageThumbnailRequest request, SourceDataReader reader,
            SourceDataReader.SourceDataUpdateListener listener, Cancellation cancellation)
            throws PicnicException {
        checkReader(reader, request.getPath());
        String key = getCacheKey(request.getCacheKey(), request.getPath());
        ImageRequestConfig config = request.getImageRequestConfig();
        ThumbnailReadLock lock = cache.findAndLock(new ThumbnailSearchValue(key,
                config.getConfig(), config.getWidth(), config.getHeight()));
        if (lock == null) {
            return null;
        }
        try {
            int valid = reader.validateSourceData(request.getPath(), key, lock.getFileMetadata(),
                    listener, cancellation, request.getRequestParameterList());
            return valid == 2 ? openFd(lock.getFileName()) : null;
        } finally {
            lock.close();
        }
    }

    /**
     * Decodes the request's source and stores it as a thumbnail, whatever its size.
     *
     * @return the stored thumbnail.
     */
    public static CachedImage compressToThumbnail(ImageThumbnailRequest request,
            ImageReader reader, ImageCacheWriter writer, SourceDataReader sourceReader,
            Cancellation cancellation) throws PicnicException {
        RetrievalRequest rr = createRequest(request, sourceReader);
        reader.readSource(rr, cancellation);
        DecodedImageImpl image = getResult(rr);
        try {
            return writer.writeThumbnail(request, rr.getRequestCacheKey(), image,
                    rr.getResultMetadata(), rr.getRequestMimeType());
        } finally {
            image.recycle();
        }
    }

    /**
     * Decodes the request's image now: from a valid cached thumbnail, or else from the source,
     * storing a thumbnail when the source is larger than requested and caching is on.
     */
    public static DecodedImageImpl decodeThumbnail(ImageAndThumbnailCache cache,
            ImageThumbnailRequest request, ImageReader reader, ImageCacheWriter writer,
            SourceDataReader sourceReader, SourceDataReader.SourceDataUpdateListener listener,
            Cancellation cancellation) throws PicnicException {
        RetrievalRequest rr = createRequest(request, sourceReader);
        reader.readNow(rr, listener, cancellation);
        DecodedImageImpl image = getResult(rr);
        ImageRequestConfig config = request.getImageRequestConfig();
        // The same rule as a queued retrieval: a thumbnail is worth storing only when it is
        // smaller than its source, unless forced.
        boolean smaller = image.getSourceWidth() > config.getWidth()
                || image.getSourceHeight() > config.getHeight();
        if (rr.getResultSourceType() != RetrievalRequest.SOURCE_CACHE_MATCH
                && config.getUseCaching() && !cache.isReadOnly()
                && (smaller || config.getForceThumbnailCaching())) {
            try {
                writer.writeThumbnail(request, rr.getRequestCacheKey(), image,
                        rr.getResultMetadata(), rr.getRequestMimeType());
            } catch (PicnicException e) {
                // The image is still good; only the thumbnail is not stored.
                Log.w("PICNIC", "Failed writing to cache.", e);
            }
        }
        return image;
    }

    private static void checkReader(SourceDataReader reader, String path) throws PicnicException {
        if (reader == null) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.UNRECOGNIZED_PROTOCOL,
                    "Could not find a source reader for path: " + path));
        }
    }

    private static RetrievalRequest createRequest(ImageThumbnailRequest request,
            SourceDataReader sourceReader) throws PicnicException {
        checkReader(sourceReader, request.getPath());
        // Not pooled: recycle() only resets it.
        RetrievalRequest rr = new RetrievalRequest(null);
        rr.setRequestPath(request.getPath());
        rr.setRequestCacheKey(getCacheKey(request.getCacheKey(), request.getPath()));
        rr.setRequestConfig(request.getImageRequestConfig());
        rr.setRequestRotation(request.getRotation());
        rr.setRequestDrmStatus(request.getDrmStatus());
        rr.setRequestParameters(request.getRequestParameterList());
        rr.setRequestSourceDataReader(sourceReader);
        String mimeType = request.getMimeType();
        if (mimeType == null) {
            mimeType = new MimeTypeRecognition().getMimeType(request.getPath());
        }
        rr.setRequestMimeType(mimeType);
        return rr;
    }

    private static DecodedImageImpl getResult(RetrievalRequest rr) throws PicnicException {
        if (rr.getResultStatus() != RetrievalRequest.STATUS_OK) {
            throw new PicnicException(rr.getError());
        }
        return rr.getResultData();
    }
}
