package com.callazo.salamander.foundation.project;

/**
 * One editable value of a sequence of operation: the name of its input, the logic expression it
 * sets, its value and how the value is formatted.
 */
public class SequenceInputField {
    private String name = "";
    private String expression;
    private String value;
    private int minLeftDigits;
    private int maxRightDigits;
    private boolean roundToNearestHalf;
    private int sizeInChars;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean hasExpression() {
        return expression != null && expression.length() > 0;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getMinLeftDigits() {
        return minLeftDigits;
    }

    public void setMinLeftDigits(int minLeftDigits) {
        this.minLeftDigits = minLeftDigits;
    }

    public int getMaxRightDigits() {
        return maxRightDigits;
    }

    public void setMaxRightDigits(int maxRightDigits) {
        this.maxRightDigits = maxRightDigits;
    }

    public boolean isRoundToNearestHalf() {
        return roundToNearestHalf;
    }

    public void setRoundToNearestHalf(boolean roundToNearestHalf) {
        this.roundToNearestHalf = roundToNearestHalf;
    }

    public int getSizeInChars() {
        return sizeInChars;
    }

    public void setSizeInChars(int sizeInChars) {
        this.sizeInChars = sizeInChars;
    }

    private String behavior = "replace";

    /** How the value is put into the expression's property: "replace" (the default), "prepend" or "append". */
    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior == null || behavior.length() == 0 ? "replace" : behavior;
    }
}
