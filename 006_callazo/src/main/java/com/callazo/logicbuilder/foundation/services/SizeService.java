package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;

/**
 * Tells its observers (the views of a logic page) when the bounds of a logic list change.
 */
public class SizeService {

    /** Told when the bounds of a logic list have changed. */
    public interface SizeObserver {
        void logicListSizeChanged(LogicList logicList);
    }

    private final ObservableOverlord observableOverlord = new ObservableOverlord();

    public void addSizeObserver(SizeObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void notifyLogicListSizeChange(final LogicList logicList) {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((SizeObserver) observer).logicListSizeChanged(logicList);
            }
        });
    }
}
