package com.callazo.green.web.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

        /**
         * Desktop web browsers, detected from the user agent string.
         */
        public enum DesktopClient implements Client {
            Safari("Version/([0-9.a-zA-Z]+) Safari", MobileClient.Safari),
            Chrome("Chrome/([0-9.]+)", MobileClient.Chrome),
            Firefox("Firefox/([0-9.]+)", MobileClient.Firefox),
            MSIE("MSIE ([0-9.]+);|Trident/([0-9.]+)", MobileClient.MSIE);

            private Pattern matchMe;
            private MobileClient mobileVersion;


            DesktopClient(String regex, MobileClient mobileVersion) {
                this.matchMe = Pattern.compile(regex);
                this.mobileVersion = mobileVersion;
            }

            /**
             * Detect if the user agent is for a desktop UI MSIE/Explorer, Firefox, Chrome or Safari web browser
             */
            static public boolean isDesktopClient(String userAgent) {
                for (DesktopClient client : DesktopClient.values())
                    if (client.isMe(userAgent)) return true;
                return false;
            }

            @Override
            public boolean isMe(String userAgent) {
                boolean me = matchMe.matcher(userAgent).find() && !mobileVersion.isMe(userAgent);
                if (me && this ==  MSIE) {
                    // Don't accept Pocket's/Windows Mobile Handhelds...even though they look the same
                    return !(userAgent.indexOf(" CE") >= 0 || userAgent.indexOf("PalmSource") >= 0);
                } else return me;
            }

            @Override
            public String getVersion(String userAgent) {
                Matcher versionMatcher = matchMe.matcher(userAgent);
                if (versionMatcher.find()) {
                    if (this == DesktopClient.MSIE) {
                        String ieVersion = findExplorerVersion(versionMatcher.group(), userAgent);
                        if (ieVersion != null) return ieVersion;
                    }
                    return versionMatcher.group(1);
                }
                return null;
            }

            @Override
            public boolean isTouchCapable() {
                return false;
            }


            public static final Pattern MSIE11_VERSION = Pattern.compile("rv:([0-9.]+)");
            public static final String findExplorerVersion(String typeMatch, String userAgent) {
                // A Trident match reports IE11 or later (taken from "rv:" when present);
                // an MSIE match with Trident/7.0 is IE11 in an emulation mode.
                if (typeMatch.startsWith("Trident")) {
                    Matcher ie11Matcher = MSIE11_VERSION.matcher(userAgent);
                    if (ie11Matcher.find())
                        return ie11Matcher.group(1);
                    else return "11.0";
                } else if (typeMatch.startsWith("MSIE") && userAgent.contains("Trident/7.0")) {
                    return "11.0";
                }
                return null;
            }
        }
