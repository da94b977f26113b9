package com.callazo.green.web.commonheader;

/**
 * What a common-header button press does after the collector has handled it. execute gives back
 * the text the page gets at once (null for none); work that takes longer may go on afterwards
 * (see ThreadedFollowUpAction).
 */
public interface FollowUpAction {
    String execute();
}
