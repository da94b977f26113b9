/*
 * Chooses which web operator provider is active and keeps that choice in an
 * authentication.properties file in the product's properties directory. Providers are found by
 * scanning webapp extensions for a web-operator-provider element. activateProvider builds an
 * ActivationInfo, hands it to Authentication and writes it with a SHA-256 hash over its fields,
 * which readActivationInfo recomputes before trusting the file. initialize runs at server start:
 * it registers the default provider, and if no file exists it writes an activation for the system
 * extension. It then reads the file and activates the provider named there, while addon enabled
 * state goes through a webserver settings manager.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds, activates and enables web operator providers.
 */
public class AuthenticationManager
{
    private final static Path PROVIDER_PATH = new File(CJProduct.getPropertiesDir(), "authentication.properties").toPath();
    private final static String PROVIDER_NAME_PROP = "authorization.provider.name";
    private final static String PROVIDER_HASH_PROP = "authorization.provider.hash";
    private final static String ACTIVATION_DATE_PROP = "authorization.activation.date";
    private final static String ACTIVATION_HASH_PROP = "authorization.hash";
    private final static String ACTIVATION_HASH_SALT = "<activation-hash-salt>";
    /**
     * Name stored in the file for the system extension; getActivatedProvider maps it back to the
     * system extension instead of searching installed providers.
     */
    private final static String DEFAULT_PROVIDER_NAME = "[default]";
    private final WebserverSettingsManager webserverSettingsManager;


    public AuthenticationManager()
    {
        this.webserverSettingsManager = determineWebserverSettingsManager();
    }

    /**
     * Uses the running server's settings manager when a server exists, so enabled-state reads and
     * changes go through the object the server uses; without a server a separate manager is loaded
     * from the stored configuration.
     */
    private static WebserverSettingsManager determineWebserverSettingsManager()
    {
        TomcatServer tomcatServer = TomcatServerSingleton.get();
        if (tomcatServer != null)
            return tomcatServer.getWebserverSettingsManager();
        WebserverSettingsManager webserverSettingsManager = new WebserverSettingsManager();
        webserverSettingsManager.loadConfigQuietly();
        return webserverSettingsManager;
    }

    /**
     * Immutable set of the three values written to and read back from the activation file; the
     * integrity hash is derived from them and not held here.
     */
    public static final class ActivationInfo
    {
        public final String providerName;
        public final String providerHash;
        public final String activationDate;

        public ActivationInfo(String providerName, String providerHash, String activationDate)
        {
            this.providerName = providerName;
            this.providerHash = providerHash;
            this.activationDate = activationDate;
        }
    }

    @NotNull
    public List<Extension> findWebOperatorProviders()
    {
        List<Extension> providers = new ArrayList<Extension>();
        // The helper manager lists webapp extensions; only those declaring a web-operator-provider
        // element are kept.
        Set<Extension> addons =  new AuthenticationExtensionManager().findAddons(null);

        for (Extension addon : addons)
            if (addon.getElement("web-operator-provider") != null)
                providers.add(addon);
        return providers;
    }

    @NotNull
    public String computeProviderHash(@NotNull Extension extension) throws IOException
    {
        File sourceFile = extension.getSourceFile();
        // Extensions without a source file, or loaded from a directory, hash to the empty string,
        // the same value used for the system extension.
        if (sourceFile == null || sourceFile.isDirectory())
            return "";
        MessageDigest md = getSHA256Digest();
        byte[] buf = new byte[4096];
        try (InputStream inputStream = Files.newInputStream(sourceFile.toPath()))
        {
            for (int sizeRead = inputStream.read(buf); sizeRead != -1; sizeRead = inputStream.read(buf))
            {
                md.update(buf, 0, sizeRead);
            }
        }
        byte[] digest = md.digest();
        // new BigInteger(digest) reads the bytes as a signed number, so the hex text can start
        // with '-' and has no leading zeros; computeInfoHash uses the same form, so stored and
        // recomputed hashes compare as plain strings.
        return new BigInteger(digest).toString(16);
    }

    public void activateProvider(@Nullable Extension extension) throws IOException
    {
        // A null argument activates the system extension, which initialize relies on for a new
        // installation.
        if (extension == null)
            extension = ExtensionManager.getSystemExtension();

        String date = new Date().toString();
        ActivationInfo activationInfo = extension.getType() == Extension.Type.system
                ? new ActivationInfo(DEFAULT_PROVIDER_NAME, "", date)
                : new ActivationInfo(extension.getName(), computeProviderHash(extension), date);

        // The in-memory active provider is set before the file is written, so an IOException from
        // the write arrives after the switch has already happened.
        Authentication.setActiveProvider(extension, activationInfo.providerHash);

        writeActivationInfo(activationInfo);
    }

    private void writeActivationInfo(ActivationInfo info) throws IOException
    {
        Properties properties = new Properties();
        properties.setProperty(PROVIDER_NAME_PROP, info.providerName);
        properties.setProperty(PROVIDER_HASH_PROP, info.providerHash);
        properties.setProperty(ACTIVATION_DATE_PROP, info.activationDate);
        // The hash covers name, provider hash and date, so changing any of them in the file makes
        // readActivationInfo reject it.
        properties.setProperty(ACTIVATION_HASH_PROP, computeInfoHash(info));
        try (BufferedWriter writer = Files.newBufferedWriter(PROVIDER_PATH, StandardCharsets.UTF_8))
        {
            properties.store(writer, null);
        }
    }

