package com.callazo.green.webserver;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.catalina.core.StandardContext;
import org.jetbrains.annotations.NotNull;

/**
 * Exposes controls on the embedded tomcat instance
 */
public interface TomcatServer {

    /**
     * Returns the directory that is used as Tomcat's webApp directory.  This is the directory that Tomcat
     * requires to load webapps.
     * @return the directory
     */
    public File getWebAppsDir();

    /**
     * Returns the directory containing addon WAR files.
     * @return the AddOns directory
     */
    public File getAddOnsDir();

    /**
     * Starts the embedded Tomcat instance.
     */
    public void start() throws Exception;

    /**
     * Shuts down the embedded Tomcat instance.
     */
    public void stop() throws  Exception;

    /**
     * Get all add-ons that have been enabled on the server.
     * @return the add-ons
     */
    public Set<AddOn> getAddOns();

    /**
     * Scan the addons directory and return all add-ons found
     * @return the found add-ons
     */
    public Set<AddOn> scanForAddOns();

    /**
     * Get all built-in systems.
     * @return the built-in systems
     */
    public Set<BuiltIn> getBuiltins();

    /**
     * Get all web extensions.
     * @return the extensions
     */
    public Set<WebExtension> getWebExtensions();

    /**
     * Get the web extension corresponding to the given extension
     * @param extension the extension to find
     * @return the web extension
     * @throws NoSuchWebExtensionException if this extension hasn't been loaded
     */
    public WebExtension getWebExtensionFor(Extension extension) throws NoSuchWebExtensionException;

    /**
     * Get the internal webapps staged for deployment with the server
     * @return the internal webapps
     */
    public Set<WebApp> getInternalWebApps();

    /**
     * Enable the add-on.
     * @param addOn the add-on to enable
     */
    public void enableAddOn(AddOn addOn);

    /**
     * Disable the add-on.  This does not remove files or configuration
     * associated with this add-on.
     * @param addOn The add-on to disable
     */
    public void disableAddOn(AddOn addOn);

    /**
     * Force the removal of this addon.  This is distinct from disableAddOn(addOn).
     * @param addOn the add-on to remove
     * @param cleanup whether or not to delete add-on files
     * @throws java.io.IOException if the add-on files could not be removed
     */
    public void removeAddOn(AddOn addOn, boolean cleanup) throws IOException;

    /**
     * Deploy a new addon or upgrade an existing one.
     * @param file the file to deploy
     */
    public void deployAddOn(File file);

    /**
     * Returns the manager that manages general webserver settings
     * @return the manager
     */
    public WebserverSettingsManager getWebserverSettingsManager();

    /**
     * Takes one Extension and returns the WebExtension started for it. The name marks it for test
     * use. It is separate from enableAddOn and deployAddOn, which act on add-ons and WAR files,
     * and from getWebExtensionFor, which only looks up extensions that are already loaded.
     */
    public WebExtension startExtensionForTesting(Extension extension);

    /**
     * Return the base level servlet context associated with the root context.
     * @return the root context
     */
    @NotNull
    public StandardContext getRootContext();
}
