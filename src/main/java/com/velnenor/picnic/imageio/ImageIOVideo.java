/*
 * Decodes a still frame from a video file into a DecodedImageImpl, for MIME types starting with
 * "video/". A file read first picks a timestamp, optionally from the thumbnail metadata read
 * through Mp4MetadataManager. It then asks MediaMetadataRetriever for the frame at that time,
 * falling back to the retriever's default frame. The frame is scaled to fit the requested bounds
 * while keeping its aspect ratio, blitted with the requested rotation into a pooled or newly
 * created image, and then recycled. Stream input is rejected with an IOException, which
 * ImageIOMulti's null-type search treats as a cue to try the next reader.
 */
package com.velnenor.picnic.imageio;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.velnenor.mp4metadatamanager.Mp4MetadataManager;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.util.Constants;
import com.velnenor.picnic.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * ImageFileInput implementation that retrieves a frame from a video.
 */
class ImageIOVideo implements ImageFileInput {
    /**
     * Sentinel meaning no metadata timestamp was found; getVideoFrame then lets the retriever
     * choose the frame.
     */
    private static final long INVALID_TIMESTAMP = -1;
    /**
     * Null when built with the no-argument constructor, in which case each read allocates a new
     * DecodedImageImpl without a pool.
     */
    private final DecodedImageImplMemoryPool mDecodedImagePool;

    /**
     * Create a new instance.
     */
    public ImageIOVideo() {
        mDecodedImagePool = null;
    }

    /**
     * Create a new instance.
     * 
     * @param pool Memory pool to use to create the resulting DecodedImage.
     */
    public ImageIOVideo(DecodedImageImplMemoryPool pool) {
        mDecodedImagePool = pool;
    }

    @Override
    public DecodedImageImpl read(String file, String mimeType, int width, int height,
            Bitmap.Config config, int rotation, boolean useCropping, boolean useExifThumbnail,
            boolean useSomcMetadata) throws IOException {

        // An unknown rotation (-1) is treated as no rotation for video frames.
        if (rotation == Constants.ROTATION_AUTO) {
            rotation = Constants.ROTATION_0;
        }

        Bitmap bitmap = getVideoFrame(file, useSomcMetadata);
        DecodedImageImpl decodedImage = null;
        if (bitmap != null) {
            Size size = new Size();
            // Fits the frame inside width x height while keeping its aspect ratio, and never
            // enlarges it. For example, a 1920x1080 frame with 640x640 bounds gives 640 x
            // (1080*640+960)/1920 = 360.
            ImageIOUtil.getDestinationScaledWidthHeight(bitmap.getWidth(), bitmap.getHeight(),
                    width, height,
                    size);

            if (mDecodedImagePool != null) {
                decodedImage = mDecodedImagePool.get(size.mWidth, size.mHeight, config);
            } else {
                decodedImage = new DecodedImageImpl(null, size.mWidth, size.mHeight, config);
            }

            // Copies the whole frame, rotated, into the target bitmap at the scaled size. The
            // source frame is needed only until this copy is done, which is why it can be recycled
            // below.
            BitmapConverter.blit(
                    bitmap,
                    0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    rotation,
                    decodedImage.getData(),
                    0, 0,
                    size.mWidth, size.mHeight,
                    true);

            // Records the scaled size, plus the frame's own size and the rotation as source
            // values. init also clears any cache key left on a pooled instance.
            decodedImage.init(size.mWidth, size.mHeight,
                    bitmap.getWidth(), bitmap.getHeight(), rotation);

            bitmap.recycle();
        }

        // A null frame means getVideoFrame failed or found nothing. In that case no target image
        // was allocated above.
        if (bitmap == null) {
            throw new IOException("Could not decode image " + file);
        }

        return decodedImage;
    }

    @Override
    public DecodedImageImpl read(InputStream stream, String mimeType, int width, int height,
            Bitmap.Config config, int rotation) throws IOException {
        throw new IOException("Decoding of video streams is not supported");
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        // Null types are rejected, so when the type is null, ImageIOMulti reaches this reader only
        // by trying each one in turn.
        return mimeType != null ? mimeType.startsWith("video/") : false;
    }

    private Bitmap getVideoFrame(String filePath, boolean useSomcMetadata) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long timestamp = INVALID_TIMESTAMP;

        if (useSomcMetadata) {
            timestamp = getSomcThumbnailTime(filePath);
        }

        try {
            retriever.setDataSource(filePath);
            if (timestamp == INVALID_TIMESTAMP) {
                // No timestamp known, let the retriever pick the frame
                frame = retriever.getFrameAtTime();
            } else {
                // The timestamp is in microseconds, as taken from the thumbnail metadata. If no
                // frame exists there, the default frame is fetched instead of failing.
                frame = retriever.getFrameAtTime(timestamp);
                if (frame == null) {
                    frame = retriever.getFrameAtTime();
                }
            }

        } catch (Throwable t) {
            // Any failure, including errors thrown by setDataSource, yields null so that read
            // reports an IOException.
            frame = null;
        } finally {
            try {
                // Runs in finally so the retriever is released on both success and failure.
                retriever.release();
            } catch (Exception e) {
                // Newer platforms declare IOException here; nothing is left to release.
            }
        }

        return frame;
    }

    private static long getSomcThumbnailTime(String filePath) {
        long timestamp = INVALID_TIMESTAMP;
        Mp4MetadataManager manager = null;

        try {
            manager = Mp4MetadataManager.create(filePath);
            List<Mp4MetadataManager.SomcMetadata> metadata = manager.getSomcMetadata();
            if (metadata != null) {
                // If several thumbnail entries exist, the last one's timestamp wins.
                for (Mp4MetadataManager.SomcMetadata data : metadata) {
                    if (data instanceof Mp4MetadataManager.SomcThumbnail) {
                        Mp4MetadataManager.SomcThumbnail srcSomcThumbnail =
                                (Mp4MetadataManager.SomcThumbnail) data;
                        timestamp = srcSomcThumbnail.getTimeStampUs();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // Fall back to the timestamp found so far
        } catch (IOException e) {
            // Fall back to the timestamp found so far
        } finally {
            // create may throw before manager is assigned, hence the null check.
            if (manager != null) {
                manager.release();
            }
        }

        return timestamp;
    }
}
