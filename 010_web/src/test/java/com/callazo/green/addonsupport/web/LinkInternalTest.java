/*
 * Tests LinkInternal.getPath: a link inside its UI tree becomes an /~abspath location URL, and a
 * link outside its tree or with no path throws LinkException.
 */
package com.callazo.green.addonsupport.web;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** An operator's start location link becomes the location URL the web UI navigates to. */
class LinkInternalTest {
    @Test
    void linkInItsTreeGivesTheLocationUrl() throws Exception {
        assertEquals("/~abspath/trees/geographic", LinkInternal.getPath(Link.createLink(UITree.GEO, "/trees/geographic")));
        // The space is escaped as %20, and the arguments status and welcome become the a and f
        // query parameters.
        assertEquals("/~abspath/trees/network/site%201?a=status&f=welcome",
                LinkInternal.getPath(Link.createLink(UITree.NET, "/trees/network/site 1", "status", null, null, "welcome")));
    }

    @Test
    void linkOutsideItsTreeIsRefused() {
        assertThrows(LinkException.class, () -> LinkInternal.getPath(Link.createLink(UITree.GEO, "/trees/network")));
        // Sharing only a string prefix with the tree's path is not enough to count as inside it.
        assertThrows(LinkException.class, () -> LinkInternal.getPath(Link.createLink(UITree.NET, "/trees/networkx")));
        assertThrows(LinkException.class, () -> LinkInternal.getPath(Link.createLink(UITree.NET, null)));
    }
}
