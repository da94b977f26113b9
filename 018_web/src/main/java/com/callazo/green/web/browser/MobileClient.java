/*
 * Classifies mobile or touch browsers from a user-agent string, and DesktopClient uses these
 * constants to reject mobile agents. Each constant holds a primary pattern and sometimes an
 * alternate; a match on either counts, and the version is taken from whichever pattern matches
 * first.
 */
package com.callazo.green.web.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

    public enum MobileClient implements Client {
        Safari("Version/([0-9.a-zA-Z]+).*?Mobile.*?Safari", " Android .*?Version/([0-9.a-zA-Z]+).*?Safari"),
        /**
         * Tablet agents often omit "Mobile": "Linux; Android 10) Chrome/90.0 Safari" fails the
         * first pattern but matches the Android alternate, which yields version 90.0.
         */
        Chrome("(?:Chrome|CriOS)/([0-9.]+).*?Mobile", " Android .*?Chrome/([0-9.]+)"),
        /**
         * Built with one pattern, so orMatchMe stays null and only matchMe is tried.
         */
        Firefox("(?:Mobile|Android).*? Firefox/([0-9.]+)"),
        MSIE("MSIE ([0-9.]+).*?Touch", "Trident/[0-9.]+.*?Touch");

        private Pattern matchMe;
        private Pattern orMatchMe;

        MobileClient(String regex) {
            this.matchMe = Pattern.compile(regex);
        }

        MobileClient(String regex, String orRegex) {
            this.matchMe = Pattern.compile(regex);
            this.orMatchMe = Pattern.compile(orRegex);
        }

        static public boolean isMobileClient(String userAgent) {
            for (MobileClient client : MobileClient.values()) {
                if (client.isMe(userAgent)) return true;
            }
            return false;
        }

        @Override
        public boolean isMe(String userAgent) {
            if (matchMe.matcher(userAgent).find()) return true;
            if (orMatchMe != null) return orMatchMe.matcher(userAgent).find();
            return false;
        }

        @Override
        public String getVersion(String userAgent) {
            Matcher versionMatcher = matchMe.matcher(userAgent);
            if (versionMatcher.find())
                return versionMatcher.group(1);
            if (orMatchMe != null) {
                versionMatcher = orMatchMe.matcher(userAgent);
                if (versionMatcher.find()) {
                    // The MSIE alternate has no capture group, so its version comes from
                    // findExplorerVersion, which returns either the "rv:" value or "11.0" for this
                    // Trident match.
                    if (this == MobileClient.MSIE && this == MobileClient.MSIE) {
                        String ieVersion = DesktopClient.findExplorerVersion(versionMatcher.group(), userAgent);
                        if (ieVersion != null) return ieVersion;
                    }
                    return versionMatcher.group(1);
                }
            }
            return null;
        }

        @Override
        public boolean isTouchCapable() {
            return true;
        }
    }
