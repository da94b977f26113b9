/*
 * Named set of property values with a locale; the name, description and metric flag can be
 * changed.
 */
package com.callazo.salamander.common.renderer;

import java.util.Locale;

public interface ValueSet {

    public String getName();
    public void setName(String newName);

    public Locale getLocale();

    public void setDescription(String description);

    public void setMetric(boolean metric);
}
