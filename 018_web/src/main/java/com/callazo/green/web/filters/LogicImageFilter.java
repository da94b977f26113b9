/*
 * Serves some PNG requests directly from files under a webroot directory. When a pt parameter is
 * present it sends one part of the image. For a large PNG in the logic lvl5 directory requested by
 * a Safari client, it sends the image re-encoded as an opaque JPEG. Each writer returns whether it
 * produced output, and that flag decides whether the rest of the filter chain runs, so the request
 * is answered only once.
 */
package com.callazo.green.web.filters;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.pagebuilders.LogicPageBuilder_lvl5;
import com.callazo.green.web.browser.MobileClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This filter checks for large png images and either changes them to
 * jpgs for Safari or returns just a part of them for all browsers.
 *
 */
public class LogicImageFilter implements Filter {

    String logicDirectory = "/logic/lvl5/";

    public void destroy() {
    }

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        boolean written = false;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            String uri = CJIO.urlPathToString(httpRequest.getRequestURI());

            String part = httpRequest.getParameter("pt");
            // A pt parameter takes precedence over the Safari conversion; its value is parsed as
            // an integer and passed unchanged to the page builder.
            if (part != null) {
                written = writePartialImage(uri, Integer.parseInt(part), response);
            } else {
                boolean isPng = uri.endsWith(".png");
                boolean isLogicPng = isPng && uri.contains(logicDirectory);
                String userAgent = httpRequest.getHeader("user-agent");
                // All three conditions must hold: the path ends in .png, it contains the logic
                // directory, and the user agent passes the Safari check.
                boolean isIpadLogicPng = isLogicPng && userAgent != null && MobileClient.Safari.isMe(userAgent);

                if (isIpadLogicPng) {
                    written = writePngAsJpg(uri, response);
                }
            }

        }
        // The chain serves the request only when no image has been written above.
        if (!written)
            chain.doFilter(request, response);
    }


    private boolean writePartialImage(String uri, int part, ServletResponse response) throws IOException {
        File pngFile = resolveImageFile(uri);

        // Once the file exists, the method reports true even if building the part fails, because a
        // one-pixel blank PNG is sent in its place.
        if (pngFile != null && pngFile.exists()) {
            response.setContentType("image/png");

            try {
                BufferedImage image = LogicPageBuilder_lvl5.getPartialImage(pngFile, part);
                ImageIO.write(image, "png", response.getOutputStream());
            } catch (Exception e) {
                writeBlankImage(response);
            }
            return true;
        }
        return false;
    }

    private void writeBlankImage(ServletResponse response) throws IOException {
        response.setContentType("image/png");
        BufferedImage image = new BufferedImage(1,1,BufferedImage.TYPE_BYTE_INDEXED);
        ImageIO.write(image, "png", response.getOutputStream());
    }


    private boolean writePngAsJpg(String uri, ServletResponse response) throws IOException {
        File pngFile = resolveImageFile(uri);

        if (pngFile != null && pngFile.exists()) {
            // Megapixels are counted with integer division. For example, 3000 by 2000 gives 6, so
            // the image is converted, while 2500 by 2000 gives exactly 5, so false is returned and
            // the chain serves the PNG unchanged.
            BufferedImage image = ImageIO.read(pngFile);

            // Get total megapixels of image
            long megaPix = (image.getHeight() * image.getWidth()) / 1000000;

            // Transparent png's less than 5M pixels are ok for physical ipad
            if (megaPix > 5) {
                response.setContentType("image/jpeg");
                image = removeTransparency(image);  // Can't write jpg with transparency
                ImageIO.write(image, "jpg", response.getOutputStream());
                return true;
            }
        }
        return false;
    }

    private static File resolveImageFile(String uri) {
        // The base is a relative webroot directory, so it resolves against the process's working
        // directory. After normalizing, any path that leaves the base, such as one built with ../
        // segments, yields null.
        File base = new File("webroot");
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path filePath = new File(base, uri).toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            return null;
        }
        return filePath.toFile();
    }

    private BufferedImage removeTransparency(BufferedImage image) {

        int w = image.getWidth();
        int h = image.getHeight();

        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        // Because the image is drawn over a black fill, fully transparent pixels become black and
        // partly transparent ones blend toward black.
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);
        g.drawRenderedImage(image, null);
        g.dispose();

        return result;
    }

}
