/*
 * Rewrites the colour palette of a PNG stream while copying it from an input stream to an output
 * stream. processImage first checks the signature and then reads chunk headers one at a time. IHDR
 * and PLTE chunks are loaded whole, passed to processChunk and written back. All other chunks are
 * copied through byte by byte. processChunk records the colour type from IHDR and rewrites PLTE
 * entries using the ColorChange list. Because the colour type is shared state, IHDR must be
 * processed before PLTE. The loop ends after IEND, or when processChunk returns false.
 */
package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColorMapPngProcessor {
    /**
     * ColorChange rules set by addColorChange or setColorChanges; processChunk tries them in list
     * order.
     */
    List colorTransforms = new ArrayList();
    /**
     * PNG colour type taken from the last IHDR seen. It starts at 3, the indexed-colour type, so a
     * PLTE that arrives before any IHDR is still edited.
     */
    byte colorType = 3;
    public boolean handlesChunkType(String type){
        if(type.equals("IHDR") || type.equals("PLTE")){
            return true;
        }
        else{
            return false;
        }
    }

    public boolean processChunk(PngChunk chunk) throws IOException {
        if (chunk.isType("IHDR")){
            // Byte 9 of the IHDR data is the colour type; it follows the 4-byte width, the 4-byte
            // height and the bit depth.
            colorType = chunk.getData(9);
        }
        if (chunk.isType("PLTE")){
            if(colorType !=3) {
                throw new IOException("Can't modify this png image's palette, it does not have a color palette defined");
            }
            int index = 0;
            // Each palette entry is three bytes, so entry n starts at i = 3n. For a 6-byte
            // palette, i takes 0 and 3 while index takes 0 and 1.
            for (int i=0;i<chunk.getData().length;i= i+3){
                int red = chunk.getData(i) & 0xff;
                int green = chunk.getData(i+1) & 0xff;
                int blue = chunk.getData(i+2) & 0xff;
                Color color = new Color(red,green,blue);
                Iterator iterator = colorTransforms.iterator();
                while(iterator.hasNext()){
                    ColorChange colorTransform = (ColorChange)iterator.next();
                    // Only the first rule that matches an entry is applied, because the break
                    // skips the rest, so list order decides between overlapping rules. The
                    // int-to-byte casts keep the low eight bits: 200 is stored as the signed byte
                    // -56, which reads back as 200 under & 0xff.
                    if(colorTransform.match(index,color)){
                        chunk.setData(i,(byte)colorTransform.getNewColor().getRed());
                        chunk.setData(i+1,(byte)colorTransform.getNewColor().getGreen());
                        chunk.setData(i+2,(byte)colorTransform.getNewColor().getBlue());
                        break;
                    }
                }
                index++;
            }
        }
        // True tells processImage to keep reading chunks.
        return true;
    }

    public void addColorChange(int index, Color oldColor, Color newColor){
        colorTransforms.add(new ColorChange(index,oldColor,newColor));
    }

    public void setColorChanges(List changes){
        if (changes!=null){
            // The caller's list is assigned directly, not copied. Null becomes an empty list, so
            // the iteration in processChunk never meets null.
            colorTransforms=changes;
        }
        else{
            colorTransforms=new ArrayList(0);

        }
    }

    /**
     * Nothing is flushed or closed here, so the caller keeps ownership of both streams.
     */
    public void processImage(InputStream in, OutputStream out) throws IOException {

        boolean load = true;
        PngChunk chunk=null;
        processSignature(in,out);
        while (load){
            chunk = readChunkMetaData(in);
            if(handlesChunkType(chunk.getType())){
                readChunkData(chunk, in);
                // A false result ends the loop once this chunk has been written, leaving the rest
                // of the input unread.
                load=processChunk(chunk);
                writeChunk(out,chunk);
            }
            else{
                /*unprocessed chunks are copied straight from the input stream to the
                output stream instead of being kept in memory*/
                 if(out !=null){
                     // Raw copy: the length and type already consumed are written again, then
                     // length + 4 bytes pass through unchanged, which is the data plus its 4-byte
                     // CRC. A chunk with 10 data bytes copies 14 bytes in this loop.
                     out.write(get4bytesFromInt(chunk.getOriginalLength()));
                     out.write(chunk.type.getBytes());
                     for(int i=0;i<chunk.getOriginalLength()+4;i++){
                         int b = in.read();
                         if(b<0){
                            throw new IOException("Unexpected end of file");
                        }
                         out.write(b);                         
                     }

                 }
                
                
            }
               // IEND is never a handled type, so it goes through the raw copy above before the
               // loop stops.
               if(chunk.isType("IEND")){
                break;
            }
        }

    }

    void processSignature(InputStream in, OutputStream out) throws IOException {
        // The fixed 8-byte PNG signature in signed-byte form; any mismatch rejects the stream
        // before anything is written.
        byte[] PNG_SIG= {-119,80,78,71,13,10,26,10};
        byte[] sig=new byte[8];
        readFully(in, sig);
        for(int i=0;i<sig.length;i++){
            if (sig[i]!=PNG_SIG[i]){
                throw new IOException("Not a valid png file");
            }
        }
        if(out !=null){
            out.write(sig);
        }
    }



    /**
     * Reads the 4-byte big-endian length and then the 4-byte type. The stream is left at the chunk
     * data, so readChunkData or the raw copy must come next.
     */
    public PngChunk readChunkMetaData(InputStream in) throws IOException {
        byte[] fourBytes = new byte[4];
        PngChunk chunk = new PngChunk();
        readFully(in, fourBytes);
        chunk.setOriginalLength(getIntFrom4bytes(fourBytes));
        readFully(in, fourBytes);
        chunk.type = new String(fourBytes);
        return chunk;
    }

    /**
     * Reads exactly the recorded number of data bytes and then the 4-byte CRC, leaving the stream
     * at the next chunk header.
     */
    public void readChunkData(PngChunk chunk, InputStream in) throws IOException {
        chunk.data = new byte[chunk.getOriginalLength()] ;
        readFully(in, chunk.data);
        byte[] fourBytes = new byte[4];
        readFully(in, fourBytes);
        chunk.setOriginalCrc(getIntFrom4bytes(fourBytes));
    }

    // Reads repeat until the array is full. The stream ending before then is treated as end of file.
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length){
            int n = in.read(b, off, b.length - off);
            if (n < 0){
                throw new IOException("Unexpected end of file");
            }
            off += n;
        }
    }

    /**
     * Writes length, type, data and CRC in PNG order from the chunk's current values; with a null
     * output stream nothing is written.
     */
    public void writeChunk(OutputStream out, PngChunk chunk)throws IOException{
        if(out!=null){
            out.write(get4bytesFromInt(chunk.getLength()));
            out.write(chunk.getType().getBytes());
            out.write(chunk.getData());
            out.write(get4bytesFromInt(chunk.getCrc()));
        }
    }



    /**
     * Big-endian decode. The & 0xff masks stop sign extension, so {0, 0, 1, 2} gives 258 and {0,
     * 0, 0, -1} gives 255 rather than -1.
     */
    public static int getIntFrom4bytes(byte[] intByteBuff){
        return ((intByteBuff[0]&0xff)<<24)+((intByteBuff[1]&0xff)<<16)+((intByteBuff[2]&0xff)<<8)+(intByteBuff[3]&0xff);
    }

    /**
     * Writes into the caller's buffer, which must hold at least 4 bytes; 258 becomes {0, 0, 1, 2}.
     */
    public static void get4bytesFromInt(int intSource, byte[] buffer){
        buffer[0] = (byte)((intSource&0xff000000)>>>24);
        buffer[1] = (byte)((intSource&0x00ff0000)>>>16);
        buffer[2] = (byte)((intSource&0x0000ff00)>>>8);
        buffer[3] = (byte)(intSource&0x000000ff);
    }

    /**
     * The same big-endian encoding into a new 4-byte array, the inverse of getIntFrom4bytes.
     */
    public static  byte[] get4bytesFromInt(int intSource){
        byte[] buffer = new byte[4];
        buffer[0] = (byte) ((intSource & 0xff000000) >>> 24);
        buffer[1] = (byte) ((intSource & 0x00ff0000) >>> 16);
        buffer[2] = (byte) ((intSource & 0x0000ff00) >>> 8);
        buffer[3] = (byte) (intSource & 0x000000ff);
        return buffer;
    }


    }
