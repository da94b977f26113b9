/*
 * Models a BACnet program object whose program state is one int, driven two ways. The device
 * lifecycle calls start and stop, and a program-change write in decodeProperty maps the requested
 * change onto idle, running or halted. encodeProperty and decodeProperty serve the listed
 * properties from fields and hand every other property to BACnetObjectEx. loadProperties and
 * saveProperties keep only the program location in the settings.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;

import java.util.Properties;

/**
 * The program object (type 16). Its program state follows the device: running once the device
 * starts its objects, idle when they stop. Writing program-change moves it: load (1) leaves it
 * idle with a loaded program, run (2) and restart (4) run it, halt (3) halts it, unload (5)
 * idles it; program-change itself reads ready (0) again once done. Settings: Program_Location.
 */
public class ProgramObject extends BACnetObjectEx implements IObjectLifecycle {
    public static final int PROP_OUT_OF_SERVICE = 81;
    public static final int PROP_PROGRAM_CHANGE = 90;
    public static final int PROP_PROGRAM_LOCATION = 91;
    public static final int PROP_PROGRAM_STATE = 92;
    public static final int PROP_REASON_FOR_HALT = 100;
    public static final int PROP_STATUS_FLAGS = 111;

    /**
     * Program-state values used here; only these three are ever assigned, so no other state is
     * ever reported.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_HALTED = 4;

    private int programState = STATE_IDLE;
    /**
     * Never assigned after construction, so it stays 0 and every read of reason-for-halt returns
     * 0.
     */
    private int reasonForHalt; // normal
    private boolean outOfService;
    /**
     * Empty by default; replaced by a program-location write or by the Program_Location setting.
     */
    private String programLocation = "";

    public ProgramObject(int instance) {
        super(16, instance);
    }

    public synchronized int getProgramState() {
        return programState;
    }

    @Override
    public synchronized void start(BACnetServer server) {
        // Sets running unconditionally, so a halt or idle state left by an earlier program-change
        // write is overridden each time the device starts its objects.
        programState = STATE_RUNNING;
    }

    @Override
    public synchronized void stop() {
        // Likewise unconditional: stopping the device idles the program whatever state a write
        // left it in.
        programState = STATE_IDLE;
    }

    @Override
    public short[] getRequiredPropids() {
        return new short[]{PROP_OBJECT_IDENTIFIER, PROP_OBJECT_NAME, PROP_OBJECT_TYPE, PROP_PROGRAM_STATE, PROP_PROGRAM_CHANGE,
                PROP_STATUS_FLAGS, PROP_OUT_OF_SERVICE};
    }

    @Override
    public short[] getOptionalPropids() {
        return new short[]{PROP_DESCRIPTION, PROP_PROGRAM_LOCATION, PROP_REASON_FOR_HALT};
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        switch (propid) {
            case PROP_PROGRAM_STATE:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, programState);
                break;
            case PROP_PROGRAM_CHANGE:
                checkScalar(propid, index);
                // Program-change is not stored: every read returns 0 whatever was last written,
                // because a write takes effect at once in decodeProperty.
                p.encodeEnumerated(-1, 0); // ready
                break;
            case PROP_STATUS_FLAGS:
                checkScalar(propid, index);
                // Four status flags; only the last, out-of-service, can be true, the other three
                // are always false.
                p.encodeBitString(-1, new boolean[]{false, false, false, outOfService});
                break;
            case PROP_OUT_OF_SERVICE:
                checkScalar(propid, index);
                p.encodeBoolean(-1, outOfService);
                break;
            case PROP_PROGRAM_LOCATION:
                checkScalar(propid, index);
                p.encodeCharacterString(-1, programLocation, (byte) 0);
                break;
            case PROP_REASON_FOR_HALT:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, reasonForHalt);
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        switch (propid) {
            case PROP_PROGRAM_CHANGE:
                checkScalar(propid, index);
                // Each written value maps to a new state at once; e.g. writing 3 sets STATE_HALTED
                // (4), which reads of program-state return until another write or a start or stop.
                // Writing 0 changes nothing, and any value above 5 or below 0 fails with
                // value-out-of-range and leaves the state as it was.
                switch (p.decodeEnumerated(-1)) {
                    case 0:
                        break;
                    case 1: // load
                    case 5: // unload
                        programState = STATE_IDLE;
                        break;
                    case 2: // run
                    case 4: // restart
                        programState = STATE_RUNNING;
                        break;
                    case 3: // halt
                        programState = STATE_HALTED;
                        break;
                    default:
                        throw valueOutOfRange();
                }
                break;
            case PROP_OUT_OF_SERVICE:
                checkScalar(propid, index);
                outOfService = p.decodeBoolean(-1);
                break;
            case PROP_PROGRAM_LOCATION:
                checkScalar(propid, index);
                programLocation = p.decodeCharacterString(-1);
                break;
            // These are derived or fixed here, so writes are refused here rather than passed to
            // the base class.
            case PROP_PROGRAM_STATE:
            case PROP_STATUS_FLAGS:
            case PROP_REASON_FOR_HALT:
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        // The current location is passed as the default, so a missing setting leaves it unchanged.
        programLocation = getSetting(props, "Program_Location", programLocation);
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        props.setProperty(key("Program_Location"), programLocation);
    }
}
