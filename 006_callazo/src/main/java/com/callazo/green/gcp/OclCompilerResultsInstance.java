/*
 * Holds the outputs of one OclCompilerResults object as plain fields, read back through the
 * interface getters. Each field starts at an empty value: no descriptors, a zero-length byte
 * array, empty name strings and the title "untitled". The fields have package access, so classes
 * in com.callazo.green.gcp can set them directly.
 */
package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.List;

public class OclCompilerResultsInstance implements OclCompilerResults
{
    List<NibDescriptor> nibDescriptors = new ArrayList<NibDescriptor>();
    List<PropertyDescriptor> propertyDescriptors = new ArrayList<PropertyDescriptor>();
    byte[] xdata = new byte[0];
    String title = "untitled";
    String parameterNames = "";
    String variableNames = "";
    String userTimerNames = "";
    String ntrnlTimerNames = "";
    String tonofTimerNames = "";
    String inputNames = "";
    String outputNames = "";
    String originalText = "";

    @Override
    public NibDescriptor[] getNibDescriptors()
    {
        // Copies the list into a new array on every call, so a caller cannot add or remove
        // descriptors through the result; an empty list gives a zero-length array.
        return nibDescriptors.toArray(new NibDescriptor[0]);
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        return propertyDescriptors.toArray(new PropertyDescriptor[0]);
    }

    @Override
    public byte[] getXdata()
    {
        // Returns the stored array itself, not a copy, so a caller who changes its elements will
        // see those changes in later calls.
        return xdata;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getParameterNames()
    {
        return parameterNames;
    }

    @Override
    public String getVariableNames()
    {
        return variableNames;
    }

    @Override
    public String getInputNames()
    {
        return inputNames;
    }

    @Override
    public String getUserTimerNames()
    {
        return userTimerNames;
    }

    @Override
    public String getNtrnlTimerNames()
    {
        return ntrnlTimerNames;
    }

    @Override
    public String getTonofTimerNames()
    {
        return tonofTimerNames;
    }

    @Override
    public String getOutputNames()
    {
        return outputNames;
    }

    @Override
    public String getOriginalText()
    {
        return originalText;
    }
}
