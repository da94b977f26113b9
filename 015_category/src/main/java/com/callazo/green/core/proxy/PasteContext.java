package com.callazo.green.core.proxy;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A clipping as read from its file (see Clipping): its fragments, each the nodes of one subtree
 * by path with their values, and the trend samples it carries by trend log path.
 */
public class PasteContext {
    final Map<String, Map<String, String>> fragments = new LinkedHashMap<String, Map<String, String>>();
    final Map<String, List<CoreTrendRecord>> trends = new LinkedHashMap<String, List<CoreTrendRecord>>();
    /** Whether its nodes have been pasted (see ProxyAopenImporter.performNodeImport). */
    boolean nodesPasted;
}
