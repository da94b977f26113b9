/*
 * Reports the width and height of an image file, plus its page count for TIFF. The result is "1",
 * width, height and pages on separate lines, or "Error Message:" plus the exception text.
 */
package zalnelix;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.codec.TiffImage;

/**
 *
 * 计算TIF、JPG的宽和高，其中TIF还返回页数
 * 
 *
 */
public class Tool_ImageSize {

 String fileName;
 String outputData;

 Tool_Token token = new Tool_Token();

 public Tool_ImageSize(String inputData) {
  fileName = token.Process_Int_to_Unicode(inputData);
 }

 public String Action() {
  outputData = "";
  try {
   float w=0;
   float h=0;
   int cntPages = 0;
   String lower = fileName.toLowerCase();
   // TIFF is detected by extension in any letter case, and its size comes from page 1 only; other
   // formats count as one page.
   if(lower.endsWith(".tif")||lower.endsWith(".tiff")){
    RandomAccessFileOrArray ra = new RandomAccessFileOrArray(fileName);
    try {
     cntPages = TiffImage.getNumberOfPages(ra);
     Image im  = TiffImage.getTiffImage(ra, 1);
     w = im.getPlainWidth();
     h = im.getPlainHeight();
    } finally {
     ra.close();
    }
   }
   else {
    Image im = Image.getInstance(fileName);
    w = im.getPlainWidth();
    h = im.getPlainHeight();
    cntPages=1;
   }
   return "1\n"+w+"\n"+h+"\n"+cntPages;
  } catch (Exception e) {
   return "Error Message:"+e.getMessage();
  }
 }
}
