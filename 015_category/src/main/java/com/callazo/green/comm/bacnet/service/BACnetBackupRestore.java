package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.serviceframework.Service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup and restore of a device the BACnet way (clause 19.1): ReinitializeDevice start-backup
 * (with the device's password), the files its configuration-files property names read one by one
 * with AtomicReadFile into a directory (one file "type_instance.bin" each), then end-backup.
 * A restore sends start-restore, writes each file of the directory back with AtomicWriteFile and
 * ends with end-restore. abort() stops the backup or restore under way after the file at hand
 * (a restore with abort-restore).
 */
public class BACnetBackupRestore {
    private static final int START_BACKUP = 2;
    private static final int END_BACKUP = 3;
    private static final int START_RESTORE = 4;
    private static final int END_RESTORE = 5;
    private static final int ABORT_RESTORE = 6;
    private static final short PROP_CONFIGURATION_FILES = 154;
    /** How long one file request may take. */
    private static final TuningParameter WAIT = new TuningParameter("backuprestore", 30000);

    private static volatile boolean abortRequested;

    private final Service service;

    public BACnetBackupRestore(Service service) {
        this.service = service;
    }

    /** Asks the backup or restore under way to stop. */
    public static void abort() {
        abortRequested = true;
    }

    private BACnetClientHelper helper() throws BackupRestoreException {
        if (!(service.getRequestProcessor() instanceof BACnetClientRequestProcessor))
            throw new BackupRestoreException("The service carries no BACnet requests");
        return ((BACnetClientRequestProcessor) service.getRequestProcessor()).getClientHelper();
    }

    private void reinitialize(String devid, int state, String password) throws BackupRestoreException {
        try {
            helper().reinitializeDevice(BACnet.stringToInt(devid), state, password);
        } catch (CommException e) {
            throw new BackupRestoreException("ReinitializeDevice " + state + " of " + devid + " failed: " + e.getMessage(), e);
        }
    }

    private List<Integer> configurationFiles(String devid) throws BackupRestoreException {
        BACnetPropertyContainer c = new BACnetPropertyContainer(devid, devid, PROP_CONFIGURATION_FILES, -1, -1);
        try {
            service.doSyncRequest(new BACnetServiceRequest(BACnetServiceRequest.READ_PROPERTY, 20, c, null), WAIT);
            List<Integer> files = new ArrayList<>();
            ASNBuffer b = (ASNBuffer) c.getBuffer();
            while (b.hasMore())
                files.add(b.decodeObjectId(-1));
            return files;
        } catch (CJException | CommException e) {
            throw new BackupRestoreException("The configuration files of " + devid + " could not be read: " + e.getMessage(), e);
        }
    }

    private static String fileName(int objid) {
        return BACnet.getObjidType(objid) + "_" + BACnet.getObjidInstance(objid) + ".bin";
    }

    /** Backs the device up into the directory (made when missing). */
    public void backup(String devid, File directory, String password) throws BackupRestoreException {
        abortRequested = false;
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new BackupRestoreException("Cannot make " + directory);
        reinitialize(devid, START_BACKUP, password);
        try {
            for (int objid : configurationFiles(devid)) {
                if (abortRequested)
                    throw new BackupRestoreException("Backup of " + devid + " aborted");
                readAndSaveFile(devid, BACnet.intToDisplayString(objid), directory, 0);
            }
        } finally {
            reinitialize(devid, END_BACKUP, password);
        }
    }

    /**
     * Reads the file object (fileid as "type:instance") of the device whole and saves it in the
     * directory as "type_instance.bin".
     * @param maxAPDU the largest answer on the path (0: not known); the reads are sized for any path
     */
    public void readAndSaveFile(String devid, String fileid, File directory, int maxAPDU) throws BackupRestoreException {
        int objid = BACnet.stringToInt(fileid);
        BACnetFileContainer c = new BACnetFileContainer(devid, BACnet.intToString(objid), 0, -1);
        try {
            service.doSyncRequest(new BACnetServiceRequest(BACnetServiceRequest.ATOMIC_READ_FILE, 20, c, null), WAIT);
            Files.write(new File(directory, fileName(objid)).toPath(), c.getBuffer().getData());
        } catch (CJException | CommException | IOException e) {
            throw new BackupRestoreException("File " + fileid + " of " + devid + " could not be saved: " + e.getMessage(), e);
        }
    }

    /**
     * Restores the files of the directory into the device.
     * @throws IOException when a file of the directory can't be read
     */
    public void restore(String devid, File directory, String password) throws BackupRestoreException, IOException {
        abortRequested = false;
        File[] files = directory.listFiles((d, name) -> name.matches("\\d+_\\d+\\.bin"));
        if (files == null || files.length == 0)
            throw new BackupRestoreException("No backup files in " + directory);
        reinitialize(devid, START_RESTORE, password);
        for (File f : files) {
            if (abortRequested) {
                reinitialize(devid, ABORT_RESTORE, password);
                throw new BackupRestoreException("Restore of " + devid + " aborted");
            }
            String[] parts = f.getName().replace(".bin", "").split("_");
            int objid = BACnet.makeObjid(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            BACnetFileContainer c = new BACnetFileContainer(devid, BACnet.intToString(objid), 0, -1);
            try {
                c.setBuffer(new ASNBuffer(Files.readAllBytes(f.toPath())));
            } catch (IOException e) {
                reinitialize(devid, ABORT_RESTORE, password);
                throw e;
            }
            try {
                service.doSyncRequest(new BACnetServiceRequest(BACnetServiceRequest.ATOMIC_WRITE_FILE, 20, c, null), WAIT);
            } catch (CJException | CommException e) {
                reinitialize(devid, ABORT_RESTORE, password);
                throw new BackupRestoreException("File " + f.getName() + " could not be restored to " + devid + ": " + e.getMessage(), e);
            }
        }
        reinitialize(devid, END_RESTORE, password);
    }
}
