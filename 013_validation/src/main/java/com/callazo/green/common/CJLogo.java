package com.callazo.green.common;

import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * One of the product's logos, by id. A logo whose image can't be had is a blank placeholder of the
 * logo's size.
 */
public class CJLogo {
    /** The logic builder's logo of its about box (300 x 60). */
    public static final int LOGICBUILDER_LOGO = 1;

    private final int id;

    public CJLogo(int id) {
        this.id = id;
    }

    /** The logo's image: images/logo-ID.png from the class path, or a blank 300 x 60 image. */
    public ImageIcon getImageIcon() {
        URL url = CJLogo.class.getClassLoader().getResource("images/logo-" + id + ".png");
        if (url != null)
            return new ImageIcon(url);
        return new ImageIcon(new BufferedImage(300, 60, BufferedImage.TYPE_INT_ARGB));
    }
}
