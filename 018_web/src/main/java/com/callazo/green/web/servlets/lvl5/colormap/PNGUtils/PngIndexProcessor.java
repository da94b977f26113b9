/*
 * Finds palette positions for colour changes instead of rewriting the palette. It reuses the
 * parent's streaming loop and records the colour type from IHDR. On PLTE, it sets the index of
 * each ColorChange whose old colour appears in the palette.
 */
package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class PngIndexProcessor extends ColorMapPngProcessor {

    public boolean processChunk(PngChunk chunk) throws IOException {
        if (chunk.isType("IHDR")){
            colorType = chunk.getData(9);
        }
        else if (chunk.isType("PLTE")){
            if(colorType !=3) {
                throw new IOException("Can't get this png image's palette, it does not have a color palette");
            }

            HashMap colorIndexHash = new HashMap();
            int index = 0;

            for (int i=0;i<chunk.getData().length;i= i+3){
                int red = chunk.getData(i) & 0xff;
                int green = chunk.getData(i+1) & 0xff;
                int blue = chunk.getData(i+2) & 0xff;
                Color color = new Color(red,green,blue);
                // When a colour appears twice, it keeps its first palette index, because a later
                // entry never overwrites the map.
                if(colorIndexHash.get(color.toString())==null) {
                    colorIndexHash.put(color.toString(), new Integer(index));
                }
                index++;
            }

            ColorChange colorChange;
            Integer paletteIndex;
            Iterator iterator = colorTransforms.iterator();
            while(iterator.hasNext()) {
                colorChange = (ColorChange)iterator.next();
                paletteIndex = (Integer)colorIndexHash.get(colorChange.getOldColor().toString());

                // A change whose old colour is not in the palette keeps its existing index.
                if(paletteIndex!=null){
                    colorChange.setIndex(paletteIndex.intValue());
                }

            }
            // False stops processImage right after the palette chunk is written, so the image data
            // is never read.
            return false;
        }
        return true;
    }
}
