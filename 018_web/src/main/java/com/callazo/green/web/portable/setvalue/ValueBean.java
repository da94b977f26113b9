package com.callazo.green.web.portable.setvalue;

/**
 * What the set-value pages (setvalue/default.jsp, generic.jsp) show for one field: its label, the
 * value it starts with, the id of the control's updater the value goes to, and the name of the
 * field (null: "value").
 */
public class ValueBean {
    private String label;
    private String value;
    private String comboId;
    private String parameter;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComboId() {
        return comboId;
    }

    public void setComboId(String comboId) {
        this.comboId = comboId;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
