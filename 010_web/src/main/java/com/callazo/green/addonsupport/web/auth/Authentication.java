package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJProduct;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the web operator provider in use. The server sets a default provider at startup; an
 * add-on's provider is activated by its extension and the content hash its file had when it was
 * activated. The add-on's provider class is loaded from the running add-on when first asked for;
 * until then, while the add-on is not running, and for good when its file no longer has the
 * activated hash, the default provider answers.
 */
public class Authentication {
    /** The descriptor element that names an add-on's provider class. */
    public static final String PROVIDER_ELEMENT = "web-operator-provider";

    private static WebOperatorProvider defaultProvider;
    /** The activated add-on; null when the default provider is active. */
    private static Extension activeExtension;
    private static String activeHash;
    /** The add-on's provider once loaded. */
    private static WebOperatorProvider addOnProvider;
    /** The add-on's file changed since activation: its provider is never loaded. */
    private static boolean refused;
    private static boolean failureLogged;

    private Authentication() {
    }

    public static synchronized void setDefault(@NotNull WebOperatorProvider provider) {
        defaultProvider = provider;
    }

    /**
     * @param extension the extension whose provider is to be used; the system extension stands
     *                  for the default provider
     * @param providerHash the hash of the extension's file at activation
     *                     (AuthenticationManager.computeProviderHash)
     */
    public static synchronized void setActiveProvider(@NotNull Extension extension, @NotNull String providerHash) {
        activeExtension = extension.getType() == Extension.Type.system ? null : extension;
        activeHash = providerHash;
        addOnProvider = null;
        refused = false;
        failureLogged = false;
    }

    /** The provider in use; null only before a default is set. */
    @Nullable
    public static synchronized WebOperatorProvider getActiveProvider() {
        if (activeExtension == null || refused)
            return defaultProvider;
        if (addOnProvider == null)
            addOnProvider = loadAddOnProvider();
        return addOnProvider != null ? addOnProvider : defaultProvider;
    }

    /** Whether the default provider is the one in use. */
    public static synchronized boolean isDefault() {
        WebOperatorProvider active = getActiveProvider();
        return active == null || active == defaultProvider;
    }

    /** The name of the extension whose provider is in use. */
    @NotNull
    public static synchronized String getActiveProviderName() {
        return isDefault() ? ExtensionManager.getSystemExtension().getDisplayName() : activeExtension.getDisplayName();
    }

    private static WebOperatorProvider loadAddOnProvider() {
        TomcatServer server = TomcatServerSingleton.get();
        if (server == null)
            return null;
        try {
            String hash = new AuthenticationManager().computeProviderHash(activeExtension);
            if (!hash.equals(activeHash)) {
                refused = true;
                CJProduct.logFault("The web operator provider " + activeExtension.getName()
                        + " has changed since it was activated; using the default provider");
                return null;
            }
            WebExtension webExtension = server.getWebExtensionFor(activeExtension);
            Class<?> providerClass = webExtension.getProviderClass(PROVIDER_ELEMENT);
            if (providerClass == null)
                throw new ClassNotFoundException("No " + PROVIDER_ELEMENT + " in " + activeExtension);
            WebOperatorProvider provider = (WebOperatorProvider) providerClass.getDeclaredConstructor().newInstance();
            failureLogged = false;
            return provider;
        } catch (Exception | LinkageError e) {
            // The add-on may not have started yet, so this is tried again on the next call.
            if (!failureLogged)
                CJProduct.logFault("Cannot load the web operator provider of " + activeExtension.getName()
                        + "; using the default provider", e);
            failureLogged = true;
            return null;
        }
    }
}
