package com.callazo.green.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * What an about box shows: the JVM, the licence and product version, and the resources in use.
 */
public class CJAboutHelper {
    private CJAboutHelper() {
    }

    /** The running JVM. */
    public static class JvmInfo {
        /** The JVM's system properties as {name, value} pairs, by name. */
        public List<Object[]> getOrderedJavaProperties() {
            Properties props = System.getProperties();
            List<Object[]> result = new ArrayList<Object[]>();
            for (String name : new TreeSet<String>(props.stringPropertyNames()))
                result.add(new Object[] {name, props.getProperty(name)});
            return result;
        }

        /** E.g. "OpenJDK 64-Bit Server VM 17.0.9 (Debian)". */
        public String getJvmInfoText() {
            return System.getProperty("java.vm.name") + " " + System.getProperty("java.version")
                    + " (" + System.getProperty("java.vendor") + ")";
        }
    }

    /**
     * The licence as far as it can be shown. The licence file (license.properties in the
     * properties directory) is signed with the maker's key; this build holds no key to verify it
     * with, so it shows the file as unverified and grants nothing from it.
     */
    public static class LicenseInfo {
        private static final String LICENSE_FILE = "license.properties";
        private static final String UNVERIFIED = "(no verified licence)";

        /** Whom the product is licensed to: the verified licence's owner. */
        public String getOwnerText() {
            String owner = CJProduct.getSecuredProperty("owner");
            return "Licensed to: " + (owner == null ? UNVERIFIED : owner);
        }

        /** The product name, version and build description. */
        public String getVersionAndDescText() {
            String desc = CJProduct.getBuildDescription();
            return CJProduct.getDistName() + " version " + CJProduct.getBuildVersion() + (desc.isEmpty() ? "" : ", " + desc);
        }

        /**
         * The licence's entries as {name, text} pairs; each text ends with a line break. A name
         * of "\n" separates groups.
         */
        public List<Object[]> getLicenseObjectArray() {
            File file = new File(CJProduct.getPropertiesDir(), LICENSE_FILE);
            List<Object[]> result = new ArrayList<Object[]>();
            result.add(new Object[] {"License file", "   " + file.getPath() + (file.isFile() ? "" : " (missing)") + "\n"});
            boolean good = file.isFile() && CJProduct.verifySecuredPropertiesFile(file, "license");
            result.add(new Object[] {"Signature", "   " + (good ? "good" : "not verified") + "\n"});
            result.add(new Object[] {"Developer mode", "   " + (CJProduct.isDeveloper() ? "on" : "off") + "\n"});
            return result;
        }
    }

    /** Heap, processors and up time. */
    public static class SystemResourceCalculator {
        private static final long MEGABYTE = 1024L * 1024L;
        private long used;
        private long total;
        private long max;
        private int processors;
        private long uptime;

        /** Reads the heap use and the processor count now. */
        public void calculateResourceUsages() {
            Runtime runtime = Runtime.getRuntime();
            total = runtime.totalMemory();
            used = total - runtime.freeMemory();
            max = runtime.maxMemory();
            processors = runtime.availableProcessors();
        }

        /** Takes the up time in milliseconds. */
        public void calculateUptime(long millis) {
            uptime = millis;
        }

        public String getUsedMText() {
            return megabytes(used);
        }

        public String getTotalMText() {
            return megabytes(total);
        }

        public String getMaxMText() {
            return megabytes(max);
        }

        public String getNumProcsText() {
            return String.valueOf(processors);
        }

        /** E.g. "2 days 03:04:05". */
        public String getUptimeText() {
            long seconds = uptime / 1000;
            long days = seconds / 86400;
            return String.format("%d day%s %02d:%02d:%02d", days, days == 1 ? "" : "s",
                    (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
        }

        private static String megabytes(long bytes) {
            return String.format("%.1f MB", bytes / (double) MEGABYTE);
        }
    }
}
