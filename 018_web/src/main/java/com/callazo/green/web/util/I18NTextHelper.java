/*
 * Resolves localized text for JSP pages. It picks a property resource name, and sometimes a
 * PropertyClassLoader rooted at a directory, then looks the key up in a PropertyResource for the
 * locale, formatting with parameters when they are given. getTextByPageType picks the resource
 * from the request attribute pagetype and the UI type. getTextByResource takes the name directly
 * and treats names containing '/' as paths under the system directory. Loaders built from paths
 * are cached in request scope, so later lookups in the same request reuse them.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.ui.UserSession;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class I18NTextHelper
{
    private final static CJTrace trace = new CJTrace(I18NTextHelper.class);

    public I18NTextHelper()
    {
    }

    public String getTextByPageType(final String key, final Object[] parameters, final PageContext context, final String uiType, final Locale loc)
    {
        PropertyClassLoader loader = null;
        String resource = "StaticText";
        // A missing or empty pagetype uses StaticText. Properties pages and unrecognized types use
        // SmallText for the wap UI type and StaticText otherwise.
        String pagetype = (String) context.getAttribute("pagetype", PageContext.REQUEST_SCOPE);
        if (pagetype == null || pagetype.length() == 0)
            resource = "StaticText";
        else
        {
            if (pagetype.equalsIgnoreCase("properties"))
            {
                if (uiType.equals("wap"))
                    resource = "SmallText";
                else
                    resource = "StaticText";
            } else if (pagetype.equalsIgnoreCase("graphics"))
            {
                // Graphics pages take their text from a properties file named after the JSP itself
                // and stored beside it. The loader and name are cached in request scope under
                // these two attributes.
                loader = (PropertyClassLoader) context
                    .getAttribute("graphicsresourceloader",
                        PageContext.REQUEST_SCOPE);
                resource = (String) context.getAttribute("graphicsresourcename",
                    PageContext.REQUEST_SCOPE);
                if (loader == null || resource == null)
                {
                    // Example: a request URI /app/pages/home.jsp gives resource home.jsp, passed
                    // through URLUtilities.removeJSPSuffix, and a loader rooted at /app/pages.
                    String basepath = ((HttpServletRequest) context.getRequest())
                        .getRequestURI();
                    final char fsep = '/';
                    int lastFileSepIndex = basepath.lastIndexOf(fsep);
                    resource = basepath.substring(lastFileSepIndex + 1);
                    resource = URLUtilities.removeJSPSuffix(resource);
                    basepath = basepath.substring(0, lastFileSepIndex);
                    loader = new PropertyClassLoader(basepath);
                    context.setAttribute("graphicsresourceloader", loader, PageContext.REQUEST_SCOPE);
                    context.setAttribute("graphicsresourcename", resource, PageContext.REQUEST_SCOPE);
                }
            } else if (pagetype.equalsIgnoreCase("logic"))
                resource = "StaticText";
            else if (pagetype.equalsIgnoreCase("main"))
                resource = "main";
            else if (pagetype.equalsIgnoreCase("dialog"))
                resource = "DialogText";
            else if (uiType.equals("wap"))
                resource = "SmallText";
            else
                resource = "StaticText";
        }
        // loader is non-null only for graphics pages.
        return getText(key, parameters, resource, loc, loader);
    }

    public String getTextByPageType(final String key, final PageContext context, final UserSession us)
    {
        // Returns null without a session; otherwise it uses the session's UI type and its
        // operator's locale, with no message parameters.
        return us == null ? null : getTextByPageType(key, null, context, us.getUIType(), us.getOperator().getUserLocale());
    }

    public String getTextByResource(String key, final Object[] parameters, final String resource, final Locale loc)
    {
        return getText(key, parameters, resource, loc, null);
    }

    public String getTextByResource(String key, final Object[] parameters, String resource, final PageContext context, final Locale loc)
    {
        PropertyClassLoader loader;
        // Names without '/' are plain resource names looked up with a null loader. Names with '/'
        // are split into a directory and a file name, and their loader is cached under the full
        // name plus resourceloader and resourcename.
        if (resource.indexOf('/') >= 0) {
            String origResource = resource;

            loader = (PropertyClassLoader) context.getAttribute(origResource + "resourceloader",
                PageContext.REQUEST_SCOPE);
            resource = (String) context.getAttribute(origResource + "resourcename",
                PageContext.REQUEST_SCOPE);
            if (resource == null || loader == null)
            {
                final char fsep = '/';
                int lastFileSepIndex = origResource.lastIndexOf(fsep);
                // Example: help/Dialog gives resource Dialog and base path /help, prefixed with
                // the system directory's name. /Dialog gives an empty base path, so the loader is
                // rooted at the system directory name alone.
                resource = origResource.substring(lastFileSepIndex + 1);
                String basepath = origResource.substring(0, lastFileSepIndex);
                if (basepath.length() > 0 && basepath.charAt(0) != '/') {
                    basepath = '/' + basepath;
                }
                basepath = Core.getSystemDirectory().getName() + basepath;
                loader = new PropertyClassLoader(basepath);
                context.setAttribute(origResource + "resourceloader", loader, PageContext.REQUEST_SCOPE);
                context.setAttribute(origResource + "resourcename", resource, PageContext.REQUEST_SCOPE);
            }
        }
        else
            loader = null;

        return getText(key, parameters, resource, loc, loader);
    }

    public String getTextByResource(String key, final String resource, final PageContext context, final UserSession us)
    {
        // Returns null without a session; otherwise it uses the operator's locale with no message
        // parameters.
        return us == null ? null : getTextByResource(key, null, resource, context, us.getOperator().getUserLocale());
    }

    private String getText(final String key, final Object[] parameters, final String resource, final Locale loc, final PropertyClassLoader loader)
    {
        final PropertyResource propResource = new PropertyResource(loc, resource, loader);

        // A null or empty key logs a trace error and returns null instead of looking anything up.
        if (key != null && key.length() != 0 && propResource != null) {
            return (parameters == null ? propResource.lookup(key) : propResource.lookup(key, parameters));
        }
        else {
            if (key == null) {
                trace.error("TagI18NText cannot have a null key");
            }
            else
                trace.error("TagI18NText's property resource cannot be null");
            return null;
        }
    }

}
