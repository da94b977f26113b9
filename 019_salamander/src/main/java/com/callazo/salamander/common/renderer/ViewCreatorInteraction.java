/*
 * Supplies the answers needed when a view is created: view type, internal use, creator, lock state
 * and locale.
 */
package com.callazo.salamander.common.renderer;

import java.util.Locale;

public interface ViewCreatorInteraction {
    public ViewType requestedViewType();
    public boolean isForInternalUse();
    public String getViewCreator();
    public boolean viewIsLockedFromUser();
    public Locale getLocale();
}
