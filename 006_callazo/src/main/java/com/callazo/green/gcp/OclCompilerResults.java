package com.callazo.green.gcp;

/**
 * What the OCL compiler makes of one OCL program: its title, the names it declares, the
 * descriptors of its nibs and properties and the compiled data.
 */
public interface OclCompilerResults
{
    NibDescriptor[] getNibDescriptors();

    PropertyDescriptor[] getPropertyDescriptors();

    byte[] getXdata();

    String getTitle();

    String getParameterNames();

    String getVariableNames();

    String getInputNames();

    String getUserTimerNames();

    String getNtrnlTimerNames();

    String getTonofTimerNames();

    String getOutputNames();

    String getOriginalText();
}
