/*
 * Wraps the shared Tomcat server so web tools can list web applications and servlets as beans,
 * manage add-ons, deploy WAR files and install add-on licenses. The server is taken from the
 * singleton once, at construction, and may be null; in that case the listing and add-on methods
 * return empty lists or do nothing. Each lookup by name rescans the server, and an add-on wins
 * over an internal web app with the same name. Add-on beans are built with placeholder directory
 * sizes, which fillInDirSizes replaces afterwards, one bean at a time.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.security.Authority;
import com.callazo.green.security.license.LicenseProcessor;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.BuiltIn;
import com.callazo.green.webserver.Servlet;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebApp;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

/**
 * Provides some protected access to the webserver
 */
public class WebserverProxy {
    /**
     * Captured once, so it stays null for this instance's whole life if no server was available at
     * construction.
     */
    private final TomcatServer tomcatServer;
    /**
     * Relative to the product resources directory; installed license files are stored under it.
     */
    private static final String LICENSE_PATH = "licenses/addons";

    public WebserverProxy() {
        tomcatServer = TomcatServerSingleton.get();
    }

    /**
     * Internal web apps come first, then built-ins, then add-ons from a fresh scan; with
     * includeInternal false, only add-ons are listed.
     */
    public List<WebappBean> getAvailableWebapps(boolean includeInternal) {
        if (tomcatServer == null) {
            return Collections.emptyList();
        }

        List<WebappBean> beans = new ArrayList<WebappBean>();

        if (includeInternal) {
            for (WebApp webApp : tomcatServer.getInternalWebApps()) {
                beans.add(createBeanFromWebApp(webApp));
            }
            for (BuiltIn builtIn : tomcatServer.getBuiltins()) {
                beans.add(createBeanFromBuiltIn(builtIn));
            }
        }
        for (AddOn addOn : tomcatServer.scanForAddOns()) {
            beans.add(createBeanFromAddOn(addOn));
        }
        return beans;
    }

    public List<ServletBean> getServlets(String webappName) {
        if (tomcatServer == null) {
            return Collections.emptyList();
        }

        // Searches add-ons before internal web apps and never searches built-ins, so an unknown
        // name or a built-in's name gives an empty list.
        final WebApp webApp = findWebApp(webappName);

        if (webApp == null) {
            return Collections.emptyList();
        }

        List<ServletBean> beans = new ArrayList<ServletBean>();

        for (Servlet servlet : webApp.getServlets()) {
            beans.add(createBeanFromServlet(servlet));
        }

        return beans;
    }

    /**
     * A name that matches no scanned add-on is ignored without error; disableAddOn and removeAddOn
     * behave the same way.
     */
    public void enableAddOn(String webappName) {
        if (tomcatServer == null) {
            return;
        }

        AddOn addOn = findAddOn(webappName);
        if (addOn != null) {
            tomcatServer.enableAddOn(addOn);
        }

    }

    public void disableAddOn(String webappName) {
        if (tomcatServer == null) {
            return;
        }

        AddOn addOn = findAddOn(webappName);
        if (addOn != null) {
            tomcatServer.disableAddOn(addOn);
        }

    }

    public void removeAddOn(String webappName, boolean removeData) throws IOException {
        if (tomcatServer == null) {
            return;
        }

        AddOn addOn = findAddOn(webappName);
        if (addOn != null) {
            // removeData decides whether the add-on's data is removed with it; deployWar passes
            // false.
            tomcatServer.removeAddOn(addOn, removeData);
        }

    }

    public void deployWar(File tempWar, boolean isAddon) throws IOException {
        if (tomcatServer == null) {
            return;
        }

        // The add-on name is the WAR file name minus its extension, e.g. "reports.war" gives
        // "reports". An installed add-on with that name is removed first, keeping its data, before
        // the new file is copied in.
        String name = FilenameUtils.removeExtension(tempWar.getName());
        AddOn addOn = findAddOn(name);

        if (addOn != null) {
            tomcatServer.removeAddOn(addOn, false);
        }

        File war = new File((isAddon ? tomcatServer.getAddOnsDir() : tomcatServer.getWebAppsDir()), tempWar.getName());

        CJFileUtils.fileCopy(tempWar, war, true, false);
        // Deletes the whole directory that holds the temporary WAR, not just the file, so the
        // caller must put each upload in a directory of its own.
        CJFileUtils.deleteWithDeleteOnExitFallback(tempWar.getParentFile());

        // Called for both target directories, and always with the copied file rather than the
        // temporary one.
        tomcatServer.deployAddOn(war);
    }

