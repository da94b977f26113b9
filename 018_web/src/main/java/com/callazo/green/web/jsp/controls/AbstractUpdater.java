package com.callazo.green.web.jsp.controls;

import com.callazo.green.web.coreaccess.Updater;
import com.callazo.green.web.jsp.tags.BaseTagHelper;

/**
 * The id and parameters of an updater (see Updater); its kind is the control information among
 * the parameters of the tag that made it.
 */
public abstract class AbstractUpdater implements Updater {

    private String id;
    private String[] parameterValues;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String[] getParameterValues() {
        return parameterValues;
    }

    @Override
    public void setParameterValues(String[] parameterValues) {
        this.parameterValues = parameterValues;
    }

    @Override
    public String getControlType() {
        if (parameterValues == null || parameterValues.length <= BaseTagHelper.INDEX_CONTROL_INFO) {
            return null;
        }
        return parameterValues[BaseTagHelper.INDEX_CONTROL_INFO];
    }
}
