/*
 * Builds a configurable BACnet test device on top of BACnetDeviceSpec: it adds extra optional
 * properties with in-memory values, reports its own vendor id, and fills its local object table
 * from a Properties file plus ".bin" files in a directory. init must run first, since it registers
 * the service handlers and object types; setupTestDevice relies on that and then applies device
 * properties, creates the configured objects and file objects, starts lifecycle objects and points
 * the CreateObject handler at the source directory. Reads and writes of the extra properties go
 * through encodeProperty and decodeProperty, which share the DST, UTC offset, schedule-edit and
 * auto-identity fields, falling back to the base class for any other property id.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.CreateObjectServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.comm.bacnet.protocol.ReadFileServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadPropertyMultipleServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadRangeServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReinitializeDeviceServiceExecute;
import com.callazo.green.comm.bacnet.protocol.WriteFileServiceExecute;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class BACnetTestDeviceSpec extends BACnetDeviceSpec {
    /**
     * Stays null unless setupTestDevice finds a Serial_Number entry; while null, reads of
     * PROP_SERIAL_NUMBER fail with an unknown-property error.
     */
    String serial_number = null;
    /**
     * Used, in this class, by the I-Am reply, by reads of the vendor identifier property and by
     * tsProperty, instead of the publicVendorId handed to the superclass; setVendorId and the
     * Vendor_Id device property both replace it.
     */
    int myvendorid = 0x00000018;
    int propid = 0x4B;

    String post_coldstart_firmware_revision    = "1.0";
    String post_coldstart_application_software_version = "1.0";
    int dst_offset = 30;
    CJTimeContent dst_effective_time = new CJTimeContent(2,0,0,0);
    /**
     * Fixed at ten start/stop pairs, with only the first given real dates; writes to property 3800
     * replace entries in place and never change the length, so a read of index 0 always reports
     * 10.
     */
    DatePair dst_dates[] = new DatePair[] {
            new DatePair(new CJDateContent(2012,4,3,-1),new CJDateContent(2013,11,10,-1)),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent()),
            new DatePair(new CJDateContent(),new CJDateContent())
    };
    int utc_offset = -5;
    int auto_identity_scheme = 0;
    int auto_identity_base = 160000; //0x00027100 hex
    boolean allow_local_schedule_edit = false;

    /**
     * Only forwards to the superclass; every field above keeps its initializer until
     * setupTestDevice or a property write changes it.
     */
    public  BACnetTestDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding) {
        super(instance, name, publicVendorId, addrBinding);
    }

    /**
     * Extra property ids appended to the base list by getOptionalPropids; each one except 154 has
     * a matching case in encodeProperty, and most also have one in decodeProperty.
     */
    private short[] optionalPropidArray = new short[] {
            154,
            152,  // active COV subscriptions
            3800, // DST dates
            3802, // DST effective time
            3801, // DST offset
            119,  // local UTC offset
            3803, // local schedule edit
            4150, // auto identity base
            4149  // auto identity scheme
    };

    @Override
    public short[] getOptionalPropids() {
        // Starts from the superclass list and appends this class's ids, so the base ids keep their
        // positions and the extras come after them.
        short[] mylist = super.getOptionalPropids();
        mylist = BACnet.concatArrays(mylist, optionalPropidArray);

        return mylist;
    }

    public void setVendorId(int vendorid) {
        myvendorid = vendorid;
    }

    /**
     * Walks the local object table, whose entries are strings that BACnet.stringToInt turns into
     * object ids, and keeps those of type 10. The cast assumes every such object is a FileObject,
     * which holds for the ones added by generateFileObjects.
     */
    private List<FileObject> getFileObjects() {
        List<FileObject> myList = new ArrayList<FileObject>();
        List objlist = getLocalObjectTable();

        for(int i=0; i < objlist.size(); i++) {
            String objstr = (String)objlist.get(i);
            int objid = BACnet.stringToInt(objstr);
            FileObject myfile;

            Integer.toString(BACnet.getObjidInstance(objid));

            if (BACnet.getObjidType(objid) == 10) { // file object type
                myfile = (FileObject)getLocalObject(objid);
                myList.add(myfile);
            }
        }
        return myList;
    }

    /**
     * Same walk over the local object table as getFileObjects, but picks objects by interface
     * rather than type, so any object class implementing IObjectLifecycle is included.
     */
    private List<IObjectLifecycle> getLifecycleObjects()
    {
        List<IObjectLifecycle> myList = new ArrayList<IObjectLifecycle>();
        List objlist = getLocalObjectTable();

        for(int i=0; i < objlist.size(); i++) {
            String objstr = (String)objlist.get(i);
            int objid = BACnet.stringToInt(objstr);
            Integer.toString(BACnet.getObjidInstance(objid));
            IBACnetObject myobj = getLocalObject(objid);

            if (myobj instanceof IObjectLifecycle)
            {
                myList.add((IObjectLifecycle) myobj);
            }
        }
        return myList;
    }

    /**
     * Called from setupTestDevice only after loadObjects and generateFileObjects, so the objects
     * created there are already in the table and get started here.
     */
    public void startObjects(BACnetServer server)
    {
        List<IObjectLifecycle> myList = getLifecycleObjects();

        for ( IObjectLifecycle olc : myList)
        {
            olc.start(server);
        }
    }

    /**
     * File objects are stopped in a separate pass before the lifecycle objects.
     */
    public void stopObjects()
    {
        List<FileObject> flist = getFileObjects();
        for(FileObject myfile : flist)
            myfile.stop();

        List<IObjectLifecycle> myList = getLifecycleObjects();
        for ( IObjectLifecycle olc : myList)
        {
            olc.stop();
        }
    }

    /**
     * Relies on init having registered a CreateObjectServiceExecute for CREATE_OBJECT; the cast
     * assumes the handler found is of that type.
     */
    public void setCreateObjectServicePath(BACnetServer server, String path)
    {
        IBACnetServiceExecutor service = server.findConfirmedServiceHandler(BACnetServicesSupported.CREATE_OBJECT.ordinal());

        CreateObjectServiceExecute cos = (CreateObjectServiceExecute) service;
        cos.setFilePath(path);
    }

    public String getPostColdStartFirmwareRevision() {
        return post_coldstart_firmware_revision;
    }

    public void setPostColdStartFirmwareRevision(String version) {
        post_coldstart_firmware_revision = version;
    }

    public String getPostColdStartApplicationSoftwareVersion() {
        return post_coldstart_application_software_version;
    }

    public void setPostColdStartApplicationSoftwareVersion(String version) {
        post_coldstart_application_software_version = version;
    }

    /**
     * The order matters: plain properties first, then the configured objects, then the file
     * objects from deviceSource, and only then are objects started and the CreateObject path set.
     * Any failure, such as a non-numeric Vendor_Id or a malformed instance list, is printed and
     * rethrown as IllegalStateException, which can leave the device partly set up.
     */
    public void setupTestDevice(BACnetServer server, File deviceSource, Properties device_props)
    {
        try {
            /*** Load simple common device properties
             * Description = "<description string>"
             * Model_Name = "<model name>"
             * Vendor_Name = "<vendor name>"
             * Vendor_Id = "<vendor-Id>"
             * Software_Revision = "<software revision string>"
             * Firmware_Revision = "<firmware revision string>"
             * Post_Cold_Start_Firmware_Revision = "<firmware revision string>"
             * Post_Cold_Start_Software_Revision = "<software revision string>"
             * Serial_Number = "<string>" (Optional)  // Maps to the ALCSerialNumber property
             */
            setDesc(device_props.getProperty("Description", "segmentationtest"));
            setModelName(device_props.getProperty("Model_Name", ""));
            setVendorName(device_props.getProperty("Vendor_Name", ""));
            // The default is the current myvendorid as text, so a missing entry keeps the value it
            // already has.
            setVendorId(Integer.parseInt(device_props.getProperty("Vendor_Id", "" + myvendorid)));
            setSoftwareVersion(device_props.getProperty("Software_Revision", "1.0"));
            setFirmwareRevision(device_props.getProperty("Firmware_Revision", ""));
            // Assigned directly, and defaulting to an empty string, so a missing entry replaces
            // the field initializer value of 1.0.
            post_coldstart_firmware_revision = device_props.getProperty("Post_Cold_Start_Firmware_Revision", "");
            post_coldstart_application_software_version = device_props.getProperty("Post_Cold_Start_Software_Revision", "");
            serial_number = device_props.getProperty("Serial_Number", null);
            // The serial number is handed to the base class only when present, so without it
            // serial_number stays null.
            if (serial_number != null) {
                setALCSerialNumber(serial_number);
            }

            loadObjects(device_props);
            generateFileObjects(deviceSource, device_props);
            startObjects(server);
            setCreateObjectServicePath(server, deviceSource.getPath());
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Test device setup failed", e);
        }
    }

    /**
     * Builds a fresh 200-byte buffer and writes the four I-Am fields in the order the BACnet
     * standard sets for I-Am: device object id, maximum APDU length, segmentation support and
     * vendor id. The maximum APDU index from getMaxApduLengthAccepted is first mapped through
     * maxResponseTranslationArray. The vendor id is this class's myvendorid.
     */
    @Override
    protected void sendIAmResponse(BACnetPacket p, BACnetServer server)  throws CommException {
        p.setBuffer(new ASNBuffer(200));
        int devid = getObjid();
        // The buffer is new, but the write pointers are reset as well so encoding starts at the
        // beginning.
        p.resetWritePointers();
        p.encodeObjectId(-1, devid); // encode Device Object ID
        p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[getMaxApduLengthAccepted()]);
        p.encodeEnumerated(-1, getSegmentationSupported());
        p.encodeUnsigned(-1, this.myvendorid);

        p.setServiceChoice(BACnetAppLayer.SERVICE_I_AM);
        server.sendUnconfirmed(p);
    }

    @Override
    public void init(BACnetProtocol protocol) {
        // The base initialization runs first, and the handlers below are registered after it.
        super.init(protocol);
        protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.READ_RANGE, new ReadRangeServiceExecute());
        protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY_MULTIPLE, new ReadPropertyMultipleServiceExecute());
        protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.ATOMIC_READ_FILE, new ReadFileServiceExecute());
        protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.ATOMIC_WRITE_FILE, new WriteFileServiceExecute());
        protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.REINITIALIZE_DEVICE, new ReinitializeDeviceServiceExecute());
        protocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.CREATE_OBJECT, new CreateObjectServiceExecute());
        // Runs after all six handler registrations above.
        buildServicesSupported(protocol);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.FILE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.TREND_LOG);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.SCHEDULE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.ANALOG_VALUE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.NOTIFICATION_CLASS);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.TREND_LOG_MULTIPLE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.ANALOG_INPUT);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.ANALOG_OUTPUT);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.BINARY_VALUE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.BINARY_INPUT);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.BINARY_OUTPUT);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.MULTISTATE_VALUE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.MULISTATE_INPUT);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.MULITSTATE_OUTPUT);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.COLLECTOR);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.TABLE);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.PROGRAM);
        protocol.getServer().registerObjectSupport(BACnetObjectsSupported.EVENT_ENROLLMENT);

        // Runs only after every object type above has been registered.
        buildObjectsSupported(protocol);
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index)  throws CommException {
        switch (propid) {
            case PROP_VENDOR_IDENTIFIER:
                p.encodeUnsigned(-1, this.myvendorid);
                break;
            // Returns fixed constant data rather than any real subscription state: two entries
            // built from the same literals, differing only in the monitored object instance, with
            // the first also carrying a real value under tag 4.
            case 152: // active COV subscriptions
                p.encodeOpen(0);
                p.encodeOpen(0);
                p.encodeObjectId(0, BACnet.makeObjid(8, 10));
                p.encodeClose(0);
                p.encodeUnsigned(1,1);
                p.encodeClose(0);
                p.encodeOpen(1);
                p.encodeObjectId(0, BACnet.makeObjid(2,1));
                p.encodeEnumerated(1, 85);
                p.encodeClose(1);
                p.encodeBoolean(2, true);
                p.encodeUnsigned(3, 120);
                p.encodeReal(4, .01f);
                p.encodeOpen(0);
                p.encodeOpen(0);
                p.encodeObjectId(0, BACnet.makeObjid(8, 10));
                p.encodeClose(0);
                p.encodeUnsigned(1,1);
                p.encodeClose(0);
                p.encodeOpen(1);
                p.encodeObjectId(0, BACnet.makeObjid(2,2));
                p.encodeEnumerated(1, 85);
                p.encodeClose(1);
                p.encodeBoolean(2, true);
                p.encodeUnsigned(3, 120);
                break;
            // Reads as three fixed object ids of type 10, with instances 1, 20 and 23, regardless
            // of which file objects actually exist.
            case 154:
                p.encodeObjectId(-1, BACnet.makeObjid(10,1));
                p.encodeObjectId(-1, BACnet.makeObjid(10,20));
                p.encodeObjectId(-1, BACnet.makeObjid(10,23));
                break;
            // Array read with 1-based indexing: index 0 returns the length (10), -1 returns every
            // pair as start date followed by stop date, and index n from 1 to 10 returns
            // dst_dates[n-1]; for example index 3 encodes dst_dates[2]. Any other index fails with
            // an invalid-array-index error.
            case 3800: // DST dates
                if (index == 0) {
                    p.encodeUnsigned(-1, dst_dates.length);
                } else if (index == -1) {
                    for (DatePair dp : dst_dates) {
                        p.encodeDate(-1, dp.start.toASN(), 4);
                        p.encodeDate(-1, dp.stop.toASN(), 4);
                    }
                } else  if (index < -1 || index > dst_dates.length) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range." );
                } else {
                    p.encodeDate(-1, dst_dates[index-1].start.toASN(), 4);
                    p.encodeDate(-1, dst_dates[index-1].stop.toASN(), 4);
                }
                break;
            case 3801: // DST offset
                p.encodeInteger(-1, dst_offset);
                break;
            case 3802: // DST effective time
                p.encodeTime(-1, dst_effective_time.toASN(), 4);
                break;
            case 119: // local UTC offset
                p.encodeInteger(-1, utc_offset);
                break;
            case 3803: // local schedule edit
                p.encodeBoolean(-1, allow_local_schedule_edit);
                break;
            case 4149: // auto identity scheme
                p.encodeEnumerated(-1, auto_identity_scheme);
                break;
            case 4150: // auto identity base
                p.encodeUnsigned(-1, auto_identity_base);
                break;
            // Raises unknown-property while no serial number was configured, so the property is
            // only readable after Serial_Number appears in the device properties.
            case PROP_SERIAL_NUMBER: // ALC serial number
                if (serial_number == null)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null,
                            -1, objid, propid, index, -1);
                p.encodeCharacterString(-1, serial_number, (byte) 0);
                break;

            default:
                // Any property id not handled above, including the vendor identifier handled here,
                // goes to the superclass unchanged.
                super.encodeProperty(p, propid, index);
        }

    }

    /**
     * Plain holder for one start/stop date pair of the DST dates array.
     */
    private class DatePair {
        CJDateContent start;
        CJDateContent stop;

        DatePair(CJDateContent start, CJDateContent stop) {
            this.start = start;
            this.stop = stop;
        }
    }

    /**
     * Reads two consecutive date values from the packet, start first and then stop, matching the
     * order encodeProperty writes them in.
     */
    private DatePair decodeDatePair(BACnetPacket p) throws CommException {
        CJDateContent start = new CJDateContent();
        byte startb[] =  p.decodeDate(-1);
        start.fromASN(startb);
        CJDateContent stop = new CJDateContent();
        byte stopb[] =  p.decodeDate(-1);
        stop.fromASN(stopb);

        return new DatePair(start, stop);
    }


    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority)  throws CommException {
        switch (propid) {
            // Index 0 reads and discards the length, so the array size never changes. Index -1
            // overwrites pairs from the front while the packet has data, stopping at ten; if only
            // three pairs arrive, entries 4 to 10 keep their old values. Index n from 1 to 10
            // replaces dst_dates[n-1]; any other index is rejected.
            case 3800: // DST dates
                if (index == 0) {
                    p.decodeUnsigned(-1);
                } else if (index == -1) {
                    int i=0;
                    while(p.hasMore() && i<dst_dates.length)
                        dst_dates[i++] = decodeDatePair(p);
                } else if (index < -1 || index > dst_dates.length) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range." );
                }
                else
                    dst_dates[index-1] = decodeDatePair(p);

                break;
            case 3801: // DST offset
                dst_offset = p.decodeInteger(-1);
                break;
            case 3802: // DST effective time
                byte time[] = p.decodeTime(-1);
                // Updates the existing time object in place rather than replacing the field.
                dst_effective_time.fromASN(time);
                break;
            case 119: // local UTC offset
                utc_offset = p.decodeInteger(-1);
                break;
            case 3803: // local schedule edit
                allow_local_schedule_edit = p.decodeBoolean(-1);
                break;
            case 4149: // auto identity scheme
                auto_identity_scheme = p.decodeEnumerated(-1);
                break;
            case 4150: // auto identity base
                auto_identity_base = p.decodeUnsigned(-1);
                break;

            // Property ids not listed here, including 152, 154 and the serial number, are left to
            // the superclass.
            default:
                super.decodeProperty(p, propid, index, priority);
        }

    }

    /**
     * For each registered object type except 8 and 10, looks up the key "<short name>.instances"
     * and creates one object per comma-separated instance number; for example a value of "1, 3"
     * gives instances 1 and 3, since each token is trimmed. Each new object then loads its own
     * settings from the same Properties, and a non-numeric token throws NumberFormatException.
     */
    public void loadObjects(Properties p) {
        List<BACnetObjectsSupported> objects_supported = getObjectsRegistered();
        for ( BACnetObjectsSupported object : objects_supported){
            // skip device and file objects
            if (object.getObjectType() == 8 ||
                object.getObjectType() == 10) {
                continue;
            }
            String type_name = object.getShortName();
            String str_instances = p.getProperty(type_name + ".instances", "");
            if (str_instances.isEmpty()) {
                continue;
            }
            StringTokenizer tok_instances = new StringTokenizer(str_instances,",");
            while(tok_instances.hasMoreElements()) {
                int instance = Integer.parseInt(tok_instances.nextToken().trim());
                BACnetObjectEx obj = createObject(object.getObjectType(), instance);
                // createObject returns null for types it has no case for, and those are skipped
                // without being added.
                if (obj != null) {
                    obj.loadProperties(p);
                    System.out.println("Adding Object: " + type_name + ":" + instance);
                    addLocalObject(obj);
                }
            }
        }
    }

    /**
     * Maps a numeric object type to its concrete class; unlisted types print a message and return
     * null.
     */
    private BACnetObjectEx createObject(int object_type, int instance) {
        switch (object_type) {
            case 0:
                return new AnalogInputObject(instance);
            case 1:
                return new AnalogOutputObject(instance);
            case 2:
                return new AnalogValueObject(instance);
            case 3:
                return new BinaryInputObject(instance);
            case 4:
                return new BinaryOutputObject(instance);
            case 5:
                return new BinaryValueObject(instance);
            case 9:
                return new EventEnrollmentObject(instance);
            case 13:
                return new MSInputObject(instance);
            case 14:
                return new MSOutputObject(instance);
            case 15:
                return new NotificationClassObject(instance);
            case 16:
                return new ProgramObject(instance);
            case 17:
                return new ScheduleObject(instance);
            case 19:
                return new MSValueObject(instance);
            case 20:
                return new TrendObject(instance);
            case 27:
                return new TrendLogMultipleObject(instance);

            case 771:
                return new CollectorObject(instance);
            case 773:
                return new TableObjectFactory(instance);
            default:
                System.out.println("Object Type: " + object_type + " is unknown.  Cannot create this object.");
        }
        return null;
    }

    /**
     * Reads an integer property with a default; a present but non-numeric value throws
     * NumberFormatException.
     */
    private int getIntegerProperty(Properties props, String key, int intdefault) {
        return Integer.parseInt(props.getProperty(key, Integer.toString(intdefault)));
    }

    /**
     * Same as getIntegerProperty, but parses a long.
     */
    private long getLongProperty(Properties props, String key, long longdefault) {
        return Long.parseLong(props.getProperty(key, Long.toString(longdefault)));
    }

    /**
     * Creates one file object per ".bin" file in restoreFrom. listFiles returns null when the path
     * is not a readable directory, in which case nothing is added.
     */
    public void generateFileObjects(File restoreFrom, Properties device_props) throws IOException {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bin");
            }
        };

        File[] filelist = restoreFrom.listFiles(filter);

        if (filelist == null) {
            System.out.println("No File Objects available to load.");
            return;
        }

        for (int i = 0; i < filelist.length; i++) {
            File restorefile = filelist[i];
            String filename = restorefile.getName();
            // The instance is the text after the five characters following the first "File" up to
            // the first dot, and the name is the text before the first underscore. For example
            // "Log_File_7.bin" gives instance "7" and name "Log". A name that does not fit this
            // pattern throws a string-index or number-format exception.
            String strInstance = filename.substring(filename.indexOf("File")+5, filename.indexOf("."));

            String strName = filename.substring(0, filename.indexOf("_"));

            int instance = Integer.parseInt(strInstance);
            int objid = BACnet.makeObjid(10, instance);
            BACnet.intToDisplayString(objid);

            // The file object is built from the directory path, the parsed name and the instance,
            // then initialized before it goes into the local object table.
            FileObject file1Object = new FileObject(restoreFrom.getAbsolutePath(), strName, instance);
            System.out.println("Adding " + BACnet.intToDisplayString(objid));
            file1Object.init();
            addLocalObject(file1Object);
        }
    }

    /**
     * Text form of a property: the object id through BACnetDebug, the vendor id from myvendorid,
     * and the serial number, which can return null when none was configured; other ids go to the
     * superclass.
     */
    @Override
    public String tsProperty(int propid, int index)
    {
        switch (propid) {
            case PROP_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);
            case PROP_VENDOR_IDENTIFIER:
                return "" + myvendorid;
            case PROP_SERIAL_NUMBER: // ALC serial number
                return serial_number;
            default:
                return super.tsProperty(propid, index);
        }

    }
}