    public void installLicense(File tempLicense) throws IOException, GeneralSecurityException {
        Properties licenseProps = new Properties();
        try {
            // A read or decode IOException is rethrown as GeneralSecurityException, so callers
            // treat an unreadable license as a rejected one.
            licenseProps.load(LicenseProcessor.getInstance().decode(tempLicense, 1, 1, Authority.ADDON_LICENSE));
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        if(!"addon".equals(licenseProps.getProperty("license.type"))) {
            throw new GeneralSecurityException("License type missing or invalid");
        }

        String propLicenseId = licenseProps.getProperty("license.id");
        if (propLicenseId == null) {
            throw new GeneralSecurityException("License ID is missing");
        }

        final File licenseDir = new File(CJProductDirectories.getResourcesDir(), LICENSE_PATH);
        // The file is named after the license ID, e.g. ID abc is stored as abc.license in
        // licenses/addons under the resources directory.
        final File licenseFile = new File(licenseDir, propLicenseId +  ".license");
        CJFileUtils.fileCopy(tempLicense, licenseFile, true, false);

        // Only add-ons whose extension names this license ID are restarted; all other add-ons are
        // left running as they are.
        for (final AddOn addOn : tomcatServer.scanForAddOns()) {
            String licenseId = addOn.getExtension().getLicenseId();
            if (propLicenseId.equals(licenseId)) {
                // reinstall the add on (disable and then enable to pick up license)
                tomcatServer.disableAddOn(addOn);
                tomcatServer.enableAddOn(addOn);
            }
        }
    }

    /**
     * Rescans the server on every call and matches names exactly, case-sensitively; returns null
     * when nothing matches.
     */
    private AddOn findAddOn(String name) {
        for (AddOn addOn : tomcatServer.scanForAddOns()) {
            if (addOn.getName().equals(name)) {
                return addOn;
            }
        }
        return null;
    }

    private WebApp findWebApp(String name) {
        AddOn addOn = findAddOn(name);
        if (addOn != null)
            return addOn;
        return findInternalWebapp(name);
    }

    private WebApp findInternalWebapp(String name) {
        for (WebApp webApp : tomcatServer.getInternalWebApps()) {
            if (webApp.getName().equals(name)) {
                return webApp;
            }
        }
        return null;
    }

    /**
     * Directory sizes start as placeholder text; fillInDirSizes fills them in later, so building
     * the list does not compute them.
     */
    private WebappBean createBeanFromAddOn(AddOn addOn) {
        MessageFormat kbmf = new MessageFormat("{0,number,#} KB");

        WebappBean bean = new WebappBean();
        bean.setName(addOn.getName());
        bean.setInternal(false);
        bean.setDisplayName(addOn.getDisplayName());
        bean.setVersion(addOn.getVersion());
        bean.setState(addOn.getState().toString());
        bean.setStartupErrorMessage(addOn.getStartupErrorMessage());
        bean.setDescription(addOn.getDescription());
        bean.setVendor(addOn.getVendor());
        bean.setPublicDataDir(formatFile(addOn.getPublicDir()));
        bean.setPublicDataDirSize("calculating...");
        bean.setPrivateDataDir(formatFile(addOn.getDataDir()));
        bean.setPrivateDataDirSize("calculating...");

        return bean;
    }

    public void fillInDirSizes(WebappBean bean) {
        // Looks the add-on up again by the bean's name; if it is no longer found, the placeholder
        // sizes stay.
        AddOn addOn = findAddOn(bean.getName());

        if (addOn != null) {
            bean.setPublicDataDirSize(formatSize(addOn.getPublicDirSize()));
            bean.setPrivateDataDirSize(formatSize(addOn.getDataDirSize()));
        }
    }

    /**
     * Internal web apps carry only a name and a state; every other text field is empty.
     */
    private WebappBean createBeanFromWebApp(WebApp webApp) {
        WebappBean bean = new WebappBean();
        bean.setName(webApp.getName());
        bean.setInternal(true);
        bean.setDisplayName("");
        bean.setVersion("");
        bean.setState(webApp.getState().toString());
        bean.setDescription("");
        bean.setVendor("");
        bean.setPublicDataDir("");
        bean.setPublicDataDirSize("");
        bean.setPrivateDataDir("");
        bean.setPrivateDataDirSize("");

        return bean;
    }

    private WebappBean createBeanFromBuiltIn(BuiltIn builtIn) {
        WebappBean bean = new WebappBean();
        // Prefixed with an underscore, e.g. a built-in named admin is listed as "_admin".
        bean.setName("_" + builtIn.getName());
        bean.setInternal(true);
        bean.setDisplayName(builtIn.getDisplayName());
        bean.setVersion(builtIn.getVersion());
        bean.setState(builtIn.getState().toString());
        bean.setDescription(builtIn.getDescription());
        bean.setVendor("");
        bean.setPublicDataDir("");
        bean.setPublicDataDirSize("");
        bean.setPrivateDataDir("");
        bean.setPrivateDataDirSize("");

        return bean;
    }

    private ServletBean createBeanFromServlet(Servlet servlet ) {
        ServletBean bean = new ServletBean();
        bean.setName(servlet.getName());
        bean.setProcessingTime(servlet.getProcessingTime());
        bean.setMaxTime(servlet.getMaxTime());
        bean.setRequests(servlet.getRequestCount());
        bean.setErrors(servlet.getErrorCount());
        bean.setLoadTime(servlet.getLoadTime());
        bean.setClassLoadTime(servlet.getClassLoadTime());

        return bean;
    }

    /**
     * Picks the largest 1024-based unit the value reaches and shows at most two decimals, e.g. 500
     * gives "500 B", 1536 gives 1536/1024 = "1.5 KB", and 1048576 gives "1 MB".
     */
    private String formatSize(long sizeInBytes) {
        MessageFormat bmf = new MessageFormat("{0,number,#} B");
        MessageFormat kbmf = new MessageFormat("{0,number,#.##} KB");
        MessageFormat mbmf = new MessageFormat("{0,number,#.##} MB");
        MessageFormat gbmf = new MessageFormat("{0,number,#.##} GB");
        long bytesInK = 1024;
        long bytesInM = bytesInK * bytesInK;
        long bytesInG = bytesInK * bytesInM;

        if (sizeInBytes < bytesInK) {
            return bmf.format(new Object[]{ (double)sizeInBytes });
        }

        if (sizeInBytes < bytesInM) {
            return kbmf.format(new Object[]{ sizeInBytes / (double)bytesInK });
        }

        if (sizeInBytes < bytesInG) {
            return mbmf.format(new Object[]{ sizeInBytes / (double)bytesInM });
        }

        return gbmf.format(new Object[]{ sizeInBytes / (double)bytesInG });
    }

    /**
     * Falls back to the absolute path when resolving the canonical path throws.
     */
    private String formatFile(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

}