    @NotNull
    public ActivationInfo readActivationInfo() throws IOException
    {
        Properties properties = new Properties();
        // A missing file surfaces here as an IOException from Files.newBufferedReader.
        try (BufferedReader bufferedReader = Files.newBufferedReader(PROVIDER_PATH, StandardCharsets.UTF_8))
        {
            properties.load(bufferedReader);
        }
        // Missing keys fall back to "", "N/A" and "" so a hash can still be computed and compared
        // with the stored one.
        ActivationInfo activationInfo = new ActivationInfo(
                properties.getProperty(PROVIDER_NAME_PROP, ""),
                properties.getProperty(PROVIDER_HASH_PROP, "N/A"),
                properties.getProperty(ACTIVATION_DATE_PROP, ""));

        String computedHash = computeInfoHash(activationInfo);
        // A mismatch, including an absent hash key, is reported as an IOException, which
        // initialize logs.
        if (!computedHash.equals(properties.getProperty(ACTIVATION_HASH_PROP)))
            throw new IOException("Contents of file invalid");

        return activationInfo;
    }

    private String computeInfoHash(ActivationInfo info)
    {
        MessageDigest md = getSHA256Digest();
        md.update(info.providerName.getBytes(StandardCharsets.UTF_8));
        md.update(info.providerHash.getBytes(StandardCharsets.UTF_8));
        md.update(info.activationDate.getBytes(StandardCharsets.UTF_8));
        // digest(byte[]) feeds the salt as the last input and completes the hash in one call.
        byte[] digest = md.digest(ACTIVATION_HASH_SALT.getBytes(StandardCharsets.UTF_8));
        return new BigInteger(digest).toString(16);
    }

    private static MessageDigest getSHA256Digest()
    {
        try
        {
            // SHA-256 is required on every Java platform, so the checked exception is wrapped as
            // unexpected instead of being declared.
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CJRuntimeException("Unexpected error", e);
        }
    }

    @Nullable
    public Extension getActivatedProvider(@NotNull ActivationInfo info)
    {
        if (DEFAULT_PROVIDER_NAME.equals(info.providerName))
            return ExtensionManager.getSystemExtension();
        List<Extension> webOperatorProviders = findWebOperatorProviders();
        for (Extension provider : webOperatorProviders)
        {
            // Providers are matched by name only and the first match wins; null means the named
            // provider is not installed now.
            if (provider.getName().equals(info.providerName))
                return provider;
        }
        return null;
    }

    public boolean isEnabled(@NotNull Extension extension)
    {
        // Any extension type other than addon counts as enabled; an addon counts only if its name
        // is in the settings' enabled list.
        return extension.getType() != Extension.Type.addon
                || webserverSettingsManager.getEnabledAddons().contains(extension.getName());
    }

    public void setEnabled(@NotNull Extension extension, boolean enabled)
    {
        // Non-addons, and requests that match the current state, return without touching the
        // server or the settings.
        if (extension.getType() != Extension.Type.addon || isEnabled(extension) == enabled)
            return;

        TomcatServer tomcatServer = TomcatServerSingleton.get();
        if (tomcatServer != null)
        {
            // With a server running, the change goes through the server's own addon handling for
            // the addon of the same name; if none matches, nothing changes.
            for (AddOn addOn : tomcatServer.scanForAddOns())
            {
                if (addOn.getName().equals(extension.getName()))
                {
                    if (enabled)
                        tomcatServer.enableAddOn(addOn);
                    else
                        tomcatServer.disableAddOn(addOn);
                    return;
                }
            }
        }
        else
        {
            // Without a server, the enabled list is updated and saved directly; a save failure is
            // logged, not thrown, so the caller does not learn of it.
            webserverSettingsManager.setEnableAddon(extension.getName(), enabled);
            try
            {
                webserverSettingsManager.writeConfig();
            }
            catch (AbstractSettingsManager.CJConfigurationException e)
            {
                CJProduct.logFault("Error saving enabled state ("+ (enabled ? "enabled" : "disabled") + ") for addOn \"" + extension.getName() + '"', e);
            }
        }
    }


    /**
     * Server start up method to load and initialize the active web operator provider.
     */
    public static void initialize(@NotNull WebOperatorProvider defaultProvider)
    {
        // The default is registered first, before the file is read or its read can fail.
        Authentication.setDefault(defaultProvider);

        AuthenticationManager manager = new AuthenticationManager();

        try
        {
            // A new installation has no activation file: the default provider is activated, which writes it.
            if (!Files.exists(PROVIDER_PATH))
                manager.activateProvider(null);
            ActivationInfo activationInfo = manager.readActivationInfo();
            Extension activatedProvider = manager.getActivatedProvider(activationInfo);
            if (activatedProvider != null)
                Authentication.setActiveProvider(activatedProvider, activationInfo.providerHash);
            else
                CJProduct.logFault("Not activating authenticator " + activationInfo.providerName + " because it is not installed");
        }
        catch (IOException e)
        {
            // Any read or hash failure is only logged, so startup continues without activating a
            // provider from the file.
            CJProduct.logFault("Error reading activated web operator provider", e);
        }
    }

    /**
     * This extension loader is just used to find all webapp extensions so we can identify the ones with the web-operator-provider element set.
     */
    private static class AuthenticationExtensionManager extends ExtensionManager
    {
        private AuthenticationExtensionManager()
        {
            super("webapp");
        }

        /**
         * Returns null because this manager serves only to list addons, not to map a class loader
         * to an extension.
         */
        public Extension getExtension(ClassLoader classloader)
        {
            return null;
        }
    }
}
