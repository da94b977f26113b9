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
}
