/*
 * Returns the webroot-relative path of one of four logo images, but only when the file on disk has
 * the Adler-32 checksum that CJProduct records for it; otherwise the path is "#". Each public
 * getter pairs a fixed path with its checksum and calls getImagePath, which reads the file on
 * every call.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;

import java.io.File;
import java.io.IOException;

public class ImageHelper
{
    private static final String LOGO = "/logo.png";
    private static final String SMALL_LOGO = "/small_logo.png";
    private static final String ABOUT_LOGO = "/aboutlogo.png";
    private static final String MAIN_LOGO = "/main_logo.png";

    public static String getLogoPath() throws IOException
    {
        return getImagePath(LOGO, CJProduct.getChecksumLogo());
    }

    public static String getSmallLogoPath() throws IOException
    {
        return getImagePath(SMALL_LOGO, CJProduct.getChecksumSmallLogo());
    }

    public static String getAboutLogoPath() throws IOException
    {
        return getImagePath(ABOUT_LOGO, CJProduct.getChecksumAboutLogo());
    }

    public static String getMainLogoPath() throws IOException
    {
        return getImagePath(MAIN_LOGO, CJProduct.getChecksumMainLogo());
    }

    // returns "#" when the image file does not match the expected checksum
    private static String getImagePath(String imagePath, long masterCs) throws IOException
    {
        // The leading '/' still resolves under the webroot directory, because File joins it as a
        // child path.
        final File file = new File(CJProduct.getWebrootDir(), imagePath);
        long fileCs = FileHelper.adler32Checksum(file);
        if (fileCs != masterCs) {
            imagePath = "#";
        }
        return imagePath;
    }
}
