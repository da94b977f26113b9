package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the script of a page's controls: script blocks, call parameters, the declaration of a
 * primitive (new PrimitiveNumber(id, updaterId, masterValue, writable) and the like, which the
 * page's script keeps and updates, see ScriptableUpdater) and the error shown in place of a
 * control that could not be made. Writer failures are not reported (the page is cut short).
 */
public class JavaScriptCodeBuilder {

    private final Writer out;
    private final ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();

    public JavaScriptCodeBuilder(Writer out) {
        this.out = out;
    }

    public JavaScriptCodeBuilder append(String text) {
        try {
            out.write(text == null ? "null" : text);
        } catch (IOException e) {
            // the page is cut short; nothing more can be sent
        }
        return this;
    }

    public void beginScript() {
        append("<script type=\"text/javascript\">\n");
    }

    public void endScript() {
        append("\n</script>\n");
    }

    private static String parameter(Object value, boolean quoted) {
        if (value == null) {
            return "null";
        }
        return quoted ? "\"" + CJIO.js(value.toString()) + "\"" : value.toString();
    }

    /**
     * Writes ", value" (quoted as a script string when asked; null as null).
     */
    public void addParameter(Object value, boolean quoted) {
        append(", " + parameter(value, quoted));
    }

    /**
     * Writes the first parameter of a call (no comma before it).
     */
    public void addParameterNoComma(Object value, boolean quoted) {
        append(parameter(value, quoted));
    }

    /**
     * Shows the message in place of the control.
     */
    public void invalidValueError(String message) {
        append("document.write(\"<span class=\\\"invalidValue\\\">" + CJIO.js(CJIO.html(String.valueOf(message))) + "</span>\");\n");
    }

    public String getPrimitiveType(short dataType) {
        return dataAccessHelper.getPrimitiveType(dataType);
    }

    /**
     * @return a script array of the texts
     */
    public static String buildArray(String[] texts) {
        StringBuilder array = new StringBuilder("new Array(");
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) {
                array.append(", ");
            }
            array.append(parameter(texts[i], true));
        }
        return array.append(")").toString();
    }

    /**
     * Declares the primitive of the association on the page, with its current value.
     * @return the id of the updater that keeps it current
     */
    public String appendPrimitiveNumber(SingleValuedAssociation assoc) {
        return appendPrimitive(assoc, "PrimitiveNumber", false, null);
    }

    /**
     * @param convertible   whether the page turns the control into an input when clicked
     * @param masterValueJs the script expression that gives the value (instead of the current one)
     */
    public String appendPrimitiveNumber(SingleValuedAssociation assoc, boolean convertible, String masterValueJs) {
        return appendPrimitive(assoc, "PrimitiveNumber", convertible, masterValueJs);
    }

    /**
     * Declares the primitive as the control kind of its data type.
     * @return the id of the updater that keeps it current
     */
    public String appendAnyPrimitive(SingleValuedAssociation assoc, PrimitiveAssociator primBinder) {
        return appendPrimitive(assoc, getPrimitiveType(assoc.getValueType()), false, null);
    }

    /**
     * Declares the primitive with the set definition of its choices (its id follows the
     * primitive's declaration).
     * @return the id of the updater that keeps it current
     */
    public String appendAnyPrimitiveWithSetDef(SingleValuedAssociation assoc, SetDefinitionAssociation setDef) {
        String updaterId = appendAnyPrimitive(assoc, null);
        append("window.setPrimitiveSetDefinition(");
        addParameterNoComma(assoc.getId(), true);
        addParameter(setDef.getId(), true);
        append(");\n");
        return updaterId;
    }

    /**
     * Declares the primitive of a data island (a page's data set, read from the data source by id).
     * @return the id of the updater that keeps it current
     */
    public String appendPrimitiveXml(Association assoc, AbstractDataSource dataSource) {
        String updaterId = assoc.addUpdater(new ScriptableUpdater());
        append("new PrimitiveXml(");
        addParameterNoComma(assoc.getId(), true);
        addParameter(updaterId, true);
        addParameter(dataSource.getDatasourceId(), true);
        addParameter(dataSource.getXmlUrl(), true);
        addParameter(Boolean.toString(assoc.isWritable()), false);
        append(");\n");
        assoc.setInitialized();
        return updaterId;
    }

    /**
     * Declares a character string primitive.
     * @return the id of the updater that keeps it current
     */
    public String appendPrimitiveCharStr(SingleValuedAssociation assoc) {
        return appendPrimitive(assoc, "PrimitiveCharStr", false, null);
    }

    /**
     * Declares a bit string primitive.
     * @return the id of the updater that keeps it current
     */
    public String appendPrimitiveBitStr(SingleValuedAssociation assoc) {
        return appendPrimitive(assoc, "PrimitiveBitStr", false, null);
    }

    /**
     * Declares a boolean primitive.
     * @return the id of the updater that keeps it current
     */
    public String appendPrimitiveBoolean(SingleValuedAssociation assoc) {
        return appendPrimitive(assoc, "PrimitiveBoolean", false, null);
    }

    /**
     * Declares an enumerated primitive with the set definition of its choices.
     * @return the id of the updater that keeps it current
     */
    public String appendPrimitiveEnum(SingleValuedAssociation assoc, SetDefinitionAssociation setDef) {
        String updaterId = appendPrimitive(assoc, "PrimitiveEnum", false, null);
        append("window.setPrimitiveSetDefinition(");
        addParameterNoComma(assoc.getId(), true);
        addParameter(setDef.getId(), true);
        append(");\n");
        return updaterId;
    }

    /**
     * Declares a set definition (the choices of a droplist): its id and its choices, key and
     * shown text by turns.
     */
    public void appendPrimitiveSetDefinition(SetDefinitionAssociation setDef) {
        java.util.Map elements = setDef.getSetDefinitionValueBinder().getElements(setDef);
        String[] texts = new String[elements.size() * 2];
        int i = 0;
        for (Object o : elements.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            texts[i++] = String.valueOf(entry.getKey());
            texts[i++] = String.valueOf(entry.getValue());
        }
        append("new SetDefinition(");
        addParameterNoComma(setDef.getId(), true);
        addParameter(buildArray(texts), false);
        append(");\n");
    }

    /**
     * Declares a set definition of the page's own choices (key and text by turns).
     */
    public void appendCustomSetDef(java.util.List keyValuePairs, String setDefId) {
        String[] texts = new String[keyValuePairs.size()];
        for (int i = 0; i < texts.length; i++) {
            Object pair = keyValuePairs.get(i);
            texts[i] = pair == null ? null : pair.toString();
        }
        append("new CustomSetDefinition(");
        addParameterNoComma(setDefId, true);
        addParameter(buildArray(texts), false);
        append(");\n");
    }

    /**
     * Opens the declaration of a page control: var ID = new TYPE( (the control's parameters
     * follow; endControl closes it).
     */
    public void beginControl(String controlId, String controlType) {
        append("var " + controlId + " = new " + controlType + "(");
    }

    public void endControl(String controlId) {
        append(");\n");
    }

    /**
     * @return an HTML image tag of the icon (width and height left out when null)
     */
    public static String buildIcon(String src, String width, String height) {
        StringBuilder img = new StringBuilder("<img src=\"").append(CJIO.html(src)).append("\" border=\"0\"");
        if (width != null) {
            img.append(" width=\"").append(CJIO.html(width)).append("\"");
        }
        if (height != null) {
            img.append(" height=\"").append(CJIO.html(height)).append("\"");
        }
        return img.append(">").toString();
    }

    private String appendPrimitive(SingleValuedAssociation assoc, String type, boolean convertible, String masterValueJs) {
        String updaterId = assoc.addUpdater(new ScriptableUpdater());
        append("new " + type + "(");
        addParameterNoComma(assoc.getId(), true);
        addParameter(updaterId, true);
        if (masterValueJs != null) {
            addParameter(masterValueJs, false);
        } else {
            addParameter(assoc.getLastValue(), true);
        }
        addParameter(Boolean.toString(assoc.isWritable()), false);
        addParameter(Boolean.toString(convertible), false);
        append(");\n");
        assoc.setInitialized();
        return updaterId;
    }

    /**
     * Registers a primitive whose path holds expressions (evaluated where it is registered) and
     * declares it on the page.
     * @return its association
     */
    public SingleValuedAssociation appendPrimitiveExpression(PrimitiveAssociator primBinder, String blockname,
                                                             String primname, String primid)
            throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        String path = blockname != null && primname != null && !primname.startsWith("/") ? blockname + "/" + primname : primname;
        SingleValuedAssociation assoc = dataAccessHelper.registerHelper(primBinder, path, primid, null, true);
        appendPrimitive(assoc, getPrimitiveType(assoc.getValueType()), false, null);
        return assoc;
    }
}
