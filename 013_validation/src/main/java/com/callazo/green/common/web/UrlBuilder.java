package com.callazo.green.common.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Makes the server-relative URL of a web UI location (UrlBean):
 * "/~dbid/12/34", "/~abspath/a/b" or "/~relpath/a/b", followed by the page parts that are set as
 * query parameters as (action set), a (action), c (category), i (instance) and f (facet); the
 * current location (an empty relative path without parts) is "/~relpath/?", an empty query the
 * pages add their parameters to with '&'. Each
 * path segment and value is URL-encoded, so the URL reads back to the same parts.
 */
public class UrlBuilder {
    public String getRelativeUrl(UrlBean bean) {
        StringBuilder url = new StringBuilder();
        if (bean.hasDbids()) {
            url.append("/~dbid");
            for (Long dbid : bean.getDbids())
                url.append('/').append(dbid);
        } else {
            String path = bean.getGqlPath() == null ? "" : bean.getGqlPath();
            if (path.startsWith("/")) {
                url.append("/~abspath");
                appendPath(url, path.substring(1));
                if (path.length() == 1)
                    url.append('/');
            } else {
                url.append("/~relpath");
                // the current location ("" or ".") is the path "/" (the server reads it as ".")
                if (path.equals(".") || path.isEmpty())
                    url.append('/');
                else
                    appendPath(url, path);
            }
        }
        char separator = '?';
        String[][] params = {{"as", bean.getActionSet()}, {"a", bean.getAction()}, {"c", bean.getActionCategory()},
                {"i", bean.getActionInstance()}, {"f", bean.getFacet()}};
        for (String[] param : params) {
            if (param[1] == null || param[1].isEmpty())
                continue;
            url.append(separator).append(param[0]).append('=').append(encode(param[1]));
            separator = '&';
        }
        // the session's current location ("/~relpath/", no parts) keeps an empty query: its users
        // add "&page=..." and other parameters to it
        if (separator == '?' && !bean.hasDbids()
                && (bean.getGqlPath() == null || bean.getGqlPath().isEmpty() || bean.getGqlPath().equals(".")))
            url.append('?');
        return url.toString();
    }

    private static void appendPath(StringBuilder url, String path) {
        if (path.isEmpty())
            return;
        for (String segment : path.split("/", -1))
            url.append('/').append(encode(segment));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
