/*
 * Runs the embedded Tomcat through a TomcatWrapper. The constructor sets security and JSP parser
 * properties, registers a custom extension manager for the web-apps directory, wraps the root and
 * webdav contexts as internal web apps and creates built-in contexts. Each start() call creates
 * enabled add-ons on a new thread once Tomcat is up. An extension that passes its checks gets a
 * context, a listener reporting start and stop to ExtensionManager, and web.xml-based setup.
 * Enabling, disabling, deploying and removing add-ons persist the enabled flag and update the live
 * addons set, which the root context's periodic event scans to restart failed reloadable contexts.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.BuiltIn;
import com.callazo.green.webserver.NoSuchWebExtensionException;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.WebApp;
import com.callazo.green.webserver.WebExtension;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Service;
import org.apache.catalina.core.StandardContext;
import org.jetbrains.annotations.NotNull;

public class TomcatServerImpl implements TomcatServer {
    /**
     * Name of the internal web app whose context getRootContext returns and which receives the
     * periodic restart listener.
     */
    private final static String ROOT_CONTEXT_NAME = "root";
    /**
     * Each extension's scratch directory is this folder plus its name, for example
     * .../localhost/reports for "reports"; removeAddOn deletes it.
     */
    private static final File ROOT_SCRATCH_DIR = new File(CJProductDirectories.getBaseDir(), "webserver/work/TomcatEngine/localhost");

    private final TomcatWrapper tomcatWrapper;
    private final WebserverSettingsManager webserverSettings;
    private final File webAppsDir;
    private final File addOnsDir;

    /**
     * These sets order by the elements' natural ordering; an element comparing equal to one already
     * present is not added and does not replace it.
     */
    private final Set<WebApp> internalWebApps = new TreeSet<WebApp>();
    private final Set<BuiltIn> builtins = new TreeSet<BuiltIn>();
    /**
     * Add-ons use a concurrent set because they are added on the thread started by start() while
     * the periodic listener and callers may iterate the set.
     */
    private final Set<AddOn> addons = new ConcurrentSkipListSet<AddOn>();

    private final ExtensionManager extensionManager;
    /**
     * Starts the enabled add-ons; each start() call runs it on a new thread.
     */
    private final Runnable onStartRunnable;

    public TomcatServerImpl(TomcatWrapper tomcatWrapper, WebserverSettingsManager webserverSettings, File webAppsDir, File addOnsDir,boolean autoReloadInternalWebapps,boolean enableApplicationSecurity) {
        this.tomcatWrapper = tomcatWrapper;
        this.webserverSettings = webserverSettings;
        this.webAppsDir = webAppsDir;
        this.addOnsDir = addOnsDir;

        // Runs after webAppsDir is assigned, because security setup passes that field to
        // SecuritySupport.
        setupApplicationSecurity(enableApplicationSecurity);

        // Disable the strict quote escaping of the JSP parser
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_QUOTE_ESCAPING", "false");
        // Disable the strict whitespace parsing of the JSP parser
        System.setProperty("org.apache.jasper.compiler.Parser.STRICT_WHITESPACE", "false");

        //register a custom extension manager
        this.extensionManager = ExtensionManager.registerManager(new WebAppExtendedExtensionManager(webAppsDir));

        // Set up the root and webdav contexts (these are internal only)
        addInternal(ROOT_CONTEXT_NAME, tomcatWrapper.getRootContext(), autoReloadInternalWebapps);
        // The webdav context may be null, in which case addInternal registers nothing for it.
        addInternal("webdav", tomcatWrapper.getWebdavContext(), autoReloadInternalWebapps);

        // Load the builtins
        startBuiltins();

        // Add-on contexts are deferred until Tomcat has started, whereas the built-ins above are
        // created during construction.
        onStartRunnable = new Runnable() {
            @Override
            public void run() {
                startAddOns();
            }
        };
    }

    /**
     * Both branches initialise SecuritySupport with the add-ons and web-apps directories. Only the
     * enabled branch sets the policy properties and installs a SecurityManager, and it does that
     * last so the properties and SecuritySupport are in place first.
     */
    private void setupApplicationSecurity(boolean enableApplicationSecurity) {
        if (enableApplicationSecurity) {
            System.out.println("Java application security enabled.");
            System.setProperty("cjserver.system.name", CoreProduct.getSystemDir().getName());    //provide system name
            System.setProperty("java.security.policy", "webserver/conf/catalina.policy");         //set security policy location

            // On Windows the windir needs to be available to the security policy
            Boolean isWindows = System.getProperty("os.name").startsWith("Windows");
            if (isWindows) {
                System.setProperty("env.windir", System.getenv("windir"));
                //copy systemdrive for windows as well
                System.setProperty("os.sysdrive", System.getenv("systemdrive"));
            }

            //add-ons and web applications directories need to be set before the security manager is enabled
            SecuritySupport.getInstance().init(ExtensionManager.addOnsDir, webAppsDir);

            //Enable application security
            System.setSecurityManager(new SecurityManager());
        }  else {
            SecuritySupport.getInstance().init(ExtensionManager.addOnsDir, webAppsDir);
        }
    }

    public File getWebAppsDir() {
        return webAppsDir;
    }

    /**
     * Returns ExtensionManager's add-ons directory, not the addOnsDir given to the constructor,
     * which only configureExtension consults.
     */
    public File getAddOnsDir() {
        return ExtensionManager.addOnsDir;
    }

    /**
     * The two settings checks only print notices. Tomcat is started synchronously and add-ons then
     * load on a separate thread, so this returns before they are up.
     */
    public void start() throws Exception {
        if (webserverSettings.isServerXmlCustom())
            System.out.println("Using customized server settings");
        if (webserverSettings.isServerXmlNeedingUpdate())
            System.out.println("Customized server settings needs to be updated to the latest revision");

        tomcatWrapper.start();

        new Thread(onStartRunnable).start();
    }

    public void stop() throws Exception {
        tomcatWrapper.stop();
    }

    /**
     * Read-only view of the live set, so it reflects add-ons added or removed later.
     */
    public Set<AddOn> getAddOns() {
        return Collections.unmodifiableSet(addons);
    }

    /**
     * Returns a new set rather than changing addons: it holds the current add-ons plus a fresh,
     * context-less AddOnImpl for every add-on extension found. A fresh one that compares equal to
     * a current add-on is dropped in favour of the current one.
     */
    public Set<AddOn> scanForAddOns() {
        // getAddOns() returns an unmodifiable set so we need to add the new addons to a new Set
        Set<AddOn> allAddons = new TreeSet<AddOn>(addons);
        Set<Extension> list = extensionManager.findAddons(null);  // no filter should find all
        for (Extension extension : list) {
            allAddons.add(new AddOnImpl(extension));
        }
        return allAddons;
    }

    public Set<BuiltIn> getBuiltins() {
        return Collections.unmodifiableSet(builtins);
    }

    /**
     * A copy taken at call time, unlike the live views returned by getAddOns and getBuiltins.
     */
    public Set<WebExtension> getWebExtensions() {
        Set<WebExtension> webExtensions = new TreeSet<WebExtension>();
        webExtensions.addAll(addons);
        webExtensions.addAll(builtins);
        return Collections.unmodifiableSet(webExtensions);
    }

    /**
     * Built-ins are searched before add-ons, matching on equality of the underlying Extension; no
     * match in either set throws.
     */
    public WebExtension getWebExtensionFor(Extension extension) throws NoSuchWebExtensionException {
        for (WebExtension webExtension : builtins) {
            if (webExtension.getExtension().equals(extension))
                return webExtension;
        }
        //not a builtin - must be an addon
        for (WebExtension webExtension : addons) {
            if (webExtension.getExtension().equals(extension))
                return webExtension;
        }
        throw new NoSuchWebExtensionException("No WebExtension found for " + extension);
    }

    public Set<WebApp> getInternalWebApps() {
        return Collections.unmodifiableSet(internalWebApps);
    }

    /**
     * Only a DISABLED add-on is acted on: the enabled flag is persisted first, then a new
     * AddOnImpl and context are created and added to the set.
     */
    public void enableAddOn(AddOn addOn) {
        if (addOn.getState() == WebApp.State.DISABLED) {
            updateEnabled(addOn.getName(), true);
            createAndAddAddOn(addOn.getExtension());
        }
    }

    public void disableAddOn(AddOn addOn) {
        // The passed in addOn may be not the instance that's part of the addons set.
        // so find the one that's part of the addons set so we can remove it in its entirety.
        for (AddOn internalAddon : getAddOns()) {
            if (addOn.getName().equals(internalAddon.getName())) {
                addOn = internalAddon;
                break;
            }
        }

        // For an add-on that is still enabled, the flag is persisted, its context is stopped and
        // detached from its parent, its error is cleared and it leaves the set. The casts require
        // an AddOnImpl.
        if (addOn.getState() != WebApp.State.DISABLED) {
            updateEnabled(addOn.getName(), false);

            StandardContext context = ((AddOnImpl) addOn).getContext();
            if (context != null) {
                stopContext(context);
                context.getParent().removeChild(context);
                ((AddOnImpl) addOn).setContext(null);
            }

            addOn.setStartupErrorMessage(null);
            addons.remove(addOn);
        }
    }

    /**
     * A LifecycleException is swallowed, so callers such as disableAddOn and the periodic restart
     * carry on regardless.
     */
    private void stopContext(StandardContext context) {
        try {
            context.stop();
        } catch (LifecycleException e) {
            // purposely ignored
        }
    }

    private void startContext(StandardContext context) {
        try {
            context.start();
        } catch (LifecycleException e) {
            // purposely ignored
        }
    }

    private void restartContext(StandardContext context) {
        stopContext(context);
        startContext(context);
    }

    private File getScratchDir(WebExtension extension) {
        return new File(ROOT_SCRATCH_DIR, extension.getName());
    }

    /**
     * Disables first so the context is stopped before its source file and scratch directory are
     * deleted; the public and data directories are deleted only when removeData is true.
     */
    public void removeAddOn(AddOn addOn, boolean removeData) throws IOException {
        disableAddOn(addOn);
        File sourceFile = addOn.getExtension().getSourceFile();
        CJFileUtils.delete(sourceFile);
        CJFileUtils.delete(getScratchDir(addOn));

        if (removeData)
            CJFileUtils.deleteWithDeleteOnExitFallback(addOn.getPublicDir(), addOn.getDataDir());
    }

    public void deployAddOn(File warOrDir) {
        Extension extension = extensionManager.createExtension(warOrDir);
        // A null extension is refused before any enabled setting is written.
        if (extension == null)
            throw new IllegalArgumentException("Cannot deploy add-on using " + warOrDir.getAbsolutePath() + " as it is not located in the add-ons directory");
        updateEnabled(extension.getName(), true);
        createAndAddAddOn(extension);
    }

    @Override
    @NotNull
    public StandardContext getRootContext() {
        // Scans the internal web apps for "root" with a non-null context; if none is found, a
        // CJRuntimeException is thrown rather than returning null.
        Set<WebApp> webApps = getInternalWebApps();
        for (WebApp webApp : webApps) {
            if (ROOT_CONTEXT_NAME.equals(webApp.getName())) {
                StandardContext context = ((WebAppImpl) webApp).getContext();
                if (context != null)
                    return context;
            }
        }
        throw new CJRuntimeException("Can't find root context");
    }

    public WebserverSettingsManager getWebserverSettingsManager() {
        return webserverSettings;
    }

    /**
     * Updates the enabled flag for an installed add-on, and persists the fact.
     *
     * @param addOn   the name of the add-on to update
     * @param enabled if true, enable the add-on, otherwise disable it.
     */
    private void updateEnabled(String addOn, boolean enabled) {
        webserverSettings.setEnableAddon(addOn, enabled);
        try {
            // A failed write is only logged, so the in-memory setting keeps the new value while
            // the stored configuration may not.
            webserverSettings.writeConfig();
        } catch (AbstractSettingsManager.CJConfigurationException e) {
            CJProduct.logFault("Error saving enabled state (" + (enabled ? "enabled" : "disabled") + ") for addOn \"" + addOn + '"', e);
        }
    }

    private void startBuiltins() {
        Set<Extension> list = extensionManager.findBuiltins();
        for (Extension builtin : list) {
            createAndAddBuiltIn(builtin);
        }
    }

    private void startAddOns() {
        // Only add-ons named in the enabled list from settings are looked up and created.
        List<String> enabledAddons = webserverSettings.getEnabledAddons();
        Set<Extension> list = extensionManager.findAddons(enabledAddons);
        for (Extension addon : list) {
            createAndAddAddOn(addon);
        }
    }

    private void configureExtension(StandardContext context, File warOrDir) {
        // The analyzer's flag is true when the source sits directly in the constructor's add-ons
        // directory or in the built-ins directory; its form-authentication answer decides how the
        // wrapper registers the context.
        WebXmlAnalyzer webXmlAnalyzer = new WebXmlAnalyzer(warOrDir, warOrDir.getParentFile().equals(addOnsDir) || warOrDir.getParentFile().equals(ExtensionManager.builtInsDir));
        tomcatWrapper.addAddOnContext(context, webXmlAnalyzer.usesFormAuthentication());

        // make extension reloadable if it's a directory so that it can be monitored and thus reloaded upon changes
        context.setReloadable(warOrDir.isDirectory());
    }
    /**
     * A built-in is always added to builtins, even after a failed check or read, with its error
     * message recorded. Authorization runs before the context is made, so a refused built-in has
     * no context. Its context name gets a '_' prefix, so "reports" becomes "_reports".
     */
    private void createAndAddBuiltIn(Extension builtIn) {
        BuiltInImpl impl = new BuiltInImpl(builtIn);
        try {
            checkBuiltinAuthorization(builtIn);
            StandardContext context = tomcatWrapper.createExtensionContext('_'+ builtIn.getName(), builtIn);
            impl.setContext(context);
            registerLifecycleListener(context, impl);
            configureExtension(context, builtIn.getSourceFile());
        } catch (IOException e) {
            impl.setStartupErrorMessage("Error reading builtin");
            CJProduct.logFault("Error reading builtin", e);
        } catch (UnsupportedOperationException e) {
            impl.setStartupErrorMessage(e.getMessage());
        }

        builtins.add(impl);
    }

    /**
     * With the developer override nothing is checked. Otherwise only a regular file can be
     * authorized, so a directory built-in is always logged and rejected with
     * UnsupportedOperationException.
     */
    protected void checkBuiltinAuthorization(Extension builtIn) throws IOException
    {
        File sourceFile = builtIn.getSourceFile();
        if (CJProduct.isDeveloperIgnoreOverride()) return;
        if (sourceFile.isFile())
        {
            if (SecuritySupport.getInstance().verifyAuthorized(Authority.BUILTIN, sourceFile)) return;
        }
        CJProduct.logFault("Builtin (" + sourceFile + ") not authorized");

        throw new UnsupportedOperationException("Not authorized");
    }

    private void createAndAddAddOn(Extension addOn) {
        AddOnImpl impl = new AddOnImpl(addOn);
        // The add-on joins the set before any check, so one that fails stays listed with its
        // startup error message.
        addons.add(impl);
        try {
            checkAddonAuthorization(addOn);
            StandardContext context = createAddOnContext(tomcatWrapper, addOn);
            impl.setContext(context);
            registerLifecycleListener(context, impl);
            configureExtension(context, addOn.getSourceFile());
        } catch (IOException e) {
            impl.setStartupErrorMessage("Error reading addon");
            CJProduct.logFault("Error reading addon", e);
        } catch (UnsupportedOperationException | IllegalStateException e) {
            // IllegalStateException: its context failed to start as the host added it
            impl.setStartupErrorMessage(e.getMessage());
        }
    }

    /**
     * Only a source whose name ends in .addon is checked for authorization. Any other source, such
     * as a directory, is not refused here; it passes false on to verifyLicenseRequirements.
     */
    protected void checkAddonAuthorization(Extension addOn) throws IOException
    {
        File sourceFile = addOn.getSourceFile();
        boolean isAuthorized=false;
        if (sourceFile.getName().endsWith(".addon"))
        {
            isAuthorized = SecuritySupport.getInstance().verifyAuthorized(Authority.ADDON, sourceFile);
        }

        addOn.verifyLicenseRequirements(isAuthorized);

    }


    private StandardContext createAddOnContext(TomcatWrapper factory, Extension addOn) {
        // An add-on located directly in the web-apps directory gets an add-on context and any
        // other add-on an extension context; unlike built-ins, no '_' prefix is added.
        if (addOn.getSourceFile().getParentFile().equals(webAppsDir))
            return factory.createAddOnContext(addOn.getName(), addOn);
        else
            return factory.createExtensionContext(addOn.getName(), addOn);
    }

    /**
     * Only FAILED or STOPPED apps whose context exists and is reloadable are restarted, and a
     * LifecycleException from the restart is swallowed.
     */
    private void restartStoppedOrFailedReloadableWebApps(Collection<? extends WebApp> webApps) {
        for (WebApp webApp : webApps) {
            WebApp.State state = webApp.getState();
            if (state == WebApp.State.FAILED || state == WebApp.State.STOPPED) {
                StandardContext implContext = ((WebAppImpl) webApp).getContext();
                if (implContext != null && implContext.getReloadable())
                    restartContext(implContext);
            }
        }
    }

    /**
     * A null context, which webdav may give, is skipped. Only the root app gets the listener for
     * Tomcat's periodic event, which drives the restart of failed built-ins and add-ons.
     */
    private void addInternal(String name, StandardContext context, boolean autoReloadInternalWebapps) {
        if (context != null) {
            internalWebApps.add(new WebAppImpl(name, context));

            context.setReloadable(autoReloadInternalWebapps);

            if (name.equals(ROOT_CONTEXT_NAME)) {
                context.addLifecycleListener(new LifecycleListener() {
                    public void lifecycleEvent(LifecycleEvent lifecycleEvent) {
                        if (lifecycleEvent.getType() == "periodic") {
                            // Restart any built-in or add-on context that failed or stopped and is configured
                            // to be reloaded, since such a context is not reloaded otherwise.
                            restartStoppedOrFailedReloadableWebApps(builtins);
                            restartStoppedOrFailedReloadableWebApps(addons);
                        }
                    }
                });
            }
        }
    }

    /**
     * Registers a lifecycle listener to the context that will notify webExtension of startup and shutdown of web
     * @param context the context for the add-on or built-in
     * @param webExtension the add-on or built-in representing context
     */
    private void registerLifecycleListener(final StandardContext context, final WebExtensionImpl webExtension) {
        context.addLifecycleListener(new LifecycleListener() {
            public void lifecycleEvent(LifecycleEvent lifecycleEvent) {
                if (lifecycleEvent.getType() == "after_start")
                {
                    // A context started for an extension that recorded a startup error is stopped
                    // at once instead of being announced. Likewise, extensionStopping is sent only
                    // for extensions without an error.
                    if (webExtension.getStartupErrorMessage() == null)
                        ExtensionManager.extensionStarted(webExtension);
                    else
                        stopContext(context);
                }
                else if (lifecycleEvent.getType() == "before_stop" && webExtension.getStartupErrorMessage()==null)
                    ExtensionManager.extensionStopping(webExtension);
            }
        });

    }

    /**
     * Builds and registers a context without authorization checks, settings or tracking in the
     * sets; here add-ons always get an extension context, and form authentication is off.
     */
    public WebExtension startExtensionForTesting(Extension extension) {
        WebExtensionImpl impl;
        StandardContext context;
        if (extension.getType() == Extension.Type.addon)
        {
            impl = new AddOnImpl(extension);
            context = tomcatWrapper.createExtensionContext(extension.getName(), extension);
        }
        else if (extension.getType() == Extension.Type.builtin)
        {
            impl = new BuiltInImpl(extension);
            context = tomcatWrapper.createExtensionContext('_' + extension.getName(), extension);
        }
        else throw new IllegalArgumentException("Unsupport type of extension");
        impl.setContext(context);
        registerLifecycleListener(context, impl);
        tomcatWrapper.addAddOnContext(context, false);
        return impl;
    }

    protected Service getServiceForTestingONLY() {
        return tomcatWrapper.getServiceForTestingONLY();
    }
}
