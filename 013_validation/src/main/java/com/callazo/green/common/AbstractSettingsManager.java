package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A named group of settings with a fixed set of keys, kept in memory and persisted as
 * &lt;name&gt;.properties in the product's properties directory. Encrypted settings are stored
 * AES-GCM encrypted under a random key that is made once per installation and kept beside the
 * settings (settings.key).
 */
public abstract class AbstractSettingsManager {
    private static final String KEY_FILE_NAME = "settings.key";
    private static final String ENCRYPTED_PREFIX = "enc:";
    private static final int IV_LENGTH = 12;

    private final String name;
    private final Set<String> keys;
    private final Properties settings = new Properties();

    /**
     * A settings file that cannot be read or written, or holds values that cannot be used.
     */
    public static class CJConfigurationException extends CJException {
        public CJConfigurationException(String message) {
            super(message);
        }

        public CJConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    protected AbstractSettingsManager(String name, String[] keys) {
        this.name = name;
        this.keys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(keys)));
    }

    protected File getSettingsFile() {
        return new File(CJProductDirectories.getPropertiesDir(), name + ".properties");
    }

    /**
     * Replaces the settings in memory by those of the settings file; a missing file leaves all
     * settings unset. Keys not known to this manager are ignored.
     */
    public void loadConfig() throws CJConfigurationException {
        File file = getSettingsFile();
        Properties loaded = new Properties();
        if (file.exists()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                loaded.load(in);
            } catch (IOException e) {
                throw new CJConfigurationException("Error reading settings '" + file + "'", e);
            }
        }
        synchronized (settings) {
            settings.clear();
            for (String key : loaded.stringPropertyNames()) {
                if (keys.contains(key))
                    settings.setProperty(key, loaded.getProperty(key));
            }
        }
    }

    /**
     * Like loadConfig, but a settings file that cannot be read is only written to the fault log
     * (the settings then keep what they had).
     */
    public void loadConfigQuietly() {
        try {
            loadConfig();
        } catch (CJConfigurationException e) {
            CJProduct.logFault("Cannot load the " + name + " settings", e);
        }
    }

    /** Writes all settings to the settings file. */
    public void writeConfig() throws CJConfigurationException {
        File file = getSettingsFile();
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new CJConfigurationException("Cannot create directory " + dir);
        Properties copy = new Properties();
        synchronized (settings) {
            copy.putAll(settings);
        }
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            copy.store(out, name + " settings");
        } catch (IOException e) {
            throw new CJConfigurationException("Error writing settings '" + file + "'", e);
        }
    }

    protected String getSetting(String key, String defaultValue) {
        checkKey(key);
        synchronized (settings) {
            return settings.getProperty(key, defaultValue);
        }
    }

    protected void setSetting(String key, String value) {
        checkKey(key);
        synchronized (settings) {
            if (value == null)
                settings.remove(key);
            else
                settings.setProperty(key, value);
        }
    }

    /** A value that is not a number gives the default. */
    protected int getIntSetting(String key, int defaultValue) {
        String value = getSetting(key, null);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            CJProduct.logFault("Setting " + name + "." + key + " is not a number: " + value);
            return defaultValue;
        }
    }

    protected void setIntSetting(String key, int value) {
        setSetting(key, String.valueOf(value));
    }

    /** A value that cannot be decrypted (other installation, damaged) gives the default. */
    protected String getEncryptedSetting(String key, String defaultValue) {
        String stored = getSetting(key, null);
        if (stored == null || !stored.startsWith(ENCRYPTED_PREFIX))
            return defaultValue;
        try {
            byte[] data = Base64.getDecoder().decode(stored.substring(ENCRYPTED_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            CJProduct.logFault("Cannot decrypt setting " + name + "." + key, e);
            return defaultValue;
        }
    }

    protected void setEncryptedSetting(String key, String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            setSetting(key, ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(data));
        } catch (GeneralSecurityException | IOException e) {
            throw new CJRuntimeException("Cannot encrypt setting " + name + "." + key, e);
        }
    }

    private void checkKey(String key) {
        if (!keys.contains(key))
            throw new IllegalArgumentException("Unknown setting " + name + "." + key);
    }

    /** The installation's settings key, made on first use. */
    private static synchronized SecretKeySpec getKey() throws IOException {
        File keyFile = new File(CJProductDirectories.getPropertiesDir(), KEY_FILE_NAME);
        byte[] key;
        if (keyFile.exists()) {
            key = Files.readAllBytes(keyFile.toPath());
        } else {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            File dir = keyFile.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create directory " + dir);
            Files.write(keyFile.toPath(), key);
        }
        if (key.length != 16)
            throw new IOException("Settings key " + keyFile + " is damaged");
        return new SecretKeySpec(key, "AES");
    }
}
