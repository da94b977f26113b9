package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Operator;
import com.callazo.green.update.UpdateManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Puts files into the system an operator uploads: an update (a jar whose manifest says what it
 * is) or a single user file or zip of files. An update's manifest may name the product
 * ("Product") and the version ("Product-Version") it is for, its type ("Update-Type": RELEASE,
 * PATCH or ADDON; PATCH when not named), when it was made ("Created") and notes ("Notes"); its
 * other entries are written below the base directory, and the update is recorded among the applied
 * ones (see UpdateManager). Each change is written to the audit log.
 */
public class SystemComponentUpdater {
    private final Operator operator;

    public SystemComponentUpdater(Operator operator) {
        this.operator = operator;
    }

    /**
     * Applies an update.
     * @throws CJException 1002 when it is applied already, 1003 when it is for another version,
     *                     1004 when it is for another product
     * @throws IOException when it is no jar with a manifest (a corrupted zip gives ZipException)
     */
    public void apply(File updateFile) throws CJException, IOException {
        Manifest manifest = UpdateManagerFactory.getSingletonInstance().getTopManifestInUpdate(updateFile);
        Attributes main = manifest.getMainAttributes();
        String product = main.getValue("Product");
        if (product != null && !product.trim().equals(CJProduct.getDistName()))
            throw new CJException(1004, "The update " + updateFile.getName() + " is for " + product);
        String version = main.getValue("Product-Version");
        if (version != null && !version.trim().equals(CJProduct.getBuildVersion()))
            throw new CJException(1003, "The update " + updateFile.getName() + " is for version " + version);
        File updatesDir = UpdateManagerFactory.getSingletonInstance().getUpdatesDir();
        File record = new File(updatesDir, updateFile.getName() + ".applied");
        if (record.exists())
            throw new CJException(1002, "The update " + updateFile.getName() + " is applied already");
        int files = extract(updateFile, CJProductDirectories.getBaseDir(), true);
        Properties props = new Properties();
        props.setProperty("type", value(main, "Update-Type", "PATCH"));
        props.setProperty("created", value(main, "Created", ""));
        props.setProperty("applied", new SimpleDateFormat(AuditLog.TIME_PATTERN).format(new Date()));
        props.setProperty("notes", value(main, "Notes", ""));
        Files.createDirectories(updatesDir.toPath());
        try (OutputStream out = Files.newOutputStream(record.toPath())) {
            props.store(out, null);
        }
        AuditLog.logComment(operator, null, "Applied update " + updateFile.getName(), files + " files");
    }

    /**
     * Puts a user file into the target directory, or with extract the files of a zip.
     * @throws IOException when a file cannot be written (a corrupted zip gives ZipException)
     */
    public void apply(File file, File target, boolean extract) throws IOException {
        Files.createDirectories(target.toPath());
        if (extract) {
            int files = extract(file, target, false);
            AuditLog.logComment(operator, null, "Extracted " + file.getName() + " into " + target, files + " files");
        } else {
            Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            AuditLog.logComment(operator, null, "Put " + file.getName() + " into " + target, "");
        }
    }

    private static String value(Attributes attributes, String name, String defaultValue) {
        String value = attributes.getValue(name);
        return value == null ? defaultValue : value.trim();
    }

    /** Writes the zip's files below the directory (not those under META-INF when asked); entries leading outside it are refused. */
    private static int extract(File zipFile, File dir, boolean skipMetaInf) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        int count = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || skipMetaInf && entry.getName().toUpperCase().startsWith("META-INF/"))
                    continue;
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base))
                    throw new IOException("The entry " + entry.getName() + " leads outside " + dir);
                Files.createDirectories(target.getParentFile().toPath());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                count++;
            }
        }
        return count;
    }
}
