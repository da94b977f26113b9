package com.callazo.green.security;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that files come from an authority. A file is authorized for an authority when it is a
 * signed jar whose every entry is signed by a certificate chain that holds one of the authority's
 * trusted certificates. Those are read from resources/security/&lt;authority&gt;.pem; where that
 * file is absent nothing is authorized.
 */
public class SecuritySupport {
    private static final SecuritySupport instance = new SecuritySupport();

    private volatile File addOnsDir;
    private volatile File webAppsDir;

    private SecuritySupport() {
    }

    public static SecuritySupport getInstance() {
        return instance;
    }

    /** Records where add-ons and web applications live. */
    public void init(File addOnsDir, File webAppsDir) {
        this.addOnsDir = addOnsDir;
        this.webAppsDir = webAppsDir;
    }

    public File getAddOnsDir() {
        return addOnsDir;
    }

    public File getWebAppsDir() {
        return webAppsDir;
    }

    /**
     * @return true only when the file is signed throughout by a certificate trusted for the
     * authority
     * @throws IOException when the file cannot be read
     */
    public boolean verifyAuthorized(Authority authority, File file) throws IOException {
        Set<Certificate> trusted = getTrustedCertificates(authority);
        if (trusted.isEmpty())
            return false;
        boolean signedEntrySeen = false;
        try (JarFile jar = new JarFile(file, true)) {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().toUpperCase(Locale.ROOT).startsWith("META-INF/"))
                    continue;
                // The signers are known only after the entry has been read to its end.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading verifies the digest
                    }
                }
                if (!isSignedByTrusted(entry.getCodeSigners(), trusted))
                    return false;
                signedEntrySeen = true;
            }
        } catch (SecurityException e) {
            CJProduct.logFault("Signature of " + file + " does not verify", e);
            return false;
        }
        return signedEntrySeen;
    }

    private static boolean isSignedByTrusted(CodeSigner[] signers, Set<Certificate> trusted) {
        if (signers == null)
            return false;
        for (CodeSigner signer : signers) {
            for (Certificate certificate : signer.getSignerCertPath().getCertificates()) {
                if (trusted.contains(certificate))
                    return true;
            }
        }
        return false;
    }

    private static Set<Certificate> getTrustedCertificates(Authority authority) throws IOException {
        File file = new File(CJProductDirectories.getResourcesDir(), "security/" + authority.name().toLowerCase(Locale.ROOT) + ".pem");
        Set<Certificate> result = new HashSet<Certificate>();
        if (!file.isFile())
            return result;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
            result.addAll(certificates);
        } catch (CertificateException e) {
            throw new IOException("Cannot read trusted certificates " + file, e);
        }
        return result;
    }
}
