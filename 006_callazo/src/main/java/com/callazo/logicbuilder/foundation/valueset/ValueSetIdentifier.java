package com.callazo.logicbuilder.foundation.valueset;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.salamander.common.renderer.ValueSet;

import java.util.Locale;

//todo: change name to ValueSetInfo?
public interface ValueSetIdentifier extends ValueSet {

    /**
     * Instances are HashMap keys for per-set overrides, so equals and hashCode must not change
     * while an instance is stored as a key.
     */
    public String getName();
    public void setName(String name);

    public String getDescription();
    public void setDescription(String description);


    /**
     * Indicates if this is the default value set.
     * @return True if it is the default value set.
     */
    public boolean isDefault();


    /**
     * @see Object#hashCode()
     * @return
     */
    public int hashCode();


    // locale support for the value set
    public LanguageInfo getLanguageInfo();
    public void setLocale(Locale locale);
    public Locale getLocale();
    
    public boolean isMetric();
}
