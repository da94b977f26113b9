package com.callazo.logicbuilder.foundation.displayedfields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The kind of editor a displayed field is shown with. Each type is one shared instance, so types
 * are compared with ==.
 */
public final class EditorType {

    private static final List<EditorType> ALL = new ArrayList<EditorType>();

    public static final EditorType NONE = new EditorType("None");
    public static final EditorType BOOL = new EditorType("bool");
    public static final EditorType BIT = new EditorType("Bit");
    public static final EditorType INT = new EditorType("Integer");
    public static final EditorType UNSIGNED_LONG = new EditorType("Unsigned long");
    public static final EditorType REAL = new EditorType("Real");
    public static final EditorType ENUM = new EditorType("Enum");
    public static final EditorType CHRSTR = new EditorType("Character string");
    public static final EditorType OBJID = new EditorType("Object ID");
    public static final EditorType TREND = new EditorType("Trend interval");
    public static final EditorType DURATION_HMS = new EditorType("Duration (h:mm:ss)");
    public static final EditorType MULTIPLY = new EditorType("Multiply");
    public static final EditorType DIVIDE_AMOUNT_BY_VALUE = new EditorType("Divide amount by value");
    public static final EditorType REFERENCE_NAME = new EditorType("Reference name");
    public static final EditorType TEXT = new EditorType("Text");
    public static final EditorType FONT_SIZE = new EditorType("Font size");
    public static final EditorType FONT_STYLE = new EditorType("Font style");
    public static final EditorType LINE_PATTERN = new EditorType("Line pattern");
    public static final EditorType COLOR = new EditorType("Color");
    public static final EditorType FONT = new EditorType("Font");
    public static final EditorType TEXT_DIRECTION = new EditorType("Text direction");
    public static final EditorType LABEL_TEXT = new EditorType("Label text");
    public static final EditorType LABEL_DIRECTION = new EditorType("Label direction");
    public static final EditorType MOMENTARY_BUTTON = new EditorType("Momentary button");

    private final String text;

    private EditorType(String text) {
        this.text = text;
        ALL.add(this);
    }

    /**
     * @return the name of the type as shown to the user.
     */
    public String getText() {
        return text;
    }

    /**
     * @return true for the types whose values are text a find and replace looks through.
     */
    public boolean isSearchable() {
        return this == REFERENCE_NAME || this == TEXT || this == CHRSTR || this == LABEL_TEXT;
    }

    /**
     * @return a new list of every editor type, which the caller may sort.
     */
    public static List<EditorType> getAllEditorTypes() {
        return new ArrayList<EditorType>(Collections.unmodifiableList(ALL));
    }

    public String toString() {
        return text;
    }

    /** The hints a character string field is shown by, each with its text form. */
    public enum ChrstrHints {
        PropertyPageText("property-page-text"),
        AlarmText("alarm-text");

        private final String text;

        ChrstrHints(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }

        static ChrstrHints fromText(String text) {
            for (ChrstrHints hint : values())
                if (hint.text.equals(text))
                    return hint;
            throw new IllegalArgumentException("no character string hint " + text);
        }
    }

    /**
     * @return true for the types whose fields take a hint: a check box reversed (a Boolean), a
     *         character string's kind (ChrstrHints), the factor of a multiplied or divided number
     *         (a Float) and an enumeration's hint (its text).
     */
    public boolean supportsHints() {
        return this == BOOL || this == CHRSTR || this == MULTIPLY || this == DIVIDE_AMOUNT_BY_VALUE || this == ENUM;
    }

    /**
     * @return the hint of a field of this type from its text form; null or empty text gives no
     *         hint
     * @throws IllegalArgumentException when the text is no hint of this type
     */
    public Object convertHintStringToObject(String hint) {
        if (hint == null || hint.length() == 0)
            return null;
        if (this == BOOL)
            return Boolean.valueOf(hint);
        if (this == CHRSTR)
            return ChrstrHints.fromText(hint);
        if (this == MULTIPLY || this == DIVIDE_AMOUNT_BY_VALUE)
            return Float.valueOf(hint);
        return hint;
    }

    /**
     * @return the text form of a hint of this type; null for no hint.
     */
    public String convertHintObjectToString(Object hint) {
        return hint == null ? null : hint.toString();
    }
}
