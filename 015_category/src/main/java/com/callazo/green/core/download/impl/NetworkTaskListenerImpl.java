package com.callazo.green.core.download.impl;

import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskListener;

/**
 * A listener that does nothing with the changes; listeners that show them extend it.
 */
public class NetworkTaskListenerImpl implements NetworkTaskListener {
    public void update(NetworkTask task) {
    }
}
