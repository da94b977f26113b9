package com.callazo.green.core.ui;

import com.callazo.green.common.CJProduct;

import java.io.File;

/**
 * The user interfaces the server offers and the form of paths the web pages use.
 */
public class PlatformUtility {
    private PlatformUtility() {
    }

    /**
     * Whether the server offers the user interface: "lvl5" (the web browser UI) always; others
     * ("wap" for small screens, ...) unless the setting callazo.green.ui.&lt;type&gt; is "false".
     */
    public static boolean isUISupported(String uiType) {
        if ("lvl5".equals(uiType))
            return true;
        return !"false".equalsIgnoreCase(CJProduct.getProperty("callazo.green.ui." + uiType));
    }

    /** The file's path below the webroot with '/' separators, as pages name files; the absolute path of a file outside it. */
    public static String makePortablePath(File file) {
        String root = CJProduct.getWebrootDir().getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        if (path.startsWith(root))
            path = path.substring(root.length());
        return path.replace(File.separatorChar, '/');
    }
}
