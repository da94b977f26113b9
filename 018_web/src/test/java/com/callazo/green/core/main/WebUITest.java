/*
 * Starts the core once and, after it is up, writes test files under its webroot. These are a file
 * in a blocked system directory, a plain top-level file, and a two-pixel image saved as GIF and
 * PNG in the graphics directory. Each test then sends HTTP requests to the same server and checks
 * the status codes and headers it returns, including the blocked paths, the caching headers and
 * the licence refusals. It also checks the recoloured palettes from the colormap servlet, the
 * plain-text version page, how a tall logic image is split into parts or turned into JPEG, and
 * that colormap gives nothing for a path outside the webroot. getImage fetches a response as bytes
 * and decodes it as an image.
 */
package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web UI's filters and servlets in the root web application of the server CoreApp starts. */
class WebUITest {
    private static int port;
    /**
     * The graphics directory under the webroot, shared by the tests that add files or read the
     * lamp images.
     */
    private static File graphics;

    @BeforeAll
    static void start() throws Exception {
        port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        CoreApp.start();
        File webroot = CJProductDirectories.getWebrootDir();
        graphics = new File(webroot, "system/graphics");
        graphics.mkdirs();
        new File(webroot, "system/db").mkdirs();
        // A file under system/db, a directory the first test expects to be refused with 403.
        Files.writeString(new File(webroot, "system/db/data.txt").toPath(), "secret");
        Files.writeString(new File(webroot, "top.txt").toPath(), "top");
        // red, blue, white, black; pixel 0 red, pixel 1 blue
        IndexColorModel palette = new IndexColorModel(2, 4, new byte[]{(byte) 255, 0, (byte) 255, 0},
                new byte[]{0, 0, (byte) 255, 0}, new byte[]{0, (byte) 255, (byte) 255, 0});
        // Every sample of a new image is 0, so both pixels start as palette entry 0, red.
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, palette);
        // Sets pixel (1,0) to palette index 1, blue.
        image.getRaster().setSample(1, 0, 0, 1);
        // The same image in both formats, so colormap can be checked on a GIF palette and a PNG
        // palette.
        ImageIO.write(image, "gif", new File(graphics, "lamp.gif"));
        ImageIO.write(image, "png", new File(graphics, "lamp.png"));
    }

    @AfterAll
    static void stop() {
        CoreApp.stop();
    }

    /**
     * Reads the body as bytes because a String body would mangle the binary image; a status other
     * than 200 fails the calling test.
     */
    private static BufferedImage getImage(String path) throws Exception {
        Http http = new Http(port);
        HttpResponse<byte[]> response = http.client.send(HttpRequest.newBuilder(URI.create(http.base + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        return ImageIO.read(new ByteArrayInputStream(response.body()));
    }

    @Test
    void onlyAllowedDirectoriesAreServedUnderTheHiddenServerName() throws Exception {
        Http http = new Http(port);
        HttpResponse<String> blocked = http.get("/system/db/data.txt");
        assertEquals(403, blocked.statusCode());
        // Even a refused response carries CJServer/1.1 as its Server header.
        assertEquals("CJServer/1.1", blocked.headers().firstValue("Server").orElse(""));
        assertEquals("top", http.get("/top.txt").body());
        // a file of an allowed system directory, and an image anywhere
        Files.writeString(new File(graphics, "note.txt").toPath(), "note");
        assertEquals("note", http.get("/system/graphics/note.txt").body());
        assertEquals(200, http.get("/system/graphics/lamp.png").statusCode());
        // an encoded name is checked decoded
        assertEquals(403, http.get("/system/%64b/data.txt").statusCode());
    }

    @Test
    void imagesMayBeCachedPrivatelyForADay() throws Exception {
        HttpResponse<String> image = new Http(port).get("/system/graphics/lamp.gif");
        assertEquals("private", image.headers().firstValue("Cache-Control").orElse(""));
        // Expires is parsed from its RFC 1123 form into epoch seconds.
        long expires = java.time.ZonedDateTime.parse(image.headers().firstValue("Expires").orElseThrow(),
                java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        // Now in seconds plus 86400, one day.
        long inADay = System.currentTimeMillis() / 1000 + 24 * 60 * 60;
        // Allows two minutes between the server writing the header and this line running.
        assertTrue(Math.abs(expires - inADay) < 120, "Expires " + expires + " not a day ahead");
        // Only images get an expiry; a plain text file gets none.
        assertTrue(new Http(port).get("/top.txt").headers().firstValue("Expires").isEmpty());
    }

    @Test
    void theReportDesignerAndWebServicesAreRefusedWithoutTheirLicence() throws Exception {
        Http http = new Http(port);
        // Unlicensed features answer 401, not the 403 of a blocked path.
        assertEquals(401, http.get("/_common/reportdesigner").statusCode());
        assertEquals(401, http.get("/_common/webservices").statusCode());
        // any other path of the filter has no content
        assertEquals(404, http.get("/_common/services/EvalService").statusCode());
    }

    @Test
    void colorMapRecoloursTheGifPaletteByColourAndThePngPaletteByIndex() throws Exception {
        // In the GIF, the parameter _FF0000=_00FF00 replaces the palette colour red with green.
        // Pixel 0 becomes 0x00FF00 and pixel 1 stays blue.
        BufferedImage gif = getImage("/_common/servlet/lvl5/colormap?url=system/graphics/lamp.gif&_FF0000=_00FF00");
        // The mask drops the alpha byte that getRGB returns in the top bits.
        assertEquals(0x00FF00, gif.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, gif.getRGB(1, 0) & 0xFFFFFF);

        Http http = new Http(port);
        // In the PNG, the parameter 1=0xFFFF00 replaces palette entry 1, blue, with yellow. Pixel
        // 0 keeps entry 0, red.
        HttpResponse<String> png = http.get("/_common/servlet/lvl5/colormap?url=system/graphics/lamp.png&1=0xFFFF00");
        // Without cache=yes the recoloured image is marked no-cache.
        assertEquals("no-cache", png.headers().firstValue("Cache-Control").orElse(""));
        BufferedImage recoloured = getImage("/_common/servlet/lvl5/colormap?url=system/graphics/lamp.png&1=0xFFFF00&cache=yes");
        assertEquals(0xFF0000, recoloured.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0xFFFF00, recoloured.getRGB(1, 0) & 0xFFFFFF);
    }

    @Test
    void theVersionTestPageNamesTheProductAndItsBuild() throws Exception {
        HttpResponse<String> page = new Http(port).get("/_common/servlet/lvl5/ivutest");
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(page.body().contains("System:  " + CoreProduct.getDistName() + " "
                + com.callazo.green.common.CJProduct.getBuildVersion() + " "), page.body());
    }

    @Test
    void aLogicImageIsServedInPartsAndAsJpegToAMobileSafariWhenVeryLarge() throws Exception {
        // Logic images live under system/logic/lvl5 in the webroot; the file written here is 2000
        // by 3000 pixels.
        File logic = new File(CJProductDirectories.getWebrootDir(), "system/logic/lvl5");
        logic.mkdirs();
        // 3000 rows: red above row 1024, blue below
        BufferedImage tall = new BufferedImage(2000, 3000, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = tall.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 2000, 1024);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 1024, 2000, 3000 - 1024);
        g.dispose();
        ImageIO.write(tall, "png", new File(logic, "prog.png"));

        Http http = new Http(port);
        // The parts are 1024 rows high, so part 1 covers rows 1024 to 2047, where the blue starts.
        // Its top pixel must therefore be blue.
        HttpResponse<byte[]> part = http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/system/logic/lvl5/prog.png?pt=1")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        BufferedImage band = ImageIO.read(new ByteArrayInputStream(part.body()));
        assertEquals(1024, band.getHeight());
        assertEquals(0x0000FF, band.getRGB(0, 0) & 0xFFFFFF);
        // only the part is sent, not the whole image after it
        assertEquals(1, new String(part.body(), java.nio.charset.StandardCharsets.ISO_8859_1).split("IEND", -1).length - 1);
        // a part beyond the image is a blank pixel
        assertEquals(1, getImage("/system/logic/lvl5/prog.png?pt=3").getWidth());

        // A Mobile Safari user agent on an iPad; for this very large image it gets a JPEG instead
        // of the PNG.
        String iPad = "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
        HttpResponse<byte[]> jpeg = http.client.send(HttpRequest.newBuilder(URI.create(http.base + "/system/logic/lvl5/prog.png"))
                .header("User-Agent", iPad).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/jpeg", jpeg.headers().firstValue("Content-Type").orElse(""));
        // The JPEG keeps all 3000 rows and is not split into parts.
        assertEquals(3000, ImageIO.read(new ByteArrayInputStream(jpeg.body())).getHeight());
        // a desktop browser gets the PNG itself
        assertEquals("image/png", http.get("/system/logic/lvl5/prog.png").headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void colorMapServesNothingOutsideTheWebroot() throws Exception {
        // A copy of the lamp GIF placed one level above the webroot, where the url ../outside.gif
        // would reach if paths were not confined; the reply must be empty.
        File outside = new File(CJProductDirectories.getWebrootDir().getParentFile(), "outside.gif");
        Files.copy(new File(graphics, "lamp.gif").toPath(), outside.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        HttpResponse<String> response = new Http(port).get("/_common/servlet/lvl5/colormap?url=../outside.gif");
        assertEquals("", response.body());
    }
}
