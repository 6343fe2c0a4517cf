package com.velnenor.picnic.jpeg;

import android.util.Log;

import com.velnenor.picnic.util.Constants;

import java.io.IOException;
import java.io.InputStream;

/**
 * A decoder of JPEG image metadata used for parsing exif data.
 *
 */
public class JPEGExifDecoder {

    /**
     * Parse options bit value for parsing the source image size, the source
     * image size is read from the jpeg frame header and set as the
     * first (width) and second (height) array elements of the resultData[] array
     * when calling {@link #decodeHeader(InputStream, int[], int)}.
     */
    public static final int PARSE_OPTIONS_SOURCE_SIZE = 2;

    /**
     * Parse options bit value for locating the thumbnail image in the
     * exif data, on success the stream is left positioned at the start
     * of the thumbnail when calling
     * {@link #decodeHeader(InputStream, int[], int)}.
     */
    public static final int PARSE_OPTIONS_THUMBNAIL_IMAGE = 1;

    /**
     * Parse options bit value for parsing the rotation data, the
     * rotation data is read from the exif data and set as the
     * third array element of the resultData[] array when calling
     * {@link #decodeHeader(InputStream, int[], int)}.
     */
    public static final int PARSE_OPTIONS_ROTATION = 4;

    private static final int M_START = 0xFF;
    private static final int M_SOI = 0xD8;
    private static final int M_EOI = 0xD9;
    private static final int M_EXIF = 0xE1;
    private static final int M_SOS = 0xDA;

    private static final int M_SOF0 = 0xC0; /* Start Of Frame N */
    private static final int M_SOF1 = 0xC1; /* N indicates which compression process */
    private static final int M_SOF2 = 0xC2;
    private static final int M_SOF3 = 0xC3;
    private static final int M_SOF5 = 0xC5; /* NB: codes C4 and CC are NOT SOF markers */
    private static final int M_SOF6 = 0xC6;
    private static final int M_SOF7 = 0xC7;
    private static final int M_SOF8 = 0xC8;
    private static final int M_SOF9 = 0xC9;
    private static final int M_SOFA = 0xCA;
    private static final int M_SOFB = 0xCB;
    private static final int M_SOFD = 0xCD;
    private static final int M_SOFE = 0xCE;
    private static final int M_SOFF = 0xCF;

    /**
     * Only these five bytes are compared; the sixth identifier byte is read but not checked.
     */
    private static final byte[] EXIF_IDENTIFIER_CODE = {'E', 'x', 'i', 'f', 0};

    /**
     * Six bytes: the four letters and two zero bytes. The TIFF header starts right after them.
     */
    private static final int EXIF_IDENTIFIER_CODE_SIZE = 6;
    /**
     * Byte order (2), fixed marker (2) and first IFD offset (4).
     */
    private static final int TIFF_HEADER_SIZE = 8;

    /**
     * The TIFF byte order marks "MM" and "II", read as two bytes in big-endian order.
     */
    private static final int BIG_ENDIAN = 0x4D4D;
    private static final int LITTLE_ENDIAN = 0x4949;

    /**
     * Each IFD entry is tag 2, format 2, count 4, and value or offset 4.
     */
    private static final int IFD_INTEROPERABILITY_FIELD_SIZE = 12;
    private static final int TAG_JPG_THUMB_OFFSET = 0x0201;
    private static final int TAG_JPG_ORIENTATION = 0x0112;

    /**
     * These exif orientations map to rotations of 0, 180, 90 and 270. Other values are logged and
     * leave the rotation at -1.
     */
    private static final int VALUE_ORIENTATION_TOP_LEFT = 1;
    private static final int VALUE_ORIENTATION_BOTTOM_RIGHT = 3;
    private static final int VALUE_ORIENTATION_RIGHT_TOP = 6;
    private static final int VALUE_ORIENTATION_LEFT_BOTTOM = 8;

