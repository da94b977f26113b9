package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

/**
 * A tag whose nested tags write their script into its script block.
 */
public interface TagParentalInterface {

    JavaScriptCodeBuilder getBuilder();

    void setBuilder(JavaScriptCodeBuilder builder);
}
