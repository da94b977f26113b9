/*
 * Holds the present value of the analog, binary and multi-state objects as one double and converts
 * it only at the protocol edge. encodeValue and decodeValue choose real, enumerated or unsigned by
 * kind, and decodeValue also range-checks binary and multi-state writes. getRequiredPropids and
 * getOptionalPropids define which properties an object has. Through has, encodeProperty and
 * decodeProperty refuse every other property apart from identifier, name, type and description. A
 * commandable object works out its present value on each read from priorityArray and
 * relinquishDefault, while any other object keeps it in value. loadProperties and saveProperties
 * map the same state to settings.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The analog, binary and multi-state input, output and value objects: a present value with
 * status flags, event state and out-of-service. Inputs take a written present value only while
 * out of service. Commandable objects (outputs and values) keep a 16-slot priority array: a
 * write goes to its priority (16 when none is given), a null write clears that slot, and the
 * present value is the value of the highest priority set, else the relinquish default.
 * Settings: Present_Value, Out_Of_Service, Units (analog), Number_Of_States and State_Text
 * (multi-state, comma separated; a comma in a text is kept as %2C, a percent sign as %25),
 * Relinquish_Default and Priority_1..Priority_16 (commandable).
 */
public abstract class PresentValueObject extends BACnetObjectEx {
    public static final int PROP_EVENT_STATE = 36;
    public static final int PROP_NUMBER_OF_STATES = 74;
    public static final int PROP_OUT_OF_SERVICE = 81;
    public static final int PROP_PRESENT_VALUE = 85;
    public static final int PROP_PRIORITY_ARRAY = 87;
    public static final int PROP_RELINQUISH_DEFAULT = 104;
    public static final int PROP_STATE_TEXT = 110;
    public static final int PROP_STATUS_FLAGS = 111;
    public static final int PROP_UNITS = 117;

    /** The kind of present value. */
    protected enum Kind { ANALOG, BINARY, MULTISTATE }

    private final Kind kind;
    private final boolean commandable;
    /**
     * Used only by objects that are not commandable; commandable ones take their value from
     * priorityArray.
     */
    private double value;
    private boolean outOfService;
    private int units = 95; // no-units
    private int numberOfStates = 3;
    /**
     * May hold fewer texts than numberOfStates; a state without a text reads as "State n".
     */
    private List<String> stateText = new ArrayList<>();
    /**
     * Element 0 is priority 1, the highest; null means the slot is relinquished.
     */
    private final Double[] priorityArray = new Double[16];
    /**
     * 0 for analog and binary objects, 1 for multi-state ones (set in the constructor).
     */
    private double relinquishDefault;

    protected PresentValueObject(int objectType, int instance, Kind kind, boolean commandable) {
        super(objectType, instance);
        this.kind = kind;
        this.commandable = commandable;
        // Multi-state values are numbered from 1, and decodeValue refuses 0, so both start at
        // state 1.
        if (kind == Kind.MULTISTATE) {
            value = 1;
            relinquishDefault = 1;
        }
    }

    /** The present value (0/1 for binary objects, the state number for multi-state ones). */
    public synchronized double getPresentValue() {
        if (!commandable)
            return value;
        // The first slot that is set wins: with priorities 8 and 16 set, the value at priority 8
        // is returned.
        for (Double d : priorityArray)
            if (d != null)
                return d;
        return relinquishDefault;
    }

