package com.callazo.green.web.util;

/**
 * One install offered for download in the web interface (see InstallsListGenerator): the file's
 * path, and the keys of its label and of its details.
 */
public class InstallsInfo
{
    private final String url;
    private final String labelKey;
    private final String detailKey;

    public InstallsInfo(String url, String labelKey, String detailKey)
    {
        this.url = url;
        this.labelKey = labelKey;
        this.detailKey = detailKey;
    }
}
