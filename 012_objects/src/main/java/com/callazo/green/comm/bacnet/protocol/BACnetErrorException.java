/*
 * Describes an Error-PDU answer as one reason integer plus optional context. Error classes and
 * codes are typed values: each named constant registers itself in its type's map when this class
 * loads. The static decoders split a reason back into those instances and create a fresh, unnamed
 * one for a value no constant covers. Constructors either take a raw reason or build it from a
 * class and a code, and -1 fills every context field not given.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request was answered with an Error-PDU. The reason code packs the error class and error code
 * as (error class &lt;&lt; 16) | error code. For a failed write of several properties the failing
 * object, property and array index are kept too (-1 when unknown).
 */
public class BACnetErrorException extends BACnetException {

    /** A BACnet error class. Known classes are single instances, so == compares them. */
    public static final class ErrorClass {
        /**
         * Filled by known() as the class constants below are created; getErrorClassEnum reads it.
         */
        private static final Map<Integer, ErrorClass> known = new ConcurrentHashMap<>();
        private final int value;
        private final String name;

        /**
         * Private, so outside code gets instances only from the constants or from the decoders.
         */
        private ErrorClass(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Registers the new instance under its value; a second call with the same value would
         * replace the map entry.
         */
        private static ErrorClass known(int value, String name) {
            ErrorClass c = new ErrorClass(value, name);
            known.put(value, c);
            return c;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A BACnet error code. Known codes are single instances, so == compares them. */
    public static final class ErrorCode {
        /**
         * Filled by known() as the code constants below are created; getErrorCodeEnum reads it.
         */
        private static final Map<Integer, ErrorCode> known = new ConcurrentHashMap<>();
        private final int value;
        private final String name;

        private ErrorCode(int value, String name) {
            this.value = value;
            this.name = name;
        }

        private static ErrorCode known(int value, String name) {
            ErrorCode c = new ErrorCode(value, name);
            known.put(value, c);
            return c;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Creating these constants while the class loads fills both maps; calling a static decoder
     * first loads this class, so its lookups see every constant.
     */
    public static final ErrorClass ERROR_DEVICE = ErrorClass.known(0, "device");
    public static final ErrorClass ERROR_OBJECT = ErrorClass.known(1, "object");
    public static final ErrorClass ERROR_PROPERTY = ErrorClass.known(2, "property");
    public static final ErrorClass ERROR_RESOURCES = ErrorClass.known(3, "resources");
    public static final ErrorClass ERROR_SECURITY = ErrorClass.known(4, "security");
    public static final ErrorClass ERROR_SERVICES = ErrorClass.known(5, "services");
    public static final ErrorClass ERROR_VT = ErrorClass.known(6, "vt");
    public static final ErrorClass ERROR_COMMUNICATION = ErrorClass.known(7, "communication");

    public static final ErrorCode ERROR_OTHER = ErrorCode.known(0, "other");
    public static final ErrorCode ERROR_INVALID_DATA_TYPE = ErrorCode.known(9, "invalid-data-type");
    public static final ErrorCode ERROR_TIMEOUT = ErrorCode.known(30, "timeout");
    public static final ErrorCode ERROR_UNKNOWN_OBJECT = ErrorCode.known(31, "unknown-object");
    public static final ErrorCode ERROR_UNKNOWN_PROPERTY = ErrorCode.known(32, "unknown-property");
    public static final ErrorCode ERROR_VALUE_OUT_OF_RANGE = ErrorCode.known(37, "value-out-of-range");
    public static final ErrorCode ERROR_WRITE_ACCESS_DENIED = ErrorCode.known(40, "write-access-denied");
    public static final ErrorCode ERROR_INVALID_ARRAY_INDEX = ErrorCode.known(42, "invalid-array-index");
    public static final ErrorCode ERROR_DYNAMIC_CREATION_NOT_SUPPORTED = ErrorCode.known(4, "dynamic-creation-not-supported");
    public static final ErrorCode ERROR_FILE_ACCESS_DENIED = ErrorCode.known(5, "file-access-denied");
    public static final ErrorCode ERROR_INVALID_FILE_ACCESS_METHOD = ErrorCode.known(10, "invalid-file-access-method");
    public static final ErrorCode ERROR_INVALID_FILE_START_POSITION = ErrorCode.known(11, "invalid-file-start-position");
    public static final ErrorCode ERROR_OBJECT_IDENTIFIER_ALREADY_EXISTS = ErrorCode.known(24, "object-identifier-already-exists");
    public static final ErrorCode ERROR_READ_ACCESS_DENIED = ErrorCode.known(27, "read-access-denied");
    public static final ErrorCode ERROR_SERVICE_REQUEST_DENIED = ErrorCode.known(29, "service-request-denied");
    public static final ErrorCode ERROR_UNSUPPORTED_OBJECT_TYPE = ErrorCode.known(36, "unsupported-object-type");
    public static final ErrorCode ERROR_PROPERTY_IS_NOT_AN_ARRAY = ErrorCode.known(50, "property-is-not-an-array");

    /**
     * Context of the failure, each -1 when not known.
     */
    private final int devid;
    private final int objid;
    private final int propid;
    private final int index;
    private final int priority;

    public BACnetErrorException(int reason, String message) {
        super(reason, message);
        // Only a raw reason is given, so every context field is -1.
        devid = objid = propid = index = priority = -1;
    }

    public BACnetErrorException(ErrorClass errorClass, ErrorCode errorCode, String message) {
        this(errorClass, errorCode, message, -1, -1, -1, -1, -1);
    }

    public BACnetErrorException(ErrorClass errorClass, ErrorCode errorCode, String message,
                                int devid, int objid, int propid, int index, int priority) {
        super(makeReason(errorClass.getValue(), errorCode.getValue()),
                message != null ? message : errorClass + ": " + errorCode);
        this.devid = devid;
        this.objid = objid;
        this.propid = propid;
        this.index = index;
        this.priority = priority;
    }

    public static int makeReason(int errorClass, int errorCode) {
        // Each part is cut to 16 bits, class high and code low: class property (2) with code
        // unknown-property (32) gives 0x00020020, which is 131104; a code of 0x10005 would be kept
        // as 5.
        return ((errorClass & 0xFFFF) << 16) | (errorCode & 0xFFFF);
    }

    public static ErrorClass getErrorClassEnum(int reason) {
        // The unsigned shift keeps a negative reason's sign bits out of the class; the mask takes
        // bits 16 to 31.
        int v = (reason >>> 16) & 0xFFFF;
        ErrorClass c = ErrorClass.known.get(v);
        // An unregistered value gets a new instance named "class" plus the number on each call, so
        // == against a constant or between two such lookups is false.
        return c != null ? c : new ErrorClass(v, "class " + v);
    }

    public static ErrorCode getErrorCodeEnum(int reason) {
        int v = reason & 0xFFFF;
        ErrorCode c = ErrorCode.known.get(v);
        // An unregistered value gets a new instance named "code" plus the number on each call, so
        // == against it fails the same way.
        return c != null ? c : new ErrorCode(v, "code " + v);
    }

    public ErrorClass getErrorClass() {
        // Decoded from the stored reason, so an exception built from a raw reason also reports its
        // class and code.
        return getErrorClassEnum(getReason());
    }

    public ErrorCode getErrorCode() {
        return getErrorCodeEnum(getReason());
    }

    public int getDevid() {
        return devid;
    }

    public int getObjid() {
        return objid;
    }

    public int getPropid() {
        return propid;
    }

    public int getIndex() {
        return index;
    }

    public int getPriority() {
        return priority;
    }
}
