/*
 * Serves a BACnet file object whose bytes live in memory, backed by one file on disk. The owner
 * calls init to load the file, or to create it empty. AtomicReadFile and AtomicWriteFile reach the
 * bytes through readStream, isEndOfFile and writeStream, while encodeProperty reports the size,
 * modification time and flags. Every change to the bytes goes through touch, which marks the
 * content unsaved, and stop writes unsaved content back. Read-only, archive and file type come
 * from settings; the bytes never do.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetFileAccess;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

/**
 * A BACnet file object (type 10) kept in "&lt;name&gt;_File_&lt;instance&gt;.bin" in a directory.
 * init reads the file (making an empty one when it is missing); AtomicReadFile and
 * AtomicWriteFile work on the content in memory, and stop writes changed content back.
 */
public class FileObject extends BACnetObjectEx implements IBACnetFileAccess {
    public static final int PROP_ARCHIVE = 2;
    public static final int PROP_FILE_ACCESS_METHOD = 41;
    public static final int PROP_FILE_SIZE = 42;
    public static final int PROP_FILE_TYPE = 71;
    public static final int PROP_MODIFICATION_DATE = 81;
    public static final int PROP_READ_ONLY = 99;

    private final File file;
    private byte[] content = new byte[0];
    /**
     * Set by touch; cleared by init and after a successful write in stop, so stop writes to disk
     * only when something changed.
     */
    private boolean changed;
    /**
     * Milliseconds since the epoch: taken from the file in init and set to the current time by
     * touch.
     */
    private long modified;
    private boolean archive;
    private boolean readOnly;
    private String fileType = "bin";

    public FileObject(String directory, String name, int instance) {
        super(10, instance);
        objectName = name;
        // For directory d, name Pump and instance 3, the path is d/Pump_File_3.bin.
        file = new File(directory, name + "_File_" + instance + ".bin");
    }

    public File getFile() {
        return file;
    }

    /** Reads the file's content, creating the file empty when it does not exist. */
    public synchronized void init() throws IOException {
        if (file.exists()) {
            content = Files.readAllBytes(file.toPath());
        } else {
            // A missing file is created holding the empty content, so the file exists from then
            // on.
            Files.write(file.toPath(), content);
        }
        modified = file.lastModified();
        changed = false;
    }

    /** Writes changed content back to the file. */
    public synchronized void stop() {
        if (!changed)
            return;
        try {
            Files.write(file.toPath(), content);
            changed = false;
        } catch (IOException e) {
            // On failure changed stays set, so a later stop tries again; the error is only
            // printed.
            e.printStackTrace();
        }
    }

    public synchronized byte[] getContent() {
        // Returns a copy, so callers cannot alter the object's content through the returned array.
        return content.clone();
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_FILE_TYPE, PROP_FILE_SIZE,
                PROP_MODIFICATION_DATE, PROP_ARCHIVE, PROP_READ_ONLY, PROP_FILE_ACCESS_METHOD};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_FILE_TYPE:
                checkScalar(propid, index);
                p.encodeCharacterString(-1, fileType, (byte) 0);
                break;
            case PROP_FILE_SIZE:
                checkScalar(propid, index);
                p.encodeUnsigned(-1, content.length);
                break;
            case PROP_MODIFICATION_DATE: {
                checkScalar(propid, index);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(modified);
                // Calendar months count from 0, hence the +1. The date and time are in the JVM's
                // default time zone.
                p.encodeDate(-1, new CJDateContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                        CJDateContent.getCompatibleDayOfWeek(c)).toASN(), 4);
                // Milliseconds are scaled to hundredths: 987 ms becomes 98.
                p.encodeTime(-1, new CJTimeContent(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                        c.get(Calendar.MILLISECOND) / 10).toASN(), 4);
                break;
            }
            case PROP_ARCHIVE:
                checkScalar(propid, index);
                p.encodeBoolean(-1, archive);
                break;
            case PROP_READ_ONLY:
                checkScalar(propid, index);
                p.encodeBoolean(-1, readOnly);
                break;
            case PROP_FILE_ACCESS_METHOD:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, 1); // stream access
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    /** Archive can be written, and file size to cut the file short or lengthen it with zeros. */
    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_ARCHIVE:
                checkScalar(propid, index);
                archive = p.decodeBoolean(-1);
                break;
            case PROP_FILE_SIZE: {
                checkScalar(propid, index);
                int size = p.decodeUnsigned(-1);
                if (readOnly)
                    throw writeAccessDenied(propid, index);
                if (size < 0)
                    throw valueOutOfRange();
                // Arrays.copyOf cuts or pads with zeros: 10 bytes set to size 4 keep the first 4,
                // and set to size 12 gain 2 zero bytes.
                content = Arrays.copyOf(content, size);
                touch();
                break;
            }
            case PROP_FILE_TYPE:
            case PROP_MODIFICATION_DATE:
            case PROP_READ_ONLY:
            case PROP_FILE_ACCESS_METHOD:
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    /**
     * Every content change marks the content unsaved, stamps the modification time and clears
     * archive.
     */
    private void touch() {
        changed = true;
        modified = System.currentTimeMillis();
        archive = false;
    }

    @Override
    public byte[] readStream(int start, int count) throws BACnetErrorException {
        // Start may equal the length, which gives an empty read at the end of the file.
        if (start < 0 || start > content.length)
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_FILE_START_POSITION,
                    "Start " + start + " of " + content.length);
        // The end is computed in long so that start plus a large count cannot overflow. With 10
        // bytes, start 8 and count 5, the answer is bytes 8 and 9.
        return Arrays.copyOfRange(content, start, (int) Math.min(content.length, (long) start + count));
    }

    @Override
    public boolean isEndOfFile(int start, int count) {
        // With 10 bytes, start 8 and count 2 reach the end (10 >= 10), so this read is the last.
        return (long) start + count >= content.length;
    }

    @Override
    public int writeStream(int start, byte[] data) throws BACnetErrorException {
        if (readOnly)
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_FILE_ACCESS_DENIED, "Read-only file");
        // A start of -1 means append at the current end.
        if (start == -1)
            start = content.length;
        // A start past the end is refused, so a write never leaves a gap.
        if (start < 0 || start > content.length)
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_INVALID_FILE_START_POSITION,
                    "Start " + start + " of " + content.length);
        // With 10 bytes, writing 5 at start 8 grows the content to 13 before the copy.
        if (start + data.length > content.length)
            content = Arrays.copyOf(content, start + data.length);
        System.arraycopy(data, 0, content, start, data.length);
        touch();
        // Returns the start actually used, which tells an appending caller where its data went.
        return start;
    }

    @Override
    public void loadProperties(Properties props) {
        super.loadProperties(props);
        // Each setting defaults to the current value. Boolean.parseBoolean gives false for any
        // text other than "true", in any case.
        readOnly = Boolean.parseBoolean(getSetting(props, "Read_Only", Boolean.toString(readOnly)));
        archive = Boolean.parseBoolean(getSetting(props, "Archive", Boolean.toString(archive)));
        fileType = getSetting(props, "File_Type", fileType);
    }

    @Override
    public void saveProperties(Properties props) {
        // Only the flags and the file type are saved here; the bytes stay in the file, which stop
        // writes.
        super.saveProperties(props);
        props.setProperty(key("Read_Only"), Boolean.toString(readOnly));
        props.setProperty(key("Archive"), Boolean.toString(archive));
        props.setProperty(key("File_Type"), fileType);
    }
}