    @Override
    public short[] getRequiredPropids() {
        // Starts from the superclass list and adds the properties each kind and commandability
        // needs.
        List<Short> ids = new ArrayList<>();
        for (short s : super.getRequiredPropids())
            ids.add(s);
        ids.add((short) PROP_PRESENT_VALUE);
        ids.add((short) PROP_STATUS_FLAGS);
        ids.add((short) PROP_EVENT_STATE);
        ids.add((short) PROP_OUT_OF_SERVICE);
        if (kind == Kind.ANALOG)
            ids.add((short) PROP_UNITS);
        if (kind == Kind.MULTISTATE)
            ids.add((short) PROP_NUMBER_OF_STATES);
        if (commandable) {
            ids.add((short) PROP_PRIORITY_ARRAY);
            ids.add((short) PROP_RELINQUISH_DEFAULT);
        }
        short[] a = new short[ids.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = ids.get(i);
        return a;
    }

    @Override
    public short[] getOptionalPropids() {
        // Only multi-state objects add state-text; the other kinds keep the superclass's optional
        // list.
        if (kind != Kind.MULTISTATE)
            return super.getOptionalPropids();
        return new short[]{PROP_DESCRIPTION, PROP_STATE_TEXT};
    }

    private void encodeValue(BACnetPacket p, double v) {
        switch (kind) {
            case ANALOG:
                // Sent as a float real, so digits beyond float precision do not reach the wire.
                p.encodeReal(-1, (float) v);
                break;
            case BINARY:
                p.encodeEnumerated(-1, (int) v);
                break;
            default:
                p.encodeUnsigned(-1, (int) v);
        }
    }

    private double decodeValue(BACnetPacket p) throws CommException {
        switch (kind) {
            case ANALOG:
                return p.decodeReal(-1);
            case BINARY: {
                int v = p.decodeEnumerated(-1);
                // Binary values must be 0 or 1; 2 is refused as out of range.
                if (v != 0 && v != 1)
                    throw valueOutOfRange();
                return v;
            }
            default: {
                int v = p.decodeUnsigned(-1);
                // State numbers must be 1..numberOfStates: with 3 states, writing 4 is refused.
                if (v < 1 || v > numberOfStates)
                    throw valueOutOfRange();
                return v;
            }
        }
    }

    /**
     * Looks the property up in both lists, which are rebuilt on every call.
     */
    private boolean has(int propid) {
        for (short s : getRequiredPropids())
            if (s == propid)
                return true;
        for (short s : getOptionalPropids())
            if (s == propid)
                return true;
        return false;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {
        // Properties outside this object's lists are refused as unknown before the switch runs.
        if (propid != PROP_OBJECT_IDENTIFIER && propid != PROP_OBJECT_NAME && propid != PROP_OBJECT_TYPE
                && propid != PROP_DESCRIPTION && !has(propid))
            throw unknownProperty(propid, index);
        switch (propid) {
            case PROP_PRESENT_VALUE:
                checkScalar(propid, index);
                encodeValue(p, getPresentValue());
                break;
            case PROP_STATUS_FLAGS:
                checkScalar(propid, index);
                // Only the fourth flag, out-of-service, can ever be set.
                p.encodeBitString(-1, new boolean[]{false, false, false, outOfService});
                break;
            case PROP_EVENT_STATE:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, 0); // normal
                break;
            case PROP_OUT_OF_SERVICE:
                checkScalar(propid, index);
                p.encodeBoolean(-1, outOfService);
                break;
            case PROP_UNITS:
                checkScalar(propid, index);
                p.encodeEnumerated(-1, units);
                break;
            case PROP_NUMBER_OF_STATES:
                checkScalar(propid, index);
                p.encodeUnsigned(-1, numberOfStates);
                break;
            case PROP_RELINQUISH_DEFAULT:
                checkScalar(propid, index);
                encodeValue(p, relinquishDefault);
                break;
            case PROP_PRIORITY_ARRAY:
                // Index 0 is the length (16), a negative index is all 16 slots with null for empty
                // ones, and 1..16 is one slot.
                if (index == 0) {
                    p.encodeUnsigned(-1, 16);
                } else if (index < 0) {
                    for (Double d : priorityArray)
                        encodeSlot(p, d);
                } else if (index > 16) {
                    throw invalidArrayIndex();
                } else {
                    encodeSlot(p, priorityArray[index - 1]);
                }
                break;
            case PROP_STATE_TEXT:
                if (index == 0) {
                    p.encodeUnsigned(-1, numberOfStates);
                } else if (index < 0) {
                    // Always sends numberOfStates entries, filling missing texts with defaults and
                    // leaving out stored texts beyond that count.
                    for (int i = 1; i <= numberOfStates; i++)
                        p.encodeCharacterString(-1, stateText(i), (byte) 0);
                } else if (index > numberOfStates) {
                    throw invalidArrayIndex();
                } else {
                    p.encodeCharacterString(-1, stateText(index), (byte) 0);
                }
                break;
            default:
                super.encodeProperty(p, propid, index);
        }
    }

    private String stateText(int state) {
        // e.g. with two texts stored, state 3 reads as "State 3".
        return state <= stateText.size() ? stateText.get(state - 1) : "State " + state;
    }

    private void encodeSlot(BACnetPacket p, Double d) {
        if (d == null)
            p.encodeNull(-1);
        else
            encodeValue(p, d);
    }

    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {
        if (propid != PROP_OBJECT_IDENTIFIER && propid != PROP_OBJECT_NAME && propid != PROP_OBJECT_TYPE
                && propid != PROP_DESCRIPTION && !has(propid))
            throw unknownProperty(propid, index);
        switch (propid) {
            case PROP_PRESENT_VALUE:
                checkScalar(propid, index);
                if (commandable) {
                    // A priority below 1 means none was given, so the write goes to priority 16.
                    int slot = priority < 1 ? 16 : priority;
                    // A null write relinquishes the slot; any other value is range-checked before
                    // it is stored.
                    priorityArray[slot - 1] = p.isNull() ? null : decodeValue(p);
                } else if (outOfService) {
                    value = decodeValue(p);
                } else {
                    throw writeAccessDenied(propid, index);
                }
                break;
            case PROP_OUT_OF_SERVICE:
                checkScalar(propid, index);
                // Changing out-of-service does not change the stored value.
                outOfService = p.decodeBoolean(-1);
                break;
            case PROP_UNITS:
                checkScalar(propid, index);
                units = p.decodeEnumerated(-1);
                break;
            case PROP_RELINQUISH_DEFAULT:
                checkScalar(propid, index);
                // Checked like a present value, so a multi-state relinquish default must also lie
                // within 1..numberOfStates.
                relinquishDefault = decodeValue(p);
                break;
            case PROP_STATE_TEXT: {
                // A whole-array write replaces the list with as many texts as were sent, without
                // checking that count against numberOfStates.
                if (index < 0) {
                    List<String> texts = new ArrayList<>();
                    while (p.hasMore())
                        texts.add(p.decodeCharacterString(-1));
                    stateText = texts;
                } else if (index == 0 || index > numberOfStates) {
                    throw invalidArrayIndex();
                } else {
                    // Pads the list so the element exists: writing index 3 to an empty list adds
                    // "State 1" and "State 2", then sets the third text.
                    while (stateText.size() < index)
                        stateText.add("State " + (stateText.size() + 1));
                    stateText.set(index - 1, p.decodeCharacterString(-1));
                }
                break;
            }
            // Read-only here; number-of-states can be changed only through the Number_Of_States
            // setting.
            case PROP_STATUS_FLAGS:
            case PROP_EVENT_STATE:
            case PROP_NUMBER_OF_STATES:
            case PROP_PRIORITY_ARRAY:
                throw writeAccessDenied(propid, index);
            default:
                super.decodeProperty(p, propid, index, priority);
        }
    }

    /* ---------------------------------------------------------------- settings */

    private double parse(String text) {
        return Double.parseDouble(text);
    }

    private static String format(double v) {
        // Whole numbers are written without a decimal point: 21.0 gives "21", while 21.5 stays
        // "21.5".
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    @Override
    public synchronized void loadProperties(Properties props) {
        super.loadProperties(props);
        outOfService = Boolean.parseBoolean(getSetting(props, "Out_Of_Service", Boolean.toString(outOfService)));
        units = Integer.parseInt(getSetting(props, "Units", Integer.toString(units)));
        // Read for every kind, although only multi-state objects save it.
        numberOfStates = Integer.parseInt(getSetting(props, "Number_Of_States", Integer.toString(numberOfStates)));
        String texts = getSetting(props, "State_Text", null);
        if (texts != null) {
            stateText = new ArrayList<>();
            // Splits on the commas first and then unescapes each text, so "a%2Cb" loads as the
            // single text "a,b".
            for (String t : texts.split(","))
                stateText.add(t.trim().replace("%2C", ",").replace("%25", "%"));
        }
        if (commandable) {
            relinquishDefault = parse(getSetting(props, "Relinquish_Default", format(relinquishDefault)));
            for (int i = 1; i <= 16; i++) {
                // A missing key leaves the slot as it is, an empty value or "null" clears it, and
                // a number sets it.
                String v = getSetting(props, "Priority_" + i, null);
                if (v != null)
                    priorityArray[i - 1] = v.isEmpty() || v.equals("null") ? null : parse(v);
            }
            // On a commandable object, Present_Value is written into priority 16 and overrides any
            // Priority_16 setting read just before.
            String pv = getSetting(props, "Present_Value", null);
            if (pv != null)
                priorityArray[15] = parse(pv);
        } else {
            value = parse(getSetting(props, "Present_Value", format(value)));
        }
    }

    @Override
    public synchronized void saveProperties(Properties props) {
        super.saveProperties(props);
        props.setProperty(key("Out_Of_Service"), Boolean.toString(outOfService));
        // Units are saved only for analog objects, and the state count and texts only for
        // multi-state ones.
        if (kind == Kind.ANALOG)
            props.setProperty(key("Units"), Integer.toString(units));
        if (kind == Kind.MULTISTATE) {
            props.setProperty(key("Number_Of_States"), Integer.toString(numberOfStates));
            // An empty list writes no State_Text key, so loading it back keeps the texts the
            // object already has.
            if (!stateText.isEmpty()) {
                List<String> texts = new ArrayList<>();
                for (String t : stateText)
                    texts.add(t.replace("%", "%25").replace(",", "%2C"));
                props.setProperty(key("State_Text"), String.join(",", texts));
            }
        }
        if (commandable) {
            props.setProperty(key("Relinquish_Default"), format(relinquishDefault));
            // Only slots that are set are written; relinquished slots produce no key.
            for (int i = 1; i <= 16; i++)
                if (priorityArray[i - 1] != null)
                    props.setProperty(key("Priority_" + i), format(priorityArray[i - 1]));
        } else {
            // Objects that are not commandable save the stored value, which loadProperties reads
            // back the same way.
            props.setProperty(key("Present_Value"), format(value));
        }
    }
}