    /**
     * Decodes the header of the JPEG image from the input stream.
     * The stream must support {@link InputStream#reset()} back to
     * the start of the image when exif data is parsed.
     *
     * @param inputStream The input stream to parse.
     * @param resultData Should be an array of length three or more
     * when {@link #PARSE_OPTIONS_ROTATION} is the provided parseOptions,
     * otherwise the length can be two or more.
     * Values in the array become determined depending on the passed
     * parseOptions:
     * <br><br>
     * {@link #PARSE_OPTIONS_SOURCE_SIZE}:Array index 0 will
     * contain the width of the jpeg image, index 1 will contain
     * the height.
     * <br>
     * {@link #PARSE_OPTIONS_THUMBNAIL_IMAGE}:The stream will be
     * positioned at the jpeg thumbnail on return.
     * <br>
     * {@link #PARSE_OPTIONS_ROTATION}:Array index 2 will
     * contain the rotation of the image as defined in the exif data.
     * @param parseOptions Flags indicating what data to be parsed in the
     * jpeg header, can be any combination (added or bitwise or'ed together)
     * of:
     * <br><br>
     * {@link #PARSE_OPTIONS_SOURCE_SIZE}
     * {@link #PARSE_OPTIONS_THUMBNAIL_IMAGE}
     * {@link #PARSE_OPTIONS_ROTATION}.
     *
     * @return True if the image header and exif data could be parsed
     * and read, may return false in case the header or exif data is
     * corrupt in some way. If the thumbnail image position parsing
     * is set, this method return false if a valid position could not
     * be determined.
     * May also still return true if the rotation parsing
     * failed. In this case, array index 2 will be set to -1.
     * @throws IOException If a read could not be done for some reason.
     */
    public boolean decodeHeader(InputStream inputStream, int[] resultData,
            int parseOptions) throws IOException {
        // header counts the bytes read since the start of the stream. It must track every read,
        // because the later reset() and skip(header) calls depend on it.
        int header = 0;
        int marker = 0;
        int skip = 0;
        int thumbnailOffset = -1;
        // True means no exif data is wanted or an exif segment has already parsed. Until then,
        // further APP1 segments are still tried, and reaching a frame header returns false.
        boolean parseExif = (parseOptions & (PARSE_OPTIONS_ROTATION
                | PARSE_OPTIONS_THUMBNAIL_IMAGE)) == 0;

        if (inputStream == null) {
            throw new IllegalArgumentException("Stream is null");
        }

        //Check if first bytes is JPEG SOI
        if ((inputStream.read() & 0xFF) == M_START && (inputStream.read() & 0xFF) == M_SOI) {
            header += 2;
        } else {
            return false;
        }

        for (;;) {
            marker = 0;
            // Reads the 0xFF prefix and any fill bytes up to the marker code. Seventeen
            // consecutive 0xFF bytes throw.
            for (int i = 0; i <= 16; i++) {
                marker = inputStream.read() & 0xFF;
                ++header;
                if (marker != 0xFF) {
                    break;
                }
                if (i == 16) {
                    throw new IOException("Too many padding bytes.");
                }
            }
            skip = (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF);
            header += 2;
            // The length includes its own two bytes, so anything below 2 is invalid, and skip - 2
            // is the payload size.
            if (skip < 2) {
                throw new IOException("Invalid marker.");
            }

            switch (marker) {
                case M_SOF0: //Baseline
                case M_SOF1: //Extended sequential, Huffman
                case M_SOF2: // Progressive, Huffman
                case M_SOF3: // Lossless, Huffman
                case M_SOF5:
                case M_SOF6:
                case M_SOF7:
                case M_SOF8:
                case M_SOF9: // Extended sequential, arithmetic
                case M_SOFA: // Progressive, arithmetic
                case M_SOFB: // Lossless, arithmetic
                case M_SOFD:
                case M_SOFE:
                case M_SOFF:
                    if (!parseExif) {
                        return false;
                    }
                    // The frame header holds precision (1 byte), then height (2) and width (2),
                    // with height first.
                    if ((parseOptions & PARSE_OPTIONS_SOURCE_SIZE) != 0) {
                        // SOF indicates start of frame struct.
                        if (skipFully(inputStream, 1) != 1) { //precision
                            throw new IOException("End of File.");
                        }

                        resultData[1] = (inputStream.read() & 0xFF) << 8
                                | (inputStream.read() & 0xFF); //Height
                        resultData[0] = (inputStream.read() & 0xFF) << 8
                                | (inputStream.read() & 0xFF); //Width

                    }
                    // The thumbnail is positioned only once the frame header is reached, by
                    // rewinding to the mark and skipping to the absolute offset found by
                    // parseExif.
                    if ((parseOptions & PARSE_OPTIONS_THUMBNAIL_IMAGE) != 0) {
                        inputStream.reset();
                        if (skipFully(inputStream, thumbnailOffset) != thumbnailOffset) {
                            throw new IOException("End of File.");
                        }
                    }
                    return true;
                // A scan or end of image before any frame header means no size could be read.
                case M_EOI:
                    return false;
                case M_SOS:
                    return false;
                case M_EXIF:
                    if (parseExif) {
                        break;
                    }
                    // header is the payload offset of this APP1 segment, which is also where the
                    // exif identifier starts.
                    int exifBlockStart = header;
                    int[] outData = new int[2];
                    if (parseExif(inputStream, header, outData, parseOptions)) {
                        parseExif = true;
                        if ((parseOptions & PARSE_OPTIONS_ROTATION) != 0) {
                            resultData[2] = outData[0];
                        }

                        if ((parseOptions & PARSE_OPTIONS_THUMBNAIL_IMAGE) != 0) {
                            if (outData[1] < 0) {
                                return false;
                            }
                            thumbnailOffset = outData[1];
                        }
                    }

                    // parseExif reads an unknown amount and may reset the stream. Rewinding and
                    // skipping back to the payload start lets the common skip below work for every
                    // segment.
                    inputStream.reset();

                    if (skipFully(inputStream, exifBlockStart) != exifBlockStart) {
                        throw new IOException("End of File.");
                    }
                    break;
                default: // defaults to no-op
            }
            if (skip - 2 != skipFully(inputStream, skip - 2)) {
                throw new IOException("End of File.");
            }

            header += skip - 2;
        }
    }

