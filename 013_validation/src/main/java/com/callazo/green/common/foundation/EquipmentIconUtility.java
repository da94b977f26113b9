package com.callazo.green.common.foundation;

import java.awt.image.BufferedImage;

/**
 * Icons shown for equipment in place of the one its classification gives.
 */
public class EquipmentIconUtility {

    /**
     * One equipment icon: its image, the file name the image is kept under and the name the user
     * sees for it.
     */
    public static class EquipmentIcon {
        private final BufferedImage image;
        private final String imageName;
        private final String displayName;

        public EquipmentIcon(BufferedImage image, String imageName, String displayName) {
            this.image = image;
            this.imageName = imageName;
            this.displayName = displayName;
        }

        public BufferedImage getImage() {
            return image;
        }

        public String getImageName() {
            return imageName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** The size of the placeholder an icon is drawn as while its image is not at hand. */
    private static final int ICON_SIZE = 32;

    /** The folder of the icons, below the web root (the node icons, see the core's Icon). */
    static final String ICONS_FOLDER = "_common/lvl5/skin/graphics/alticons";

    /**
     * The equipment icons there are: every PNG image of the icons folder of the web root, in name
     * order, named by its file name without ".png" (also the name shown). An image that cannot be
     * read is shown as a blank placeholder.
     */
    public static java.util.List<EquipmentIcon> getAvailableEquipmentIcons() {
        java.util.List<EquipmentIcon> icons = new java.util.ArrayList<EquipmentIcon>();
        java.io.File[] files = new java.io.File(com.callazo.green.common.CJProduct.getWebrootDir(), ICONS_FOLDER).listFiles();
        if (files == null)
            return icons;
        java.util.Arrays.sort(files);
        for (java.io.File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.toLowerCase(java.util.Locale.ROOT).endsWith(".png"))
                continue;
            BufferedImage image = null;
            try {
                image = javax.imageio.ImageIO.read(file);
            } catch (java.io.IOException e) {
                // shown as a placeholder
            }
            if (image == null)
                image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
            String imageName = name.substring(0, name.length() - 4);
            icons.add(new EquipmentIcon(image, imageName, imageName));
        }
        return icons;
    }

    /**
     * The equipment icon of the name a host chose in place of the classification's own: null for
     * no name; the available icon of that name, or else an icon of the name with a blank
     * placeholder image.
     */
    public static EquipmentIcon getEquipmentIcon(String imageName) {
        if (imageName == null || imageName.trim().isEmpty())
            return null;
        for (EquipmentIcon icon : getAvailableEquipmentIcons()) {
            if (icon.getImageName().equals(imageName))
                return icon;
        }
        return new EquipmentIcon(new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB), imageName, imageName);
    }
}
