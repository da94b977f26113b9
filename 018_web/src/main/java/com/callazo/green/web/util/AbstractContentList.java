package com.callazo.green.web.util;

import java.io.PrintWriter;

/**
 * The items of a page a response generator sends, written in the order they were added.
 */
public interface AbstractContentList {

    void addItem(Object item);

    void write(PrintWriter out);
}