    /**
     * Skips until count bytes are passed or the stream ends, returning the number skipped.
     */
    private long skipFully(InputStream inputStream, long count) throws IOException {
        long skipped = 0;
        while (skipped < count) {
            long n = inputStream.skip(count - skipped);
            if (n <= 0) {
                if (inputStream.read() == -1) {
                    break;
                }
                n = 1;
            }
            skipped += n;
        }
        return skipped;
    }

    /**
     * At end of stream, read() gives -1, which & 0xFF turns into 0xFF instead of an exception.
     */
    private int read16(InputStream inputStream, int format) throws IOException {
        if (format == BIG_ENDIAN) {
            return (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF);
        }
        return (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
    }

    private int read32(InputStream inputStream, int format) throws IOException {
        if (format == BIG_ENDIAN) {
            return (inputStream.read() & 0xFF) << 24 | (inputStream.read() & 0xFF) << 16
                    | (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF);
        }
        return (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8
                | (inputStream.read() & 0xFF) << 16 | (inputStream.read() & 0xFF) << 24;
    }

    /**
     * startOffset is the stream offset of the exif identifier. outData[0] is the rotation and
     * outData[1] the absolute thumbnail offset; each one that is requested starts at -1.
     */
    private boolean parseExif(InputStream inputStream, int startOffset, int[] outData,
            int parseOptions) throws IOException {
        boolean rotationSet = (parseOptions & PARSE_OPTIONS_ROTATION) == 0;
        boolean thumbnailSet = (parseOptions & PARSE_OPTIONS_THUMBNAIL_IMAGE) == 0;
        if (!rotationSet) {
            outData[0] = -1;
        }
        if (!thumbnailSet) {
            outData[1] = -1;
        }
        byte[] codeBuf = new byte[EXIF_IDENTIFIER_CODE_SIZE];

        if (inputStream.read(codeBuf) != EXIF_IDENTIFIER_CODE_SIZE) {
            return false;
        }

        int tiffHeaderStart = startOffset + EXIF_IDENTIFIER_CODE_SIZE;

        if (codeBuf[0] != EXIF_IDENTIFIER_CODE[0] || codeBuf[1] != EXIF_IDENTIFIER_CODE[1]
                || codeBuf[2] != EXIF_IDENTIFIER_CODE[2]
                || codeBuf[3] != EXIF_IDENTIFIER_CODE[3]
                || codeBuf[4] != EXIF_IDENTIFIER_CODE[4]) {
            return false;
        }

        //Read TIFF header
        int byteOrder = (inputStream.read() & 0xFF) << 8 | (inputStream.read() & 0xFF);
        if (!(byteOrder == BIG_ENDIAN || byteOrder == LITTLE_ENDIAN)) {
            return false;
        }
        if (skipFully(inputStream, 2) != 2) { //TIFF marker
            throw new IOException("End of File.");
        }

        int ifdOffset = read32(inputStream, byteOrder);

        // IFD offsets count from the start of the TIFF header. Eight bytes past that start have
        // already been read, so the usual offset of 8 needs no skip.
        if (ifdOffset > TIFF_HEADER_SIZE) {
            if (skipFully(inputStream, ifdOffset - TIFF_HEADER_SIZE) !=
                    ifdOffset - TIFF_HEADER_SIZE) {
                throw new IOException("End of File.");
            }
        }

        int numberOfEntries = read16(inputStream, byteOrder);

        // Stops at the orientation tag. The entries left over stay counted in numberOfEntries for
        // the skip below.
        while (numberOfEntries > 0 && !rotationSet) {
            --numberOfEntries;

            // 2 bytes for tag.
            int tag = read16(inputStream, byteOrder);

            // 2 bytes for format.
            // 4 bytes for components.
            if (skipFully(inputStream, 6) != 6) {
                throw new IOException("End of File.");
            }

            // 4 bytes for value.
            int value = read32(inputStream, byteOrder);

            // read jpeg orientation data.
            if (tag == TAG_JPG_ORIENTATION && !rotationSet) {
                rotationSet = true;
                // A SHORT value sits in the first two bytes of the value field. Example:
                // big-endian bytes 00 06 00 00 read as 0x00060000, and >> 16 gives 6.
                value = getShortFromLong(value, byteOrder);
                switch (value) {
                    case VALUE_ORIENTATION_LEFT_BOTTOM:
                        outData[0] = Constants.ROTATION_270;
                        break;
                    case VALUE_ORIENTATION_RIGHT_TOP:
                        outData[0] = Constants.ROTATION_90;
                        break;
                    case VALUE_ORIENTATION_TOP_LEFT:
                        outData[0] = Constants.ROTATION_0;
                        break;
                    case VALUE_ORIENTATION_BOTTOM_RIGHT:
                        outData[0] = Constants.ROTATION_180;
                        break;
                    default:
                        Log.w("PICNIC", "None supported image orientation: " + value);
                }
            }
        }

        // The next-IFD offset follows the last entry, so the unread entries are skipped first, 12
        // bytes each.
        if (!thumbnailSet) {
            // Skip the remaining entries of the first IFD.
            if (skipFully(inputStream, numberOfEntries
                    * IFD_INTEROPERABILITY_FIELD_SIZE) != numberOfEntries
                    * IFD_INTEROPERABILITY_FIELD_SIZE) {
                throw new IOException("End of File.");
            }

            // Offset to the next IFD, which holds the thumbnail data.
            ifdOffset = read32(inputStream, byteOrder);
            // Zero means there is no second IFD, and so no thumbnail.
            if (ifdOffset == 0) {
                return false;
            }

            // Rewinding to the mark at the image start lets the IFD be reached by an absolute
            // skip, even if it lies before the current position.
            inputStream.reset();

            int startOfIfd = tiffHeaderStart + ifdOffset;

            if (skipFully(inputStream, startOfIfd) != startOfIfd) {
                throw new IOException("End of File.");
            }

            numberOfEntries = read16(inputStream, byteOrder);

            while (numberOfEntries > 0 && !thumbnailSet) {
                --numberOfEntries;
                // 2 bytes for tag.
                int tag = read16(inputStream, byteOrder);

                // 2 bytes for format.
                // 4 bytes for components.
                if (skipFully(inputStream, 6) != 6) {
                    throw new IOException("End of File.");
                }

                // 4 bytes for value.
                int value = read32(inputStream, byteOrder);

                //read thumbnail jpeg offset.
                if (tag == TAG_JPG_THUMB_OFFSET && !thumbnailSet) {
                    thumbnailSet = true;
                    //Offset from beginning of the TIFF header.
                    outData[1] = tiffHeaderStart + value;
                }
            }
        }

        // Also true when no thumbnail was requested, so rotation-only parsing succeeds even
        // without an orientation tag.
        return thumbnailSet;
    }

    /**
     * Example in little-endian order: bytes 06 00 00 00 read as 6, and & 0xFFFF keeps 6.
     */
    private int getShortFromLong(int value, int format) {
        if (format == BIG_ENDIAN) {
            return value >> 16;
        }
        return value & 0xFFFF;
    }
}
