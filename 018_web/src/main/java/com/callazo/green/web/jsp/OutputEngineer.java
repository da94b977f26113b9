package com.callazo.green.web.jsp;

import com.callazo.green.common.CJIO;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a control's template: each "%name%" of the template is replaced by the value of the
 * parameter of that name (the names given with the template, the values by index at each use; a
 * null value gives ""); "%%" is a single "%". For a function the output is made a script string
 * (to be put in a script).
 */
public class OutputEngineer {

    /** a template ends inside a parameter name: {0} the template's start */
    static final int ERROR_BAD_TEMPLATE = 3025;

    private final String template;
    private final Map<String, Integer> indexes = new HashMap<String, Integer>();
    private boolean isFunction = false;

    public OutputEngineer(String template, String[] paramNames) {
        this.template = template == null ? "" : template;
        for (int i = 0; i < paramNames.length; i++) {
            if (paramNames[i] != null) {
                indexes.put(paramNames[i], i);
            }
        }
    }

    public void setIsFunction(boolean isFunction) {
        this.isFunction = isFunction;
    }

    public String generateOutput(String[] values) throws OutputEngineeringException {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            int end = template.indexOf('%', i + 1);
            if (end < 0) {
                String start = template.substring(0, Math.min(40, template.length()));
                throw new OutputEngineeringException(ERROR_BAD_TEMPLATE, new String[]{start});
            }
            String name = template.substring(i + 1, end);
            if (name.isEmpty()) {
                out.append('%');
            } else {
                Integer index = indexes.get(name);
                if (index == null) {
                    // not a parameter: kept as written
                    out.append('%').append(name).append('%');
                } else if (index < values.length && values[index] != null) {
                    out.append(values[index]);
                }
            }
            i = end + 1;
        }
        return isFunction ? CJIO.js(out.toString()) : out.toString();
    }

    public void generateOutput(String[] values, Writer writer) throws OutputEngineeringException, IOException {
        writer.write(generateOutput(values));
    }
}
