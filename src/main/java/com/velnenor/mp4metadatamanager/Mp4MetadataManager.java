package com.velnenor.mp4metadatamanager;

import android.os.StatFs;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads and writes the Sony specific metadata of an MP4 video file: the SVMF 
 * uuid box (kept as raw bytes) and the SOMC uuid box (parsed into a list of 
 * metadata elements). Changes are written to the file on commit().
 */
public class Mp4MetadataManager {

    /**
     * Creates a manager for the MP4 file at the supplied path. The file must 
     * exist and be readable and writable. A file without SOMC metadata is 
     * accepted.
     * @param file the absolute path of the file
     * @return a manager for the file
     * @exception FileNotFoundException in case no file exists at the supplied path.
     * @exception IllegalArgumentException in case the path is null, is not a file, 
     * could not be read or written, or the file could not be parsed.
     * @exception IOException in case reading the file failed.
     * @see release
     */
    public static Mp4MetadataManager create(String file) throws IllegalArgumentException, FileNotFoundException, IOException {
        // new File(null) would throw NullPointerException, so null is reported as
        // IllegalArgumentException instead.
        if (file == null) {
            throw new IllegalArgumentException();
        }
        return new Mp4MetadataManager(file);
    }

    /**
     * Opens and parses the file at the supplied path.
     * @param file the absolute path of the file
     * @exception FileNotFoundException in case no file exists at the supplied path.
     * @exception IllegalArgumentException in case the path is not a file, could not 
     * be read or written, or the file could not be parsed.
     * @exception IOException in case reading the file failed.
     */
    private Mp4MetadataManager(String file) throws FileNotFoundException, IOException, IllegalArgumentException {
        mPath = file;
        File sourceFile = new File (mPath);
        // Existence is checked first so that a missing file gives FileNotFoundException rather
        // than IllegalArgumentException.
        if (!sourceFile.exists()) {
            throw new FileNotFoundException("File: " + mPath + " is not to be found");
        }
        if (!sourceFile.isFile()) {
            throw new IllegalArgumentException("File: " + mPath + " is not a file");
        }
        if (!sourceFile.canRead()){
            throw new IllegalArgumentException("No permissions to read file: " + mPath);
        }
        if (!sourceFile.canWrite()){
            throw new IllegalArgumentException("No permissions to write to file: " + mPath);
        }
        // Used as the parse bound and as the append position; commit keeps it in step with the
        // file.
        mFileSize = sourceFile.length();
        // Opened read-write because commit writes through this same handle.
        mRandAccFile = new RandomAccessFile(sourceFile, "rw");

        // Parse right away so that the getters can answer from memory:
        try {
            parseFile();
        } catch (ParserException pe) {
            Logger.e(TAG, "Constructor failed while parsing: " + mPath + " for Sony specific metadata: " + pe.toString());
            pe.printStackTrace();
            // Closes the handle before rethrowing, since the caller gets no manager to release.
            mRandAccFile.close();
            mRandAccFile = null;
            throw new IllegalArgumentException("File could not be parsed", pe);
        } catch (IOException ioe) {
            mRandAccFile.close();
            mRandAccFile = null;
            throw ioe;
        } catch (IllegalArgumentException iae) {
            mRandAccFile.close();
            mRandAccFile = null;
            throw iae;
        }
    }

    /**
     * The SOMC metadata version that this library writes.
     * @see getSomcMetadataVersion
     */
    public static final long MANAGER_VERSION = 2L;

    private long mFileSize;             // The current size of the file, used to find where to append metadata.
    private RandomAccessFile mRandAccFile;  // The file used for parsing and writing.
    private String mPath;               // The absolute path of the file.
    
    private BoxSvmfMetadata mSvmfMetadata = null;
    private BoxSomcMetadata mSomcMetadata = null;

    /**
     * Closes the underlying file. The manager can't commit after this.
     */
    public synchronized void release() {
        if (mRandAccFile != null) {
            try {
                mRandAccFile.close();
            } catch (IOException ioe) {
                Logger.e(TAG, "release - Error closing the random access file, strange");
            } finally {
                // Nulled even when close failed, so commit is refused either way.
                mRandAccFile = null;
            }
        }
    }

    /**
     * Walks all top level boxes of the file and picks up the SVMF and SOMC 
     * metadata boxes.
     * @exception ParserException in case the file could not be parsed.
     */
    private synchronized void parseFile() throws ParserException, IOException {
        long offsetFwd = 0;
        mRandAccFile.seek(offsetFwd);
        BoxInfo boxInfo;
        // Each branch must leave the file pointer at the end of its box. Otherwise the next header
        // is read from the middle of a box.
        while (mRandAccFile.getFilePointer() < mFileSize) {
            // mFileSize bounds a box whose size field is 0, which extends to the end.
            boxInfo = getNextBoxInfo(mRandAccFile, mFileSize);
            // Only a BoxInfoUuid compares equal to a UUID, so boxes of any other type always fall
            // through to the else branch.
            if (boxInfo.equals(sBoxIdUuidSvmf)) {
                // Only one SVMF metadata box is allowed:
                if (mSvmfMetadata != null) {
                    String msg = "We've already found one SVMF metadata box at: " + mSvmfMetadata.getOffset() + ", and now another one at: " + boxInfo.getOffset() + ", file is corrupt!";
                    Logger.e(TAG, msg);
                    throw new ParserException(msg);
                }
                // Records only the offsets and sizes; the payload is skipped, not read.
                mSvmfMetadata = BoxSvmfMetadata.parse(mRandAccFile, boxInfo);
            } else if (boxInfo.equals(sBoxIdUuidSomd)) {
                // Only one SOMC metadata box is allowed:
                if (mSomcMetadata != null) {
                    String msg = "We've already found one SOMC metadata box at: " + mSomcMetadata.getOffset() + ", and now another one at: " + boxInfo.getOffset() + ", file is corrupt!";
                    Logger.e(TAG, msg);
                    throw new ParserException(msg);
                }
                // Reads every element and leaves the pointer at the end of the box.
                mSomcMetadata = BoxSomcMetadata.parse(mRandAccFile, boxInfo); 
            } else {
                // Not of interest, move on to the next box:
                skipToNextBox(mRandAccFile, boxInfo);
            }
        }
    }

    /**
     * Reads the payload of the SVMF box from the file.
     * @return the payload, flipped and ready to be read; null if there is no 
     * SVMF metadata or if reading failed.
     */
    public synchronized ByteBuffer getSvmfMetadata() {
        if (mSvmfMetadata == null) {
            return null;
        }
        // Data set but not yet committed is held in memory, not in the file:
        if (mSvmfMetadata.isDirty()) {
            ByteBuffer pending = mSvmfMetadata.getNewData();
            return pending != null ? pending.duplicate() : null;
        }
        long offset = mSvmfMetadata.getPayloadOffset();
        long payloadSize = mSvmfMetadata.getPayloadSize();
        // ByteBuffer.allocate takes an int, so payloads above 2^31-1 bytes can't be returned.
        if (payloadSize < 0 || payloadSize > s32BitSignedMaxValue) {
            Logger.e(TAG, "getSvmfMetadata - Payload size can't be held in a buffer, payloadSize: " + payloadSize + ", mFileSize: " + mFileSize);
            return null;
        }
        ByteBuffer ret = ByteBuffer.allocate((int) payloadSize);
        try {
            FileChannel inChannel = mRandAccFile.getChannel();
            // The positional read leaves the RandomAccessFile's file pointer where it was.
            inChannel.read(ret, offset);
            // After the flip the position is 0 and the limit is the number of bytes read.
            ret.flip();
        } catch (NonReadableChannelException nree) {
            Logger.e(TAG, "getSvmfMetadata - Error reading file to mem, not opened as READ");
            return null;
        } catch (ClosedChannelException cce) {
            Logger.e(TAG, "getSvmfMetadata - Error channel is closed");
            return null;
        } catch (IllegalArgumentException iae) {
            Logger.e(TAG, "getSvmfMetadata - Error reading file to mem as some arguments are erroneous, offset: " + offset + ", payloadSize: " + payloadSize + ", mFileSize: " + mFileSize);
            return null;
        } catch (IOException ioe) {
            Logger.e(TAG, "getSvmfMetadata - Error reading file as an IO Exception occurred, toString: " + ioe.toString() + ", message: " + ioe.getMessage());
            return null;
        }

        return ret;
    }

