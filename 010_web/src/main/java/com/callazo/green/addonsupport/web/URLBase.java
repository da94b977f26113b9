/*
 * Holds a URL as a fixed base string plus a mutable query buffer, split at the first '?' by the
 * string constructor. addQuery appends encoded pairs to the buffer, while getParameterNames and
 * getParameterValue re-split the current buffer on '&' at every call. toString joins the parts
 * back, and equals and hashCode compare the query text rather than the buffer object.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.common.CJIO;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A URL split into its base (everything before the '?') and its query string,
 * with some conversions between encoded and unencoded parameters.
 */
public class URLBase
{
    private String base;
    private StringBuilder query = new StringBuilder();

    /**
     * Copies the query text into this instance's own buffer, so later addQuery calls on either
     * object leave the other unchanged.
     */
    public URLBase(@NotNull URLBase url)
    {
        this.base = url.getBase();
        query.append(url.getQuery());
    }

    public URLBase(@NotNull String urlString)
    {
        int queryStartIndex = urlString.indexOf("?");
        if (queryStartIndex > 0)
        {
            base = urlString.substring(0, queryStartIndex);
            query.append(urlString.substring(queryStartIndex+1));
        }
        else
            base = urlString;
    }

    @NotNull
    public URLBase addQuery(@NotNull String field, @NotNull String value)
    {
        // The '&' goes in only when a pair already exists, so the first pair starts the query
        // without a leading separator.
        if (query.length() != 0)
            query.append('&');
        query.append(CJIO.urlQuery(field)).append('=').append(CJIO.urlQuery(value));
        return this;
    }

    @NotNull
    public List<String> getParameterNames()
    {
        String queryString = query.toString();
        String[] parts = queryString.split("&");
        List<String> names = new ArrayList<String>(parts.length);
        for (String part : parts)
        {
            int nameEndIdx = part.indexOf('=');
            // Names come back still encoded, as they appear in the query; a part with no '=' or an
            // empty name, such as "=x" or the single empty part of an empty query, is skipped.
            if (nameEndIdx > 0)
                names.add(part.substring(0, nameEndIdx));
        }
        return names;
    }

    @Nullable
    public String getParameterValue(@NotNull String name)
    {
        String queryString = query.toString();
        String namePlusEquals = name + '=';
        String[] parts = queryString.split("&");
        for (String part : parts)
        {
            // The name is compared with the raw query text and the first matching pair wins; only
            // the value is decoded.
            if (part.startsWith(namePlusEquals))
                return CJIO.urlQueryToString(part.substring(namePlusEquals.length()));
        }
        return null;
    }

    @Override
    public String toString()
    {
        String result = base;
        if (query.length() > 0)
            result += '?' + query.toString();
        return result;
    }

    public String getBase()
    {
        return base;
    }

    public String getQuery()
    {
        return query.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        URLBase urlBase = (URLBase) o;

        if (base != null ? !base.equals(urlBase.base) : urlBase.base != null) return false;
        // StringBuilder has identity equality, so compare the query contents
        if (query != null ? urlBase.query == null || !query.toString().equals(urlBase.query.toString()) : urlBase.query != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = base != null ? base.hashCode() : 0;
        result = 31 * result + (query != null ? query.toString().hashCode() : 0);
        return result;
    }
}
