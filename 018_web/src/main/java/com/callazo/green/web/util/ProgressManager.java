package com.callazo.green.web.util;

/**
 * The progress of a long task the pages show (for example a discovery): a message, the phase,
 * how far it is, whether it is busy and whether an error happened.
 */
public interface ProgressManager {

    String getMsg();

    String getPhaseText();

    /**
     * @return the part done, from 0 to 1
     */
    float getPercentage();

    /**
     * @return the kind of progress, as the pages name it
     */
    String getProgressType();

    boolean isErrorExists();

    void setErrorExists(boolean errorExists);

    boolean isBusy();
}