    /**
     * Sets new SVMF metadata. The buffer is flipped by this method. Passing 
     * null drops the SVMF metadata box. Call commit() to write the change.
     * @param newSvmfData the new SVMF payload, or null
     * @exception IllegalArgumentException if the supplied buffer holds nothing to read.
     * @see commit
     */
    public synchronized void setSvmfMetadata(ByteBuffer newSvmfData) throws IllegalArgumentException {
        if (newSvmfData != null) {
            int pos1 = newSvmfData.limit();
            int pos2 = newSvmfData.position();
            // flip() makes the written part readable. Example: position 10, limit 16 becomes
            // position 0, limit 10. An already flipped buffer with position 0 and limit 10 ends
            // with limit 0, which the branch below undoes.
            newSvmfData.flip();
            int pos3 = newSvmfData.limit();
            int pos4 = newSvmfData.position();
            // A limit of 0 before the flip means the position was 0 as well, so there is nothing
            // at all to read.
            if (pos1 == 0 && pos3 == 0) {
                String msg = "setSvmfMetadata - Nothing to be read from the supplied buffer, limit: " + pos1 + ", limitAfter: " + pos3 + "position: " + pos2 + "positionAfter: " + pos4;
                Logger.e(TAG, msg);
                throw new IllegalArgumentException(msg);
            }
            // The buffer had already been flipped, so restore its limit after our flip():
            if (pos1 != 0 && pos3 == 0 && pos4 == 0) {
                newSvmfData.limit(pos1);
            }
        }

        // setNewData takes the payload size from the limit. That equals the readable bytes because
        // the position is now 0.
        if (mSvmfMetadata != null) {
            // Replace (or drop) the existing data, which marks the box dirty:
            mSvmfMetadata.setNewData(newSvmfData);
        } else if (newSvmfData != null) {
            // No SVMF metadata yet, create a new box:
            mSvmfMetadata = new BoxSvmfMetadata().setNewData(newSvmfData);
        }
    }

    /**
     * Gets the version of the SOMC metadata.
     * @return SOMC metadata version
     * @throws NoSuchFieldException in case there is no SOMC metadata or it has no version.
     */
    public synchronized long getSomcMetadataVersion() throws NoSuchFieldException {
        if (mSomcMetadata == null) {
            throw new NoSuchFieldException("Can't return a version of SOMC metadata as there was no SOMC metadata in the file: (" + mPath + ")!");
        } 
        return mSomcMetadata.getVersion();
    }

    /**
     * Gets the SOMC metadata elements.
     * @return the elements in the order they appear in the file, or null if there is no SOMC metadata.
     * @see setSomcMetadata
     */
    public synchronized List<SomcMetadata> getSomcMetadata() {
        // Returns the box's own list, not a copy. Changing it neither marks the box dirty nor
        // updates its payload size, so pass it back through setSomcMetadata before commit.
        return mSomcMetadata != null ? mSomcMetadata.getElements() : null;
    }

    /**
     * Sets the SOMC metadata elements. Passing null drops the SOMC metadata box. 
     * Call commit() to write the change.
     * @param list the new list of elements
     * @exception IllegalArgumentException in case the list of elements was non-null but empty.
     * @see getSomcMetadata
     * @see commit
     */
    public synchronized void setSomcMetadata(List<SomcMetadata> list) throws IllegalArgumentException {
        if (mSomcMetadata != null) {
            // Replace (or drop) the existing elements, which marks the box dirty:
            mSomcMetadata.setElements(list);
        } else if (list == null) {
            // There is no SOMC metadata to delete:
            return;
        } else {
            // No SOMC metadata yet, create a new box:
            mSomcMetadata = new BoxSomcMetadata().setElements(list);
        }
        // Every set stamps this library's version, which marks the box dirty when the parsed
        // version differed.
        mSomcMetadata.setVersion(MANAGER_VERSION);
    }

    /**
     * Writes the pending changes to the file, first the SVMF metadata and 
     * then the SOMC metadata.
     * @exception IOException in case of IO errors, if the manager has been 
     * released or if the written data didn't match the expected sizes.
     */
    public synchronized void commit() throws IOException {
        // release() sets the file to null, so a released manager refuses to commit.
        if (mRandAccFile == null) {
            Logger.e(TAG, "commit - The file that is used for writing is null probably because release() has been called on this manager! Need to reinstantiate.");
            throw new IOException("commit - The file that is used for writing is null probably because release() has been called on this manager! Need to reinstantiate.");
        }
        // SVMF is committed first because it can move the SOMC box and mark it dirty, and because
        // commitSomcMetadata places the SOMC box right behind the SVMF box. Reversing the order
        // would write the SOMC box at a stale offset.
        if (isSvmfMetadataDirty()) {
            commitSvmfMetadata();
        }
        if (isSomcMetadataDirty()) {
            commitSomcMetadata();
        }
    }

    /**
     * Writes or drops the SVMF metadata box. Moves the SOMC metadata box 
     * along when its position changes.
     * @see commit
     */
    private void commitSvmfMetadata() throws IOException {
        // Null new data means the caller dropped the box. A box that was never written only has to
        // be forgotten.
        if (mSvmfMetadata.getNewData() == null) {
            // Delete metadata:
            if (!isSvmfMetadataNew()) {
                // Truncate the file at the start of the SVMF box:
                mFileSize = mSvmfMetadata.getOffset();
                // Everything from the SVMF box on is cut off, including a SOMC box behind it. That
                // box is written back from memory in commitSomcMetadata.
                mRandAccFile.setLength(mFileSize);
                if (mSomcMetadata != null) {
                    // The SOMC metadata box must be rewritten where the SVMF box was:
                    mSomcMetadata.setOffset(mFileSize);
                    // Marks the box dirty so that commit writes it even when its elements did not
                    // change.
                    mSomcMetadata.setDirty();
                }
            }
            // With no SVMF box left, commitSomcMetadata places the SOMC box by its own offset,
            // which was just set to the cut point.
            mSvmfMetadata = null;
        } else {
            int size = sSizeStandardHeader;

            // Header of SVMF box:
            size += sSizeUuidField;
            // Example: a 100 byte payload gives 8 + 16 + 100 = 124 bytes with a 24 byte header. A
            // 5,000,000,000 byte payload exceeds the 32-bit size field, so 8 more header bytes
            // give 5,000,000,032 with a 32 byte header.
            long svmfSize = size + mSvmfMetadata.getPayloadSize();
            if (svmfSize > s32BitUnsignedMaxValue) {
                size += sSizeLargeSizeField;
                svmfSize += sSizeLargeSizeField;
            }
            // Where do we put this box in the file? Let's find out:
            long boxOffset;
            if (isSvmfMetadataNew()) {
                // The new SVMF box takes the existing SOMC box's offset and overwrites that box.
                // The SOMC box is moved behind it further down and rewritten from its in-memory
                // elements, so no SOMC bytes need to survive in the file.
                if (mSomcMetadata != null && 
                        !isSomcMetadataNew()) {
                    // Put the new SVMF box where the existing SOMC box starts:
                    boxOffset = mSomcMetadata.getOffset();
                } else {
                    // Append at the end:
                    boxOffset = mFileSize;
                }
            } else {
                // An existing box is rewritten at its old offset. If its size changed, the SOMC
                // box behind it is moved below.
                boxOffset = mSvmfMetadata.getOffset();
            }
            // For a new box both offsets start at 0, so these setters just store the values.
            // Afterwards getHeaderSize() returns size and getSize() returns svmfSize, which
            // serialize writes into the header.
            mSvmfMetadata.setOffset(boxOffset);
            mSvmfMetadata.setPayloadOffset(size + boxOffset);
            mSvmfMetadata.serialize(mRandAccFile, mPath);
            // This also drops the pending buffer. Later reads go through getSvmfMetadata, which
            // reads from the file at the payload offset.
            mSvmfMetadata.clearDirty();
            long existingSvmfEndOffset = (boxOffset + svmfSize);
            // The pointer must land exactly on the computed end; otherwise the header written and
            // the offsets recorded disagree.
            if (mRandAccFile.getFilePointer() != existingSvmfEndOffset) {
                String msg = "commitSvmf - Didn't write as many SVMF bytes as we thought we would! File pointer: " + mRandAccFile.getFilePointer() + ", calculated file pointer: " + existingSvmfEndOffset + ", calc - real: " + (existingSvmfEndOffset - mRandAccFile.getFilePointer());
                Logger.e(TAG, msg);
                throw new IOException(msg);
            }
            // An existing SOMC box must directly follow the SVMF box, move it if it doesn't:
            if (mSomcMetadata != null && 
                    !isSomcMetadataNew()) {
                // Only the offset changes here. commitSomcMetadata then writes the box at the SVMF
                // box's end, because mSvmfMetadata is non-null.
                if (mSomcMetadata.getOffset() != existingSvmfEndOffset) {
                    mSomcMetadata.setOffset(existingSvmfEndOffset);
                    mSomcMetadata.setDirty();
                }
            } else {
                // The file now ends with the SVMF box:
                mFileSize = existingSvmfEndOffset;
                // This cuts off whatever a previously larger SVMF box left behind. A new SOMC box
                // is then appended at this same end.
                mRandAccFile.setLength(existingSvmfEndOffset);
            }
        }
    }

