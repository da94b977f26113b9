package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.web.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The graphs and graph types the add-ons offer at a location. Add-ons join the web UI through the
 * extensions of the web server; none of the add-ons this build knows offers graphs, so the lists
 * are empty.
 */
public class GraphManagerFactory {
    private static final GraphManagerFactory instance = new GraphManagerFactory();

    private GraphManagerFactory() {
    }

    public static GraphManagerFactory instance() {
        return instance;
    }

    /** The types of graph the user can make at the location (a new list the caller may change). */
    public List<GraphType> getAllGraphTypes(UserContext user, Location location) {
        return new ArrayList<GraphType>();
    }

    /** The graphs the user can see at the location (a new list the caller may change). */
    public List<Graph> getAllGraphs(UserContext user, Location location) {
        return new ArrayList<Graph>();
    }
}
