package com.callazo.green.core.utility;

/**
 * One value of a settings page: the value it had (init), the value the user proposes (set), whether
 * the proposal passed validation, and the data type (a core data type number) pages show it as. A
 * value is changed while the proposal differs from the value it had; accept makes the proposal the
 * value it has.
 */
public class Value {
    private final short dataType;
    private String original;
    private String current;
    private boolean valid = true;

    public Value(short dataType) {
        this.dataType = dataType;
    }

    public short getDataType() {
        return dataType;
    }

    /** Sets the value it has (no change pending). */
    public void init(String value) {
        original = value;
        current = value;
        valid = true;
    }

    public void init(boolean value) {
        init(Boolean.toString(value));
    }

    /** Proposes a value. */
    public void set(String value) {
        current = value;
    }

    public void set(boolean value) {
        set(Boolean.toString(value));
    }

    public String getStr() {
        return current;
    }

    public boolean getBool() {
        return Boolean.parseBoolean(current);
    }

    /** The proposed value as a number; -1 when it is none. */
    public int getInt() {
        try {
            return current == null ? -1 : Integer.parseInt(current.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether the proposed value differs from the value it has. */
    public boolean changed() {
        return current == null ? original != null : !current.equals(original);
    }

    /** Drops the proposed value: the value is the one it has. */
    public void reset() {
        current = original;
    }

    /** The proposed value becomes the value it has. */
    public void accept() {
        original = current;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