    /**
     * Writes or drops the SOMC metadata box.
     * @see commit
     */
    private void commitSomcMetadata() throws IOException {
        // Null elements mean the caller dropped the box. A box never written is only forgotten;
        // otherwise the file is cut at the box's start.
        if (mSomcMetadata.getElements() == null) {
            // Delete metadata by truncating the file at the start of the SOMC box:
            if (!isSomcMetadataNew()) {
                mFileSize = mSomcMetadata.getOffset();
                mRandAccFile.setLength(mFileSize);
            }
            mSomcMetadata = null;
        } else {
            int size = 0;

            // Header of SOMD box:
            size += sSizeStandardHeader;
            size += sSizeUuidField;
            // Same header rule as for SVMF: 24 bytes, or 32 once the total exceeds 4294967295.
            long somdSize = size + mSomcMetadata.getPayloadSize();
            if (somdSize > s32BitUnsignedMaxValue) {
                size += sSizeLargeSizeField;
                somdSize += sSizeLargeSizeField;
            }
            // The SOMC box follows the SVMF box if there is one, otherwise it stays 
            // where it is or is appended at the end:
            long boxOffset;
            if (mSvmfMetadata != null) {
                // getSize() is header plus payload because the SVMF offsets are known by now,
                // either from parsing or from commitSvmfMetadata.
                boxOffset = mSvmfMetadata.getOffset() + mSvmfMetadata.getSize();
            } else if (mSomcMetadata.getOffset() != 0) {
                boxOffset = mSomcMetadata.getOffset();
            } else {
                boxOffset = mFileSize;
            }
            mSomcMetadata.setOffset(boxOffset);
            mSomcMetadata.setPayloadOffset(size + boxOffset);
            mSomcMetadata.serialize(mRandAccFile);
            mSomcMetadata.clearDirty();
            // Cut off what remains of a previously larger box:
            if (mRandAccFile.getFilePointer() < mFileSize) {
                mRandAccFile.setLength(mRandAccFile.getFilePointer());
            }
            // From here on the SOMC box is taken to be the last box of the file.
            mFileSize = mRandAccFile.getFilePointer();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the file for a manager whose caller never called release().
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private boolean isSvmfMetadataDirty() {
        return mSvmfMetadata != null && mSvmfMetadata.isDirty();
    }

    // A box that doesn't exist in the file yet has no header size.
    private boolean isSvmfMetadataNew() {
        // A box made by setNewData has both offsets 0 and therefore header size 0. A box read from
        // the file or already written has the size of its uuid header.
        return mSvmfMetadata != null && mSvmfMetadata.getHeaderSize() == 0 && mSvmfMetadata.isDirty();
    }

    private boolean isSomcMetadataDirty() {
        return mSomcMetadata != null && mSomcMetadata.isDirty();
    }

    private boolean isSomcMetadataNew() {
        return mSomcMetadata != null && mSomcMetadata.getHeaderSize() == 0 && mSomcMetadata.isDirty();
    }

    /**
     * Standard header: a 32-bit size followed by the 32-bit 4CC.
     */
    private static final int sSizeStandardHeader = 8;
    /**
     * Extra 64-bit size that follows the 4CC when the 32-bit size field is 1.
     */
    private static final int sSizeLargeSizeField = 8;
    /**
     * The 16 byte UUID that follows the header of a uuid box.
     */
    private static final int sSizeUuidField = 16;

    private static final long s64BitSignedMaxValue = Long.MAX_VALUE;
    // Largest value that fits the 32-bit unsigned size field of a box:
    private static final long s32BitUnsignedMaxValue = 4294967295L;
    private static final long s32BitSignedMaxValue = Integer.MAX_VALUE;

    /**
     * Header information of a box: its offset in the file, its total size 
     * (header + payload), its 4CC id and its header size in bytes.
     */
    private static class BoxInfo {
        protected long mId;            // The ID of the box
        protected long mSize;          // The total size of the box in bytes, i.e. header + payload
        protected int mHeaderSize;     // The size of the box header; set by the caller when it isn't the standard 8 bytes
        protected long mOffset;        // The file offset of the first byte of the box

        public BoxInfo() {
            this(0, 0, 0);
        }

        /**
        * Assumes an 8 byte header; call setHeaderSize afterwards if it differs.
        * @param boxId The box's ID.
        * @param boxSize The box's size.
        * @param boxOffset The box's offset in the file.
        */
        public BoxInfo(long boxId, long boxSize, long boxOffset) {
            mId = boxId;
            mSize = boxSize;
            mHeaderSize = sSizeStandardHeader;
            mOffset = boxOffset;
        }

        public long getId() {
            return mId;
        }

        public long getSize() {
            return mSize;
        }

        public long getOffset() {
            return mOffset;
        }

        public void setHeaderSize(int numBytes) {
            mHeaderSize = numBytes;
        }

        public int getHeaderSize() {
            return mHeaderSize;
        }

        /**
        * @return the size of the box less the header size, or 0 if the box is smaller than its header.
        */
        public long getPayloadSize() {
            // Example: a uuid box of 124 bytes with a 24 byte header has a 100 byte payload. A
            // size below the header size gives 0 rather than a negative value.
            return mSize >= mHeaderSize ? mSize - mHeaderSize : 0;
        }

        /**
        * @param otherBoxId the box ID to compare with.
        * @return true if this box has the supplied box ID.
        */
        public boolean equals(long otherBoxId) {
            return (mId == otherBoxId);
        }

        /**
        * @return true if 'other' is a BoxInfo with the same id as this.
        */
        @Override
        public boolean equals(Object other) {
            return this == other ? true : (other instanceof BoxInfo) ? (mId == ((BoxInfo) other).getId()) : false;
        }

        @Override
        public int hashCode() {
            // Returns a constant so that equal objects share a hash code. With assertions enabled,
            // any call fails.
            assert false : "hashCode not implemented";
            return 666;
        }
    }

    /**
     * BoxInfo for uuid boxes, also holding the box's UUID.
     */
    private static class BoxInfoUuid extends BoxInfo {
        private UUID mUuid;

        public BoxInfoUuid(long boxId, long boxSize, long boxOffset, UUID uuid) throws IllegalArgumentException { 
            super(boxId, boxSize, boxOffset);
            if (uuid == null) {
                throw new IllegalArgumentException("UUID parameter can not be null!");
            }
            mUuid = UUID.fromString(uuid.toString());
        }

        public UUID getUuid() {
            return mUuid;
        }

        /**
        * @return true if 'other' is a BoxInfoUuid or a UUID with the same UUID as this.
        */
        @Override
        public boolean equals(Object other) {
            // Matches another BoxInfoUuid or a bare UUID; that is what parseFile's comparison
            // against a UUID relies on.
            return this == other ? true : (other instanceof BoxInfoUuid) ? (mUuid.equals(((BoxInfoUuid)other).getUuid())) : (other instanceof UUID) ? (mUuid.equals(other)) : false;
        }

        @Override
        public int hashCode() {
            assert false : "hashCode not implemented";
            return 666;
        }
    }

    /**
     * Reads the header of the next box, leaving the file pointer at the 
     * start of its payload.
     * @param raFile the file to read from
     * @param fileSize the offset where the enclosing data ends, used for boxes of size 0
     * @return a BoxInfoUuid for uuid boxes, a BoxInfo otherwise
     * @exception ParserException in case the header is inconsistent or the file ended in it.
     * @exception IOException in case of general IO errors. 
     */
    private static BoxInfo getNextBoxInfo(RandomAccessFile raFile, long fileSize) throws ParserException, IOException {
        int readBytes = 0;
        long boxOffset = raFile.getFilePointer();
        BoxInfo boxInfo;
        try {
            long boxSize = readUInt32(raFile);
            readBytes += 4;
            long boxId = readUInt32(raFile);
            // readBytes ends as the header size: 8, plus 8 for a 64-bit size, plus 16 for a UUID,
            // so 8, 16, 24 or 32.
            readBytes += 4;

            // Size 1 means the real size is in the 64-bit field that follows the 4CC.
            if (boxSize == 1) {
                // The real size follows as a 64-bit field:
                boxSize = readULong64(raFile);
                if (boxSize < 0) {
                    Logger.e(TAG, "getNextBoxInfo - Parsed a box's size to greater than 2^63-1 (~= 9,2 exabytes) which we do NOT support!");
                }
                readBytes += sSizeLargeSizeField;
            } else if (boxSize == 0) {
                // The box extends to the end:
                boxSize = fileSize - boxOffset;
            } else if (boxSize < sSizeStandardHeader) {
                // Box size must be at least the size of the mp4 box's header
                throw new ParserException("Next box is smaller than allowed (boxSize = " + boxSize + ")");
            }
            if (boxId == sBoxIdUuid) {
                // The UUID of a uuid box follows the header:
                BoxInfoUuid boxInfoUuid = new BoxInfoUuid(boxId, boxSize, boxOffset, getUuidBoxId(raFile));
                boxInfo = boxInfoUuid;
                readBytes += sSizeUuidField;
            } else {
                boxInfo = new BoxInfo(boxId, boxSize, boxOffset);
            }
        } catch (EOFException eofe) {
            // A header cut short counts as corruption, which the constructor reports as
            // IllegalArgumentException.
            throw new ParserException("File ended abruptly in a box's header! File is corrupt!");
        }
        // This overrides the 8 byte default set by the constructors.
        boxInfo.setHeaderSize(readBytes);
        return boxInfo;
    }

    /**
     * Reads the 16 byte UUID of a uuid box.
     * @param raFile mp4 file to read the box UUID from.
     * @exception IOException in case of general IO errors. 
     * @return the UUID of the box.
     */	
    private static UUID getUuidBoxId(RandomAccessFile raFile) throws ParserException, IOException {
        // Java evaluates arguments left to right, so the first eight bytes become the most
        // significant bits.
        return new UUID(readULong64(raFile), readULong64(raFile));
    }

    /**
     * Skips forward in the file, at most to its end.
     * @param raFile the file to skip in.
     * @param numBytes the number of bytes to skip.
     * @exception ParserException in case too many bytes are to be skipped.
     * @return the number of bytes that were skipped.
     */
    private static long skip(RandomAccessFile raFile, long numBytes) throws ParserException, IOException {
        long value = 0;
        if (numBytes > Long.MAX_VALUE) {
            Logger.e(TAG, "skip - Trying to skip a too large number of bytes!");
            throw new ParserException("skip - Trying to skip a too large number of bytes!");
        }
        if (numBytes <= 0) {
            return value;
        }
        long curPos = raFile.getFilePointer();
        long destPos = curPos + numBytes;
        // Clamped to the file end, so the caller learns about a short file from the returned
        // count.
        if (destPos > raFile.length()) {
            destPos = raFile.length();
        }
        raFile.seek(destPos);
        value = raFile.getFilePointer() - curPos;
        return value;
    }

    /**
     * Moves the file pointer to the end of the supplied box.
     * @param raFile the file to skip in.
     * @param boxInfo the box to skip to the end of.
     * @exception IOException in case of IO errors.
     * @exception ParserException in case the file pointer is already past the box or the file ends before the box.
     * @return the number of bytes that were skipped.
     */
    private static long skipToNextBox(RandomAccessFile raFile, BoxInfo boxInfo) throws ParserException, IOException {
        long skipped = 0;
        long offsetNow = raFile.getFilePointer();
        long offsetAfter = boxInfo.getOffset()+boxInfo.getSize();
        long skipBytes = offsetAfter - offsetNow;
        // A negative count means the pointer is already past the box's end, for instance when an
        // element's parser read beyond its box.
        if (skipBytes < 0) {
            throw new ParserException("Trying to skip backwards when intending to skip forward!" + "offsetNow: " + offsetNow + ", offsetAfter: " + offsetAfter);
        } else if (skipBytes == 0){
            return skipped;
        } else {
            skipped = skip(raFile, skipBytes);
            // Fewer bytes skipped than asked for means the file ends inside the box.
            if (skipped < skipBytes) {
                Logger.e(TAG, "skipToNextBox - Failed as the file ended before the current box did! Skipped: " + skipped + ", offsetNow: " + offsetNow + ", skipBytes: " + skipBytes);
                throw new ParserException("Erroneous file consistency detected");
            }
        }
        return skipped;
    }

    /**
     * Reads an unsigned byte.
     * @param raFile that data is read from.
     * @exception EOFException in case the file ended.
     * @return the byte as a value between 0 and 255.
     */
    private static int readUByte(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
        int retVal = raFile.read();
        // RandomAccessFile.read() returns -1 at the end of the file.
        if (retVal == -1) {
            throw new EOFException("Error, end of file reached in the middle of a box!");
        } else {
            return retVal;
        }
    }

    /**
     * Reads an unsigned 32-bit value.
     * @param raFile that data is read from.
     * @exception EOFException in case the file ended.
     * @return the value as a non-negative long.
     */
    private static long readUInt32(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
        // The mask removes sign extension. Example: the bytes FF FF FF FF read as int -1 and come
        // out as 4294967295.
        return raFile.readInt() & 0xFFFFFFFFL;
    }

    /**
     * Reads a 64-bit value.
     * @param raFile that data is read from.
     * @exception EOFException in case the file ended.
     * @return the value; values above 2^63-1 come out negative.
     */
    private static long readULong64(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
        // readLong throws EOFException when fewer than 8 bytes remain.
        return raFile.readLong();
    }

    /**
     * SOMC metadata element telling whether macro range was on at a time stamp.
     * @see SomcMetadata
     * @see BoxSomcMetadata
     */
    public static class SomcMacroRange extends SomcMetadataWithTs { 
        protected boolean mMacroRange;

        /**
         * @param timeStampUs the time stamp in micro seconds.
         * @param isMacroRange true for macro range.
         * @see parse
         */
        public SomcMacroRange(long timeStampUs, boolean isMacroRange) {
            // 17 bytes: an 8 byte header, an 8 byte time stamp and a 1 byte boolean. A parsed
            // element always gets this fixed size, so bytes of a longer box in the file are
            // skipped and not written back.
            super(2L*sSizeStandardHeader+1L, sBoxIdSmMacro, timeStampUs);
            mMacroRange = isMacroRange;
        }

        public boolean getMacroRange() {
            return mMacroRange;
        }

        public void setMacroRange(boolean isMacroRange) {
            mMacroRange = isMacroRange;
        }

        /**
         * Parses the payload of a macro range element.
         * @param raFile the file to read from, positioned at the payload.
         * @return the parsed element.
         * @exception EOFException in case the file ended in the middle of the box.
         * @exception IOException in case of IO error
         */
        protected synchronized static SomcMacroRange parse(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
            long timeStamp = readULong64(raFile);
            // Any non-zero byte reads as true; writeBoolean writes 1 or 0.
            boolean macroRange =  raFile.readBoolean();
            return new SomcMacroRange(timeStamp, macroRange);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.writeLong(mTimeStampUs);
            randomAccessFile.writeBoolean(mMacroRange);
            return true;
        }

        @Override
        public String toString() {
            return super.toString() + ", macrorange: " + mMacroRange;
        }
    };

    private static final long sBoxIdSmMacro = fourcc('m', 'a', 'c', 'r');

    /**
     * SOMC metadata element holding the scene mode at a time stamp.
     * @see SomcMetadata
     */
    public static class SomcSceneMode extends SomcMetadataWithTs { 
        protected long mSceneMode;

        /**
         * @param timeStampUs the time stamp in micro seconds.
         * @param sceneMode the scene mode as an unsigned 32-bit value.
         * @see parse
         */
        public SomcSceneMode(long timeStampUs, long sceneMode) {
            // 20 bytes: an 8 byte header, an 8 byte time stamp and a 32-bit scene mode.
            super(2*sSizeStandardHeader+4, sBoxIdSmSceneMode, timeStampUs);
            mSceneMode = sceneMode;
        }

        public long getSceneMode() {
            return mSceneMode;
        }

        public void setSceneMode(int sceneMode) {
            mSceneMode = sceneMode;
        }

        /**
         * Parses the payload of a scene mode element.
         * @param raFile the file to read from, positioned at the payload.
         * @return the parsed element.
         * @exception EOFException in case the file ended in the middle of the box.
         * @exception IOException in case of IO error
         */
        protected synchronized static SomcSceneMode parse(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
            long timeStamp = readULong64(raFile);
            long sceneMode = readUInt32(raFile);
            return new SomcSceneMode(timeStamp, sceneMode);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.writeLong(mTimeStampUs);
            // Only the low 32 bits are written, matching the unsigned 32-bit read in parse.
            randomAccessFile.writeInt((int) mSceneMode);
            return true;
        }

        @Override
        public String toString() {
            return super.toString() + ", sceneMode: " + mSceneMode;
        }
    };

    private static final long sBoxIdSmSceneMode = fourcc('s', 'c', 'e', 'm');

    /**
     * SOMC metadata element holding the scene condition at a time stamp.
     * @see SomcMetadata
     */
    public static class SomcSceneCondition extends SomcMetadataWithTs { 
        protected long mSceneCondition;

        /**
         * @param timeStampUs the time stamp in micro seconds.
         * @param sceneCondition the scene condition as an unsigned 32-bit value.
         * @see parse
         */
        public SomcSceneCondition(long timeStampUs, long sceneCondition) {
            // 20 bytes: an 8 byte header, an 8 byte time stamp and a 32-bit scene condition.
            super(2L*sSizeStandardHeader+4, sBoxIdSmSceneCond, timeStampUs);
            mSceneCondition = sceneCondition;
        }

        public long getSceneCondition() {
            return mSceneCondition;
        }

        public void setSceneCondition(int sceneCondition) {
            mSceneCondition = sceneCondition;
        }

        /**
         * Parses the payload of a scene condition element.
         * @param raFile the file to read from, positioned at the payload.
         * @return the parsed element.
         * @exception EOFException in case the file ended in the middle of the box.
         * @exception IOException in case of IO error
         */
        protected synchronized static SomcSceneCondition parse(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
            long timeStamp = readULong64(raFile);
            long sceneCond = readUInt32(raFile);
            return new SomcSceneCondition(timeStamp, sceneCond);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.writeLong(mTimeStampUs);
            randomAccessFile.writeInt((int) mSceneCondition);
            return true;
        }

        @Override
        public String toString() {
            return super.toString() + ", sceneCondition: " + mSceneCondition;
        }
    };

    private static final long sBoxIdSmSceneCond = fourcc('s', 'c', 'e', 'c');

    /**
     * SOMC metadata element marking a chapter with an optional caption at a time stamp.
     * @see SomcMetadata
     */
    public static class SomcChapter extends SomcMetadataWithTs { 
        protected String mCaption;

        /**
         * @param timeStampUs the time stamp in micro seconds.
         * @param caption the caption of the chapter, can be null.
         * @see parse
         */
        public SomcChapter(long timeStampUs, String caption) {
            // Header, time stamp, caption bytes and the terminating zero:
            super(1+2*sSizeStandardHeader + (caption == null ? 0 : caption.getBytes(Charset.defaultCharset()).length), sBoxIdSmChapter, timeStampUs);
            // Example: the caption "Intro" of 5 bytes gives 1 + 16 + 5 = 22 bytes; a null caption
            // gives 17.
            mCaption = caption;
        }

        public String getCaption() {
            return mCaption;
        }

        /**
         * @param caption the caption, can be null.
         */
        public void setCaption(String caption) {
            long oldSize = mCaption == null ? 0 : mCaption.getBytes(Charset.defaultCharset()).length;
            long newSize = caption == null ? 0 : caption.getBytes(Charset.defaultCharset()).length;
            long delta = newSize - oldSize;
            // Keeps the size in step with the caption. Example: "Intro" to "Chapter 1" adds 4
            // bytes; the terminating zero stays counted.
            mSize += delta;
            mCaption = caption;
        }

        /**
         * Parses the payload of a chapter element: a time stamp followed by a 
         * zero terminated UTF-8 caption.
         * @param raFile the file to read from, positioned at the payload.
         * @return the parsed element.
         * @exception ParserException in case the file ended before the caption's terminating zero.
         * @exception IOException in case of IO error
         */
        protected synchronized static SomcChapter parse(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
            long timeStamp = readULong64(raFile);
            ArrayList<Byte> bytes = new ArrayList<Byte>(50);
            byte curByte;
            try {
                // Reading stops at the first zero byte, not at the element's end. A caption
                // running past the element is then rejected by skipToNextBox.
                while ((curByte = (byte) readUByte(raFile)) != 0) {
                    bytes.add(curByte);
                }
            } catch (EOFException eofe) {
                throw new ParserException("File ended in the middle of the chapter's caption (might not be null terminated?)!");
            }
            byte[] byteArr = new byte[bytes.size()];
            for ( int i = 0; i < byteArr.length; i++) {
                byteArr[i] = bytes.get(i);
            }
            // An empty caption comes back as "", not null, and is written back as the terminator
            // alone.
            String caption = new String(byteArr, "UTF-8");
            return new SomcChapter(timeStamp, caption);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.writeLong(mTimeStampUs);
            if (mCaption != null) {
                randomAccessFile.write(mCaption.getBytes("UTF-8"));
            }
            // The caption is zero terminated:
            randomAccessFile.write(0);

            return true;
        }

        @Override
        public String toString() {
            return super.toString() + ", caption: " + mCaption;
        }
    };

    private static final long sBoxIdSmChapter = fourcc('c', 'h', 'a', 'p');

    /**
     * SOMC metadata element holding up to 64 flags and a mask telling which 
     * of them have been set.
     * @see SomcMetadata
     */
    public static class SomcFlags extends SomcMetadata { 
        protected long mFlags;
        protected long mValidMask;

        /**
         * Creates an element with all flags cleared and invalid.
         * @see parse
         */
        public SomcFlags() {
            // 24 bytes: an 8 byte header, 64 flag bits and a 64-bit valid mask.
            super(3L*sSizeStandardHeader, sBoxIdSmFlags);
            mFlags = 0;
            mValidMask = 0;
        }

        /**
         * @param flags the flag values.
         * @param validMask the mask of flags that have been set.
         */
        private SomcFlags(long flags, long validMask) {
            super(3L*sSizeStandardHeader, sBoxIdSmFlags);
            mFlags = flags;
            mValidMask = validMask;
        }

        /**
         * Sets or clears a flag and marks it as valid.
         * @param newFlag the flag to set.
         * @param value true to set the flag, false to clear it.
         * @return this instance.
         */
        public SomcFlags setFlag(FlagValues newFlag, boolean value) {
            // The enum ordinal is the bit number, so at most 64 flags fit. The 1L keeps bits 31 to
            // 63 from wrapping.
            long mask = 1L << newFlag.ordinal();
            mValidMask |= mask;
            if (value) {
                mFlags |= mask;
            } else {
                // XOR with all ones is the complement of the mask, so only this flag's bit is
                // cleared.
                mFlags &= (mask ^ 0xFFFFFFFFFFFFFFFFL);
            }
            return this;
        }

        /**
         * @param flag the flag to look up.
         * @exception IllegalArgumentException in case the flag has not been set.
         * @return true if the flag is on.
         */
        public boolean getFlag(FlagValues flag) throws IllegalArgumentException {
            long mask = 1L << flag.ordinal();
            // A flag that was never set, or never read from the file, has no value and is refused.
            if ((mValidMask & mask) == 0) {
                throw new IllegalArgumentException("Flag: " + flag + ", (0b" + Long.toBinaryString(mask) + ") is not a valid flag. Valid mask: 0b" + Long.toBinaryString(mValidMask));
            }
            return ((mFlags & mValidMask & mask) != 0);
        }

        /**
         * Parses the payload of a flags element: the flags followed by the valid mask.
         * @param raFile the file to read from, positioned at the payload.
         * @return the parsed element.
         * @exception EOFException in case the file ended in the middle of the box.
         * @exception IOException in case of IO error
         */
        protected synchronized static SomcFlags parse(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
            long flags = readULong64(raFile);
            long validMask = readULong64(raFile);
            return new SomcFlags(flags, validMask);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.writeLong(mFlags);
            randomAccessFile.writeLong(mValidMask);

            return true;
        }

        @Override
        public String toString() {
            return super.toString() + ", flags: " + Long.toBinaryString(mFlags) + ", valid mask: " + Long.toBinaryString(mValidMask);
        }
    };

    /**
     * The flags of SomcFlags; the ordinal is the bit number.
     */
    public enum FlagValues {
        /**
         * Ordinals are stored bit positions, so new flags go at the end and existing ones must not
         * be reordered.
         */
        SOURCE_CAMERA,
    }

    private static final long sBoxIdSmFlags = fourcc('f', 'l', 'g', 's');

    /**
     * SOMC metadata element holding the time stamp of the video's thumbnail frame.
     * @see SomcMetadata
     */
    public static class SomcThumbnail extends SomcMetadataWithTs { 
        // Own copy of the time stamp, used by the getter, setter and serialization of this class.
        protected long mTimeStampUs;

        /**
         * @param timeStampUs the time stamp of the thumbnail frame in micro seconds.
         * @see parse
         */
        public SomcThumbnail(long timeStampUs) {
            // 16 bytes: an 8 byte header and an 8 byte time stamp.
            super(2L*sSizeStandardHeader, sBoxIdSmThumbnail, timeStampUs);
            // The base class's field keeps the constructor's value. setTimeStampUs changes only
            // this copy, which serialize writes.
            mTimeStampUs = timeStampUs;
        }

        @Override
        public long getTimeStampUs() {
            return mTimeStampUs;
        }

        @Override
        public void setTimeStampUs(long newTimestamp) {
            mTimeStampUs = newTimestamp;
        }

        /**
        * Parses the payload of a thumbnail element.
        * @param raFile the file to read from, positioned at the payload.
        * @return the parsed element.
        * @exception EOFException in case the file ended in the middle of the box.
        * @exception IOException in case of IO error
        */
         protected synchronized static SomcThumbnail parse(RandomAccessFile raFile) throws ParserException, EOFException, IOException {
            long timeStamp = readULong64(raFile);
            return new SomcThumbnail(timeStamp);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.writeLong(mTimeStampUs);
            return true;
        }

        @Override
        public String toString() {
            return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize + ", time stamp: " + mTimeStampUs;
        }
    };

    private static final long sBoxIdSmThumbnail = fourcc('t', 'h', 'u', 'm');

    /**
     * SOMC metadata element of an unknown type, kept as raw bytes.
     * @see SomcMetadata
     */
    public static class SomcBlackBox extends SomcMetadata { 
        protected byte[] mByteArray;

        /**
         * @param id the 4CC of the element.
         * @param byteArray the payload of the element.
         * @see parse
         */
        public SomcBlackBox(long id, byte[] byteArray) {
            // The size is the 8 byte header plus the raw payload.
            super(sSizeStandardHeader+byteArray.length, id);
            mByteArray = byteArray;
        }

        public byte[] getBytes() {
            return mByteArray;
        }

        /**
         * Replaces the payload and updates the size.
         * @param byteArray the new payload
         */
        public void setBytes(byte[] byteArray) {
            long oldSize = mByteArray.length;
            long delta = byteArray.length - oldSize;
            // Keeps the size in step with the new payload length.
            mSize += delta;
            mByteArray = byteArray;
        }

        /**
         * Reads the whole payload of an unknown element.
         * @param boxInfo the header information of the element.
         * @param raFile the file to read from, positioned at the payload.
         * @return the parsed element.
         * @exception EOFException in case the file ended in the middle of the box.
         * @exception IOException in case of IO error
         */
        protected synchronized static SomcBlackBox parse(BoxInfo boxInfo, RandomAccessFile raFile) throws EOFException, IOException {
            long payloadSize = boxInfo.getPayloadSize();
            long available = raFile.length() - raFile.getFilePointer();
            // Rejects payloads that run past the file end or don't fit in an array before anything
            // is allocated.
            if (payloadSize < 0 || payloadSize > available || payloadSize > s32BitSignedMaxValue) {
                throw new EOFException("Element payload (" + payloadSize + " bytes) extends past the end of the file (" + available + " bytes left)!");
            }
            byte[] byteArray =  new byte[(int) payloadSize];
            // Reads the whole payload, so the caller doesn't skip afterwards.
            raFile.readFully(byteArray,0, byteArray.length);
            return new SomcBlackBox(boxInfo.getId(), byteArray);
        }

        /** 
         * Writes the element to the file and advances the file pointer.
         * @param randomAccessFile the file to write to.
         * @exception IOException in case of IO error
         * @return true
         */
        @Override
        protected synchronized boolean serialize(RandomAccessFile randomAccessFile) throws IOException {
            randomAccessFile.writeInt((int) getSize());
            randomAccessFile.writeInt((int) getId());
            randomAccessFile.write(mByteArray);
            return true;
        }

        @Override
        public String toString() {
            return "Box's 4CC of BlackBox: " + fourccReverse(mId) + ", size: " + mSize;
        }
    };

    private static final long sBoxIdUuid = fourcc('u', 'u', 'i', 'd');

    /**
     * Base class of all SOMC metadata elements: a box with a size and a 4CC.
     */
    public abstract static class SomcMetadata {

        protected SomcMetadata(long size, long id) { 
            mSize = size;
            mId = id;
        }

        protected long mSize;         ///< The total size of the element's box
        protected final long mId;     ///< The box's 4CC
        
        protected abstract boolean serialize(RandomAccessFile randomAccessFile) throws IOException; ///< Writes the element to the file

        public long getSize() {
            return mSize;
        }

        public final long getId() {
            return mId;
        }

        @Override
        public String toString() {
            return "Box's 4CC: " + fourccReverse(mId) + ", size: " + mSize;
        }
    }

    /**
     * SOMC metadata element that carries a 64-bit time stamp.
     * @see SomcMetadata
     */
    public abstract static class SomcMetadataWithTs extends SomcMetadata { 
        /**
         * @param size the total size of the element's box.
         * @param id the 4CC of the element.
         * @param timeStampUs the time stamp in micro seconds.
         */
        protected SomcMetadataWithTs(long size, long id, long timeStampUs) {
            super(size, id);
            mTimeStampUs = timeStampUs; 
        }

        protected long mTimeStampUs;              ///< The time stamp of the element in micro seconds

        public synchronized long getTimeStampUs() {
            return mTimeStampUs;
        }

        public synchronized void setTimeStampUs(long newTimestampUs) {
            mTimeStampUs = newTimestampUs;
        }

        @Override
        public String toString() {
            return super.toString() + ", time stamp: " + mTimeStampUs;
        }
    } 

    /**
     * The SOMC metadata box: a version followed by a list of elements.
     * @see SomcMetadata
     * @see BoxMetadata
     */
    private static class BoxSomcMetadata extends BoxMetadata {

        protected BoxSomcMetadata() {
            this(0, 0, 0);
        }

        /**
         * @param offset the file offset of the box.
         * @param payloadOffset the file offset of the payload.
         * @param payloadSize the size of the payload.
         */
        protected BoxSomcMetadata(long offset, long payloadOffset, long payloadSize) {
            super(offset, payloadOffset, payloadSize);
        }

        private long mVersion = -1; ///< Version of the SOMC metadata, -1 when unknown
        private List<SomcMetadata> mElements = null; ///< The elements of the box

        /**
         * Sets the list of elements and updates the payload size.
         * @param elements the new elements, or null.
         * @exception IllegalArgumentException in case the list was non-null but empty.
         * @see getElements
         */
        protected BoxSomcMetadata setElements(List<SomcMetadata> elements) throws IllegalArgumentException {
            if (elements == null) {
                // A payload size of 0 together with null elements makes commit drop the box.
                setPayloadSize(0);
            } else {
                long payloadSize = 0;
                // The version field:
                payloadSize += sSizeSomcMetadataVersionField;
                for (SomcMetadata md : elements) {
                    payloadSize += md.getSize();
                }
                // Only the 4 version bytes were counted, so no element added any size.
                if (payloadSize == sSizeSomcMetadataVersionField) {
                    throw new IllegalArgumentException("The supplied list of SOMC metadata elements was empty!");
                }
                setPayloadSize(payloadSize);
            }
            mElements = elements;
            // Any change needs writing; parse clears this again for what it read.
            mDirty = true;

            return this;
        }

        protected List<SomcMetadata> getElements() {
            return mElements;
        }

        private BoxSomcMetadata setVersion(long newVersion) {
            // Dirty only on an actual change, so re-stamping the same version doesn't force a
            // write.
            if (mVersion != newVersion) {
                mDirty = true;
            }
            mVersion = newVersion;
            return this;
        }

        /**
         * @return the version of the SOMC metadata.
         * @exception NoSuchFieldException in case no version is known.
         */
        protected long getVersion() throws NoSuchFieldException { 
            // -1 is never produced by parsing, which reads the version as an unsigned 32-bit
            // value.
            if (mVersion == -1) {
                throw new NoSuchFieldException("No SOMC metadata has been parsed and hence there's no version to return");
            }
            return mVersion;
        }

        /**
         * Parses the payload of a SOMC metadata box and all its elements.
         * @param raFile the file to read from, positioned at the payload.
         * @param somdBoxInfo the header information of the box.
         * @return the parsed box.
         * @exception ParserException in case the file ended in the box or its contents are inconsistent.
         * @exception IOException in case of general IO error.
         */
         protected synchronized static BoxSomcMetadata parse(RandomAccessFile raFile, BoxInfo somdBoxInfo) throws ParserException, IOException {
            long version;
            List<SomcMetadata> elements;
            long payloadOffset = raFile.getFilePointer();
            try {
                version = readUInt32(raFile);
                elements = new ArrayList<SomcMetadata>(100);
                BoxInfo boxInfo;
                long offsetAfter = somdBoxInfo.getOffset()+somdBoxInfo.getSize();
                while (raFile.getFilePointer() < offsetAfter) {
                    // Elements are bounded by the end of the SOMC box, which also serves as the
                    // end for an element with size field 0.
                    boxInfo = getNextBoxInfo(raFile, offsetAfter);
                    if (boxInfo.equals(sBoxIdSmMacro)) {
                        elements.add(SomcMacroRange.parse(raFile));
                    } else if (boxInfo.equals(sBoxIdSmSceneMode)) {
                        elements.add(SomcSceneMode.parse(raFile));
                    } else if (boxInfo.equals(sBoxIdSmSceneCond)) {
                        elements.add(SomcSceneCondition.parse(raFile));
                    } else if (boxInfo.equals(sBoxIdSmChapter)) {
                        elements.add(SomcChapter.parse(raFile));
                    } else if (boxInfo.equals(sBoxIdSmFlags)) {
                        elements.add(SomcFlags.parse(raFile));
                    } else if (boxInfo.equals(sBoxIdSmThumbnail)) {
                        elements.add(SomcThumbnail.parse(raFile));
                    } else {
                        // Unknown element, keep its raw payload; it has been read completely:
                        SomcBlackBox goBlack = SomcBlackBox.parse(boxInfo, raFile);
                        elements.add(goBlack);
                        continue;
                    }
                    // The fixed-size parsers read only their known fields; this skips any extra
                    // bytes of the element in the file.
                    skipToNextBox(raFile, boxInfo);
                }
            } catch (EOFException eofe) {
                throw new ParserException("File ended in the middle of the SOMC metadata box!");
            }
            BoxSomcMetadata somdBox = new BoxSomcMetadata(somdBoxInfo.getOffset(), payloadOffset, somdBoxInfo.getPayloadSize());
            // Set all the fields and clear the dirty flag:
            somdBox.setVersion(version).setElements(elements).clearDirty();

            return somdBox;
        }

        protected synchronized void serialize(RandomAccessFile randomAccessFile) throws IOException {
            // This is the header plus the payload computed from the elements, and needs both
            // offsets known.
            long totSize = getSize();
            long offset = getOffset();
            if (getElements() == null) {
                Logger.e(TAG, "BoxSomcMetadata serialize - list of elements to be written is null, strange, skipping writing to file!");
                throw new IOException("BoxSomcMetadata serialize - list of elements to be written is null, strange, skipping writing to file!");
            }
            randomAccessFile.seek(offset);
            if (totSize > s32BitUnsignedMaxValue) {
                // Size 1 tells that a 64-bit size follows the type:
                randomAccessFile.writeInt(1);
                randomAccessFile.writeInt((int) sBoxIdUuid);
                randomAccessFile.writeLong(totSize);
            } else {
                randomAccessFile.writeInt((int) totSize);
                randomAccessFile.writeInt((int) sBoxIdUuid);
            }
            randomAccessFile.writeLong(sBoxIdUuidSomd.getMostSignificantBits());
            randomAccessFile.writeLong(sBoxIdUuidSomd.getLeastSignificantBits());
            // Write the known version, or this library's version if there is none:
            long version = MANAGER_VERSION;
            try {
                version = getVersion();
            } catch (NoSuchFieldException nsfe) {
                Logger.e(TAG, "BoxSomcMetadata serialize - There was no version in the SOMC metadata that has been parsed let's go with my own version instead: " + version);
            }
            // Only the low 32 bits are written, matching the unsigned 32-bit read in parse.
            randomAccessFile.writeInt((int)version);
            for (SomcMetadata md : getElements()) {
                // Each element writes its own header and payload, in list order.
                md.serialize(randomAccessFile);
            }
        }
    }

    /**
     * The SVMF metadata box. Its payload is only read on request; new data 
     * is held until it is written.
     * @see BoxMetadata
     */
    private static class BoxSvmfMetadata extends BoxMetadata {

        // New payload waiting to be written, null if there is none.
        private ByteBuffer mSvmfBuffer = null;

        protected BoxSvmfMetadata() {
            this(0, 0, 0);
        }

        /**
         * @param offset the file offset of the box.
         * @param payloadOffset the file offset of the payload.
         * @param payloadSize the size of the payload.
         */
        protected BoxSvmfMetadata(long offset, long payloadOffset, long payloadSize) {
            super(offset, payloadOffset, payloadSize);
        }

        @Override
        protected void clearDirty() {
            mDirty = false;
            // Once written, the new data is dropped; the file holds it from now on.
            mSvmfBuffer = null;
        }

        protected ByteBuffer getNewData() {
            return mSvmfBuffer;
        }

        protected BoxSvmfMetadata setNewData(ByteBuffer newData) {
            mSvmfBuffer = newData;
            mDirty = true;
            if (mSvmfBuffer == null) {
                setPayloadSize(0);
            } else {
                // The limit is taken as the payload size, so the caller's buffer must have
                // position 0, which setSvmfMetadata ensures by flipping.
                setPayloadSize(mSvmfBuffer.limit());
            }
            return this;
        }

        /**
         * Records the position of an SVMF box and skips past it.
         * @param raFile the file, positioned at the payload.
         * @param svmfBoxInfo the header information of the box.
         * @return the box.
         * @exception ParserException in case the file ends before the box does.
         * @exception IOException in case of general IO error
         */
        protected synchronized static BoxSvmfMetadata parse(RandomAccessFile raFile, BoxInfo svmfBoxInfo) throws ParserException, IOException {
            // The file pointer is just past the header here, so it is the payload offset.
            BoxSvmfMetadata svmfBox = new BoxSvmfMetadata(svmfBoxInfo.getOffset(), raFile.getFilePointer(), svmfBoxInfo.getPayloadSize());
            // The constructor marks every box dirty; a parsed box already matches the file.
            svmfBox.clearDirty();

            skipToNextBox(raFile, svmfBoxInfo);

            return svmfBox;
        }

        protected synchronized void serialize(RandomAccessFile randomAccessFile, String path) throws IOException {
            long totSize = getSize();
            long offset = getOffset();
            long payloadSize = getPayloadSize();
            if (getNewData() == null) {
                Logger.e(TAG, "BoxSvmfMetadata serialize - Data to be written is null, strange, skipping writing to file!");
                throw new IOException("BoxSvmfMetadata serialize - Data to be written is null, strange, skipping writing to file!");
            }
            randomAccessFile.seek(offset);
            if (totSize > s32BitUnsignedMaxValue) {
                // Size 1 tells that a 64-bit size follows the type:
                randomAccessFile.writeInt(1);
                randomAccessFile.writeInt((int) sBoxIdUuid);
                randomAccessFile.writeLong(totSize);
            } else {
                randomAccessFile.writeInt((int) totSize);
                randomAccessFile.writeInt((int) sBoxIdUuid);
            }
            randomAccessFile.writeLong(sBoxIdUuidSvmf.getMostSignificantBits());
            randomAccessFile.writeLong(sBoxIdUuidSvmf.getLeastSignificantBits());

            ByteBuffer bb = getNewData();
            if (bb.hasArray()) {
                // Writes straight from the backing array, from the current position to the limit.
                randomAccessFile.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
            } else {
                // Copy in chunks of a multiple of the file system's block size:
                int chunkSize = new StatFs(path).getBlockSize();
                if (chunkSize <= 0) {
                    chunkSize = 0x10000;
                } else if (chunkSize < 0x10000) {
                    // Rounds a small block size up to a multiple near 64 KiB using integer
                    // division. Example: 4096 becomes 4096 * 16 = 65536, and 3000 becomes 3000 *
                    // 21 = 63000.
                    chunkSize *= 0x10000/chunkSize;
                }
                int toReadAndWrite = bb.remaining();
                // The header already announced payloadSize bytes, so the buffer must supply
                // exactly that many.
                if (toReadAndWrite != payloadSize) {
                    String msg = "BoxSvmfMetadata serialize - The size of the payload and buffer's remaining count differs (" + payloadSize + " vs. " + toReadAndWrite + "!)";
                    Logger.e(TAG, msg);
                    throw new IOException(msg);
                }

                // A payload smaller than one chunk is copied in a single pass.
                if (toReadAndWrite < chunkSize) {
                    chunkSize = toReadAndWrite;
                }
                byte[] byteArr = new byte[chunkSize];
                do {
                    try {
                        bb.get(byteArr, 0, chunkSize);
                        randomAccessFile.write(byteArr, 0, chunkSize);
                    } catch (BufferUnderflowException bue) {
                        throw new IOException("BoxSvmfMetadata serialize - BufferUnderFlowException which should never happen! chunkSize: " + chunkSize + ", remaining: " + toReadAndWrite);
                    } catch (IndexOutOfBoundsException ioobe) {
                        throw new IOException("BoxSvmfMetadata serialize - IndexOutOfBoundsException which should never happen! chunkSize: " + chunkSize + ", remaining: " + toReadAndWrite);
                    }
                    toReadAndWrite = toReadAndWrite - chunkSize;
                    if (toReadAndWrite < chunkSize) {
                        // The last chunk shrinks to what is left. Example: 150,000 bytes in 65,536
                        // byte chunks go as 65,536, 65,536 and 18,928.
                        chunkSize = toReadAndWrite;
                    }
                } while (toReadAndWrite > 0);
            }
        }
    }

    /**
     * Position and size of a metadata box in the file, and whether it needs 
     * to be written.
     */
    private abstract static class BoxMetadata {
        protected long mOffset;           ///< The box's offset in the file
        protected long mPayloadOffset;    ///< The box's payload offset in the file
        protected long mPayloadSize;      ///< The box's payload size

        protected boolean mDirty;         ///< True if the box needs to be written to the file

        /**
         * @param offset the file offset of the box.
         * @param payloadOffset the file offset of the payload.
         * @param payloadSize the size of the payload.
         */
        protected BoxMetadata(long offset, long payloadOffset, long payloadSize) {
            mOffset = offset;
            mPayloadOffset = payloadOffset;
            mPayloadSize = payloadSize;
            // New boxes start dirty so that commit writes them; parse paths clear the flag.
            mDirty = true;
        }

        // True when both offsets are known, so that they move together.
        private boolean updateRelations() {
            // An offset of 0 means unknown. Only when both are known do they move together and
            // define the header size.
            if (mPayloadOffset != 0 && mOffset != 0) {
                return true;
            }
            return false;
        }

        protected long getPayloadSize() {
            return mPayloadSize;
        }

        protected void setPayloadSize(long newPayloadSize) {
            mPayloadSize = newPayloadSize;
        }

        protected long getPayloadOffset() {
            return mPayloadOffset;
        }

        /**
         * @param newPayloadOffset the new payload offset; moves the box offset along if both are known.
         */
        protected void setPayloadOffset(long newPayloadOffset) {
            if (updateRelations()) {
                // Moves the box by the same amount, keeping the header size unchanged.
                mOffset += newPayloadOffset - mPayloadOffset;
            }
            mPayloadOffset = newPayloadOffset;
        }

        protected long getOffset() {
            return mOffset;
        }

        /**
         * @param newOffset the new box offset; moves the payload offset along if both are known.
         */
        protected void setOffset(long newOffset) {
            if (updateRelations()) {
                // Example: offset 1000 with payload offset 1024 moved to 2000 gives payload offset
                // 2024, so the 24 byte header is kept.
                mPayloadOffset += newOffset - mOffset;
            }

            mOffset = newOffset;
        }

        /**
         * @return the header size, or 0 if the offsets aren't both known.
         */
        protected int getHeaderSize() {
            // isSvmfMetadataNew and isSomcMetadataNew rely on this returning 0 for a box not yet
            // placed.
            return updateRelations() ? (int) (mPayloadOffset - mOffset) : 0;
        }

        /**
         * @param newHeaderSize the new header size in bytes.
         */
        protected void setHeaderSize(int newHeaderSize) {
            if (updateRelations()) {
                mPayloadOffset += newHeaderSize - getHeaderSize();
            } else {
                mPayloadOffset = mOffset + newHeaderSize;
            }
        }

        /**
         * @return header size + payload size, or 0 if the offsets aren't both known.
         */
        protected long getSize() {
            // A box not yet placed reports size 0.
            return updateRelations() ? getHeaderSize() + mPayloadSize : 0;
        }

        protected boolean isDirty() {
            return mDirty;
        }

        protected void clearDirty() {
            mDirty = false;
        }

        protected void setDirty() {
            mDirty = true;
        }
    }

    public static long fourcc(char a, char b, char c, char d) {
        // Each char is expected below 256. The mask makes the int an unsigned value, for example
        // 'u','u','i','d' gives 0x75756964.
        return (a << 24 | b << 16 | c << 8 | d) & 0xFFFFFFFFL;
    }

    // Returns the four character code of an id.
    protected static String fourccReverse(long fourcc) {
        // The inverse of fourcc: 0x75756964 gives "uuid".
        char[] out = {(char)((fourcc >>> 24) & 0xff), 
                (char)((fourcc >>> 16) & 0xff), 
                (char)((fourcc >> 8) & 0xff), 
                (char)(fourcc & 0xff)};
        return String.valueOf(out);
    }

    private static final int sSizeSomcMetadataVersionField = 4;

    private static final String TAG = "Mp4MetadataManager";

    private static final String Utf8Charset = "UTF-8";

    // UUID of the SVMF metadata box
    public static final UUID sBoxIdUuidSvmf = UUID.fromString("73766d66-8909-4e5d-be80-7ca58018263b");

    // UUID of the SOMC metadata box
    public static final UUID sBoxIdUuidSomd = UUID.fromString("736f6d64-8909-4e5d-be80-7ca58018263b");
}
