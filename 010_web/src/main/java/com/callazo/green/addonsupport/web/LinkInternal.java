package com.callazo.green.addonsupport.web;

import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;

/**
 * What the server reads from links: the location path the web UI navigates to.
 */
public class LinkInternal {
    private LinkInternal() {
    }

    /**
     * The server-relative location URL of the link ("/~abspath/trees/network/...?a=...").
     * @throws LinkException when the link's path does not lie in its tree
     */
    public static String getPath(Link link) throws LinkException {
        String path = link.path;
        String root = link.tree.getRootPath();
        if (path == null || !(path.equals(root) || path.startsWith(root + "/")))
            throw new LinkException("The path " + path + " is not in the " + link.tree + " tree");
        UrlBean bean = new UrlBean(path, null, link.action, link.category, link.instance, link.facet, false);
        return new UrlBuilder().getRelativeUrl(bean);
    }
}
