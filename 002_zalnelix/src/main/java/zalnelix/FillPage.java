/*
 * Turns a job description, encoded as newline-separated lines with comma-separated fields, into a
 * finished PDF. Action parses Buffers into page, item, form, bookmark and security settings stored
 * in this object's fields, then calls New_PDF. New_PDF opens the source PDF, or builds one from
 * blank pages, applies crop and rotation, stamps document settings, then renders each page's items
 * through the tool objects, which receive this instance. SetSign runs last, on a buffered copy,
 * when a signature is requested. Parsing depends on the shared token cursors posNewline and
 * posComma, so reads must happen in a fixed order, and Action must run before New_PDF.
 */
package zalnelix;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTransition;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class FillPage {

  /**
   * Raw job bytes given to the second constructor; Action reads them line by line through
   * token.posNewline. The no-argument constructor leaves this null, so it must be assigned before
   * Action runs.
   */
  byte[] Buffers = null;
  /**
   * Last result of Action: "1" after a successful build, or the "Error Message:" text that New_PDF
   * returns when an exception is caught.
   */
  String outputData = "";

  String m_FontsDir = "";
  String pdfFilePathName = "";
  String pdfPassword = "";
  String pdfFilePathName_Filled = "";
  String pdfPagesSelection = "";

  /**
   * Number of page entries read by Action; the per-page arrays allocated in Action all have this
   * length and are indexed by page number minus one.
   */
  int m_TotalIndexPages = 0;

  /**
   * Source page index per entry; a negative value marks a blank page and counts toward
   * m_cnt_blankpages, while any other value counts as an existing page.
   */
  int[] m_page_Old_Index;
  float[] m_page_Width;
  float[] m_page_Height;
  int[] m_Add_RotateDeg;
  float[] m_Add_Crop_L;
  float[] m_Add_Crop_R;
  float[] m_Add_Crop_B;
  float[] m_Add_Crop_T;
  String[] m_action_opens;
  String[] m_action_closes;
  /**
   * Per-page origin offsets and rotation, filled by Calculate_Page_Transiton and sized from the
   * reader's page count, so they exist only once New_PDF reaches that call.
   */
  float[] m_page_ax;
  float[] m_page_ay;
  int[] m_page_rotate;
  /**
   * Background color per page entry, used when blank pages are built; it is null when the red
   * value in the page line is negative, and then no background is painted.
   */
  Color[] m_page_backcolor;

  /**
   * Tallied in Action; when m_cnt_oldpages is 0, New_PDF builds the whole document from blank
   * pages, and m_cnt_blankpages tells it which blank page closes that document.
   */
  int m_cnt_blankpages = 0;
  int m_cnt_oldpages = 0;
  int m_total_oldpages = 0;

  /**
   * When 0, New_PDF draws the token's watermark on every page, after the drawing pass and before
   * comments and form fields are added.
   */
  int registerFlag = 0;

  /**
   * Newline-encoded document settings; Action splits it into the title, password, view,
   * presentation and output values below, but only when it is not empty.
   */
  String m_PdfInfoString = "";
  /**
   * Either newline-separated names of old form fields to remove after filling, or the sentinel
   * string compared in New_PDF, which strips all fields from the source and sets oldFormCount to
   * 0.
   */
  String m_Deleted_FieldNames = "";

  String m_str_title = "";
  String m_str_author = "";
  String m_str_subject = "";
  String m_str_keywords = "";
  String m_str_creationDate = "";
  String m_str_creator = "";
  String m_str_producer = "";
  String m_str_version = "";
  String m_str_info_last2 = "";

  String m_str_hide_pdf = "0";
  String m_str_page_info = "";
  String m_str_page_encrypt = "";
  String m_str_page_view = "";
  String m_str_password_user = "";
  String m_str_password_owner = "";
  String m_pdf_encrypt_options = "";
  String m_pdf_save_view = "";
  String m_pdf_save_present = "";
  String m_pdf_save_rotatecrop = "";
  String m_pdf_save_output = "";
  /**
   * Set from m_pdf_save_output, where 1 means on; m_str_adobe_font selects a standard font family
   * in GetAdobeFontName and stays "NO" unless the settings string supplies a value.
   */
  int m_flag_flatten_form = 0;
  int m_flag_hide_pdf_page = 0;
  String m_str_adobe_font = "NO";

  String m_pdf_save_output_tab = "";

  /**
   * Gate flags parsed from m_pdf_save_output_tab; a 1 makes New_PDF apply the matching settings
   * group through SetMoreInfo, SetPassWord, SetViewerPreferences or SetPresentEffect.
   */
  int m_flag_tab_info = 0;
  int m_flag_tab_crypt = 0;
  int m_flag_tab_view = 0;
  int m_flag_tab_present = 0;
  int m_flag_tab_rotatecrop = 0;

  /**
   * Scratch value for the type of the line being dispatched in Action; each Create_* method parses
   * the type again into its own JavaText.
   */
  int textType = 0;

  /**
   * Read from the counts line. newFormCount is never used to read lines; it only decides whether
   * New_PDF needs a second flattening pass.
   */
  int textCount, oldFormCount, newFormCount;
  String m_Form_Names[], m_Form_Values[];
  /**
   * One parsed item per input line, kept in input order; each page loop scans the whole array and
   * matches items by pageIndexNumber plus one.
   */
  JavaText[] Texts;

  int bookmarkCount = 0;
  /**
   * Brace tree whose numbers index Bookmarks; SetBookmarkTreefromString turns it into nested
   * outline maps.
   */
  String bookmarkString;
  int bookmarkOption = 0;
  Bookmark[] Bookmarks;

  int cntAttachFiles = 0;
  /**
   * Each raw comma list is stored undecoded here; its Set* method walks it later with posComma and
   * decodes each value.
   */
  String m_str_AttachFiles = "";

  int cntJS = 0;
  String m_str_JS = "";

  int cntCO = 0;
  String m_str_CO = "";
  /**
   * Field names parsed from m_str_CO in calculation order; the parallel m_CO_Refs slots start out
   * null.
   */
  String m_CO_Names[];
  PdfIndirectReference m_CO_Refs[];

  int cntSign = 0;
  String m_str_Sign = "";

  /**
   * Shared tokenizer whose posNewline and posComma cursors carry state between calls, so every
   * parse step depends on the exact order of the Token_Newline and Token_Comma calls before it.
   */
  Tool_Token token = new Tool_Token();

  /**
   * Each tool is given this instance so it can reach the fields and methods here; all of them
   * render during the page loop in New_PDF.
   */
  FillPage_New_PDFFiller newPDFFiller = new FillPage_New_PDFFiller(this);
  FillPage_New_LineArrow newLineArrowTool = new FillPage_New_LineArrow(this);
  FillPage_New_RectCircle newRectCircleTool = new FillPage_New_RectCircle(this);
  FillPage_New_Text_Field newTextFieldTool = new FillPage_New_Text_Field(this);
  FillPage_New_Check_Radio_Field newCheckRadioFieldTool = new FillPage_New_Check_Radio_Field(this);
  FillPage_New_Combo_List_Field newComboListFieldTool = new FillPage_New_Combo_List_Field(this);
  FillPage_New_PushButton_Field newPushButtonTool = new FillPage_New_PushButton_Field(this);
  FillPage_New_Comment newComentTool = new FillPage_New_Comment(this);

  /**
   * Creates an instance with no input; Buffers stays null until it is assigned.
   */
  public FillPage() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Keeps a reference to the caller's array, so the array is read only when Action runs.
   */
  public FillPage(byte[] buffers) {
    Buffers = buffers;
  }

  private void jbInit() throws Exception {
  }

  /**
   * Parses the whole job from Buffers in one fixed sequence of lines, fills the fields, then
   * returns the result of New_PDF. A parse failure such as a NumberFormatException or a short
   * substring is not caught here; it reaches the caller, because only New_PDF catches exceptions.
   */
  public String Action() {

    outputData = "";

    // Rewinds the line cursor so that a repeated call starts again at the first line; that first
    // line is read and thrown away.
    token.posNewline = 0;
    token.Token_Newline(Buffers);

    // Paths and the password arrive encoded and are converted by Process_Int_to_Unicode; numeric
    // lines are parsed directly.
    m_FontsDir = token.Process_Int_to_Unicode(token.Token_Newline(Buffers));
    pdfFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(Buffers));
    pdfPassword = token.Process_Int_to_Unicode(token.Token_Newline(Buffers));
    pdfFilePathName_Filled = token.Process_Int_to_Unicode(token.Token_Newline(Buffers));

    ///total page
    m_TotalIndexPages = Integer.parseInt(token.Token_Newline(Buffers));
    // All of these arrays share the page count; a count of 0 leaves them empty, and no page lines
    // are then read.
    m_page_Old_Index = new int[m_TotalIndexPages];
    m_page_Width = new float[m_TotalIndexPages];
    m_page_Height = new float[m_TotalIndexPages];
    m_page_backcolor = new Color[m_TotalIndexPages];
    m_Add_RotateDeg = new int[m_TotalIndexPages];
    m_Add_Crop_L = new float[m_TotalIndexPages];
    m_Add_Crop_R = new float[m_TotalIndexPages];
    m_Add_Crop_B = new float[m_TotalIndexPages];
    m_Add_Crop_T = new float[m_TotalIndexPages];
    m_action_opens = new String[m_TotalIndexPages];
    m_action_closes = new String[m_TotalIndexPages];
    for (int i = 0; i < m_TotalIndexPages; i++) {
      // Each page line has 13 comma fields: source index, background red, green and blue, added
      // rotation, width, height, added crops left, right, bottom and top, then the open and close
      // action codes.
      String cs = token.Token_Newline(Buffers);
      // posComma must be reset before each new line, because Token_Comma continues from where the
      // previous line stopped.
      token.posComma = 0;
      m_page_Old_Index[i] = Integer.parseInt(token.Token_Comma(cs));
      int rr = Integer.parseInt(token.Token_Comma(cs));
      int gg = Integer.parseInt(token.Token_Comma(cs));
      int bb = Integer.parseInt(token.Token_Comma(cs));
      m_Add_RotateDeg[i] = Integer.parseInt(token.Token_Comma(cs));
      m_page_Width[i] = Float.parseFloat(token.Token_Comma(cs));
      m_page_Height[i] = Float.parseFloat(token.Token_Comma(cs));
      m_Add_Crop_L[i] = Float.parseFloat(token.Token_Comma(cs));
      m_Add_Crop_R[i] = Float.parseFloat(token.Token_Comma(cs));
      m_Add_Crop_B[i] = Float.parseFloat(token.Token_Comma(cs));
      m_Add_Crop_T[i] = Float.parseFloat(token.Token_Comma(cs));
      m_action_opens[i] = token.Token_Comma(cs);
      m_action_closes[i] = token.Token_Comma(cs);
      // A negative red means no background; otherwise each of the three values must be 0 to 255,
      // or the Color constructor throws.
      if (rr < 0) {
        m_page_backcolor[i] = null;
      }
      else {
        m_page_backcolor[i] = new Color(rr, gg, bb);
      }
      if (m_page_Old_Index[i] < 0) {
        m_cnt_blankpages++;
      }
      else {
        m_cnt_oldpages++;
      }
    }

    // The registration flag, the settings string and the deleted-name list follow the page lines
    // in that order; the settings string stays encoded until all other lines are read.
    registerFlag = Integer.parseInt(token.Token_Newline(Buffers));
    m_PdfInfoString = token.Token_Newline(Buffers);
    m_Deleted_FieldNames = token.Process_Int_to_Unicode(token.Token_Newline(Buffers));

    // One line carries eight counts in a fixed order. Each later section is read only when its
    // count is positive, so a zero count means that section's line is absent from the input.
    String countString = token.Token_Newline(Buffers);
    token.posComma = 0;
    textCount = Integer.parseInt(token.Token_Comma(countString));
    oldFormCount = Integer.parseInt(token.Token_Comma(countString));
    newFormCount = Integer.parseInt(token.Token_Comma(countString));
    bookmarkCount = Integer.parseInt(token.Token_Comma(countString));
    cntAttachFiles = Integer.parseInt(token.Token_Comma(countString));
    cntJS = Integer.parseInt(token.Token_Comma(countString));
    cntCO = Integer.parseInt(token.Token_Comma(countString));
    cntSign = Integer.parseInt(token.Token_Comma(countString));

    // Each item line starts with its type, and the type picks the Create_* method that parses the
    // same line again from its start; a type not listed here leaves that slot null.
    if (textCount > 0) {
      Texts = new JavaText[textCount];
      String eachInsertLine;
      for (int i = 0; i < textCount; i++) {
        eachInsertLine = token.Token_Newline(Buffers);
        token.posComma = 0;
        textType = Integer.parseInt(token.Token_Comma(eachInsertLine));

        if ((textType == 0) | (textType == 1)) { //Single and Multiple Line Text
          Texts[i] = Create_Single_Multiple_Line_Text(eachInsertLine);
        }
        else if (textType == 2) { //Check Box
          Texts[i] = Create_Check_Box(eachInsertLine);
        }
        else if (textType == 3) { //Image
          Texts[i] = Create_Image(eachInsertLine);
          // Reuses an image already loaded by an earlier image item with the same path, compared
          // ignoring case, so a picture placed on many pages is read once; only earlier type 3
          // entries are checked.
          for (int j = 0; j < i; j++) {
            if (Texts[j].textType != 3) {
              continue;
            }
            if (Texts[j].image_pathname.compareToIgnoreCase(Texts[i].image_pathname) == 0) {
              Texts[i].image = Texts[j].image;
              break;
            }
          }
          // A failed load leaves the image null instead of failing the job; a later item with the
          // same path copies that null and then tries the load again.
          if (Texts[i].image == null) {
            try {
              Texts[i].image = Image.getInstance(Texts[i].image_pathname);
            }
            catch (MalformedURLException ex) {
              Texts[i].image = null;
            }
            catch (IOException ex) {
              Texts[i].image = null;
            }
            catch (BadElementException ex) {
              Texts[i].image = null;
            }
          }
        }
        else if ( (textType == 4) | (textType == 14)) { //Line,Arrow
          // Types 4 and 14 share one parser; only type 14 reads the extra curve fields.
          Texts[i] = Create_LineArrow(eachInsertLine);
        }

        else if ( (textType == 5) | (textType == 6)) {
          Texts[i] = Create_RectCircle(eachInsertLine);
        }
        else if ( (textType >= 7) && (textType <= 13)) {
          // Types 7 through 13 all go to the comment parser and are rendered in the second pass of
          // the page loop.
          Texts[i] = Create_Comment_Text(eachInsertLine);
        }
        else if (textType == 100) { //Text Field
          Texts[i] = Create_Form_Field_Text(eachInsertLine);
        }
        else if ( (textType == 101) | (textType == 102)) { //Check Box and Radio Button
          Texts[i] = Create_Form_Field_Check_Radio(eachInsertLine);
        }

        else if ( (textType == 103) | (textType == 104)) { //Combo and List Box
          Texts[i] = Create_Form_Field_Combo_List_Box(eachInsertLine);
        }

        else if (textType == 105) { //Push Button
          Texts[i] = Create_Form_Field_Push_Button(eachInsertLine);
        }

      }
    }

    if (oldFormCount > 0) {
      m_Form_Names = new String[oldFormCount];
      m_Form_Values = new String[oldFormCount];
      String css = "";
      // All existing-field pairs share a single line of alternating tokens: name, value, name,
      // value. Both halves of each pair are decoded.
      String formNameValues = token.Token_Newline(Buffers);
      token.posComma = 0;
      for (int i = 0; i < oldFormCount; i++) {
        m_Form_Names[i] = token.Token_Comma(formNameValues);
        m_Form_Values[i] = token.Token_Comma(formNameValues);
        m_Form_Names[i] = token.Process_Int_to_Unicode(m_Form_Names[i]);
        m_Form_Values[i] = token.Process_Int_to_Unicode(m_Form_Values[i]);
      }
    }

    if (bookmarkCount > 0) {
      // The bookmark section is the brace tree line, an option line, then one line per bookmark;
      // each Bookmark's array position is the number used for it in the tree.
      bookmarkString = token.Token_Newline(Buffers);
      bookmarkOption = Integer.parseInt(token.Token_Newline(Buffers));
      Bookmarks = new Bookmark[bookmarkCount];
      for (int i = 0; i < bookmarkCount; i++) {
        Bookmarks[i] = new Bookmark(token.Token_Newline(Buffers));
      }
    }

    if (cntAttachFiles > 0) {
      m_str_AttachFiles = token.Token_Newline(Buffers);
    }

    if (cntJS > 0) {
      m_str_JS = token.Token_Newline(Buffers);
    }

    if (cntCO > 0) {
      // Calculation-order names share one line; the reference array is allocated here with null
      // slots.
      m_str_CO = token.Token_Newline(Buffers);
      m_CO_Names = new String[cntCO];
      m_CO_Refs = new PdfIndirectReference[cntCO];
      token.posComma = 0;
      for (int i = 0; i < cntCO; i++) {
        m_CO_Names[i] = token.Process_Int_to_Unicode(token.Token_Comma(m_str_CO));
      }
    }

    if (cntSign > 0) {
      // Kept raw; SetSign splits and decodes it when a signature is written.
      m_str_Sign = token.Token_Newline(Buffers);
    }

    if (m_PdfInfoString.length() > 0) {
      // Encoded newlines are restored first, then the string is split into 17 lines in a fixed
      // order, and the ninth line is skipped.
      m_PdfInfoString = token.Process_Decode_NewLine(m_PdfInfoString);
      // Reusing posNewline on a different string works only because every Buffers line has already
      // been read; moving any Buffers read below this point would start it from the wrong
      // position.
      token.posNewline = 0;
      m_str_title = token.Token_Newline(m_PdfInfoString);
      m_str_author = token.Token_Newline(m_PdfInfoString);
      m_str_subject = token.Token_Newline(m_PdfInfoString);
      m_str_keywords = token.Token_Newline(m_PdfInfoString);
      m_str_creationDate = token.Token_Newline(m_PdfInfoString);
      m_str_creator = token.Token_Newline(m_PdfInfoString);
      m_str_producer = token.Token_Newline(m_PdfInfoString);
      m_str_version = token.Token_Newline(m_PdfInfoString);
      token.Token_Newline(m_PdfInfoString);
      m_str_password_user = token.Token_Newline(m_PdfInfoString);
      m_str_password_owner = token.Token_Newline(m_PdfInfoString);
      m_pdf_encrypt_options = token.Token_Newline(m_PdfInfoString);
      m_pdf_save_view = token.Token_Newline(m_PdfInfoString);
      m_pdf_save_present = token.Token_Newline(m_PdfInfoString);
      m_pdf_save_rotatecrop = token.Token_Newline(m_PdfInfoString);
      m_pdf_save_output = token.Token_Newline(m_PdfInfoString);
      // Fixed character positions are used. For "1,0,FONT" the hide flag is 1, the flatten flag is
      // 0 and the font value is "FONT"; the characters at positions 1 and 3 are ignored. A value
      // shorter than 4 characters makes substring throw.
      m_flag_hide_pdf_page = Integer.parseInt(m_pdf_save_output.substring(0, 1));
      m_flag_flatten_form = Integer.parseInt(m_pdf_save_output.substring(2, 3));
      m_str_adobe_font = m_pdf_save_output.substring(4);

      m_pdf_save_output_tab = token.Token_Newline(m_PdfInfoString);
      // Only the digits at positions 4, 6, 8, 10 and 12 are read, so the string needs at least 13
      // characters, and each digit must parse as an integer.
      m_flag_tab_info = Integer.parseInt(m_pdf_save_output_tab.substring(4, 5));
      m_flag_tab_crypt = Integer.parseInt(m_pdf_save_output_tab.substring(6, 7));
      m_flag_tab_view = Integer.parseInt(m_pdf_save_output_tab.substring(8, 9));
      m_flag_tab_present = Integer.parseInt(m_pdf_save_output_tab.substring(10, 11));
      m_flag_tab_rotatecrop = Integer.parseInt(m_pdf_save_output_tab.substring(12, 13));

    }
    // New_PDF reads every field filled above, so it must run only after this parse is complete.
    outputData = New_PDF();
    return outputData;
  }

  /**
   * Opens or builds the PDF, adjusts crop and rotation, stamps settings and items, and writes the
   * result. When new fields are to be flattened or a signature is requested, the stamper writes to
   * memory and a second pass or SetSign produces the file; otherwise the stamper writes
   * pdfFilePathName_Filled directly. Returns "1", or the error text after an exception.
   */
  public String New_PDF() {

    // Declared outside the try so the catch can close the output file if stamping fails partway.
    FileOutputStream fosFilled = null;

    try {

      ByteArrayOutputStream baos = null;
      com.lowagie.text.Document document = null;

      PdfReader reader = null;
      PdfReader readerBlank = null;

      PdfWriter writer = null;
      PdfContentByte cb = null;
      PdfContentByte cbUnder = null;
      PdfCopy copier = null;
      PdfCopyFields copyFields = null;
      PdfImportedPage page = null;

      PdfStamper stamp = null;

      AcroFields form = null;

      ArrayList bookmarks = new ArrayList();
      java.util.List listOrigin = null;

      // With no existing pages, every page is created with a PdfWriter into memory and then read
      // back, so the rest of the method can treat the result like any source PDF.
      if (m_cnt_oldpages == 0) {
        //setup new document
        int cntBlanks = 0;
        for (int i = 0; i < m_TotalIndexPages; i++) {
          if (m_page_Old_Index[i] != -1) {
            continue;
          }
          // The first blank page creates the document at that page's size; later pages change the
          // page size before newPage, so each blank page keeps its own width and height.
          if (cntBlanks == 0) {
            document = new com.lowagie.text.Document(new com.lowagie.text.Rectangle(m_page_Width[i], m_page_Height[i]));
            baos = new ByteArrayOutputStream();
            writer = PdfWriter.getInstance(document, baos);
            document.open();
          }
          else {
            document.setPageSize(new com.lowagie.text.Rectangle(m_page_Width[i], m_page_Height[i]));
            document.newPage();
          }
          cb = writer.getDirectContent();
          // off-page stroke so the blank page has content
          cb.setLineWidth(1f);
          cb.moveTo( -100f, -100f);
          cb.lineTo( -50f, -50f);
          cb.stroke();
          // Paints the background with one stroke: a horizontal line at half the page height, as
          // thick as the height plus 10, from -10 to the width plus 10. For a 612 by 792 page the
          // line lies at y 396 with width 802, covering y from -5 to 797.
          if(m_page_backcolor[i] != null) {
            cb.setColorStroke(m_page_backcolor[i]);
            cb.setLineWidth(m_page_Height[i] + 10f);
            cb.moveTo(-10f, m_page_Height[i] / 2f);
            cb.lineTo(m_page_Width[i] + 10f, m_page_Height[i] / 2f);
            cb.stroke();
          }
          cntBlanks++;
          // The document is closed on the last blank page, so baos holds complete bytes only after
          // the count of pages drawn reaches m_cnt_blankpages.
          if (cntBlanks == m_cnt_blankpages) {
            document.close();
          }
        }
        reader = new PdfReader(baos.toByteArray());
      }
      else {
        //mixed
        String filePathName = pdfFilePathName;
        // An empty password opens the file without one; otherwise the password's bytes in the
        // default charset are passed to PdfReader.
        if (pdfPassword.length() < 1) {
          reader = new PdfReader(filePathName);
        }
        else {
          reader = new PdfReader(filePathName, pdfPassword.getBytes());
        }

        // The sentinel removes every field before stamping, and zeroing oldFormCount skips the
        // filling and removal block further down.
        if (m_Deleted_FieldNames.compareTo("_pdfill_deleleted_old_form") == 0) {
          reader.removeFields();
          oldFormCount = 0;
        }
      }

      int ip, ii;
      // The existing info dictionary is fetched before stamping so that SetMoreInfo can overwrite
      // entries in it while keeping the others.
      HashMap hm = reader.getInfo();

      int cntTotalPages = reader.getNumberOfPages();
      // The source outlines are read before SetBookmarkTree replaces them, so new bookmarks can be
      // placed ahead of the existing ones.
      listOrigin = SimpleBookmark.getBookmark(reader);
      // Rotation and crop are changed in the reader before the stamper is created, so the later
      // getCropBox and getPageRotation calls see the adjusted pages.
      SetRotationcrop_EachPage(reader);

      // && binds before ||, so output is buffered when a signature is requested, or when
      // flattening is on and new fields exist. Otherwise the stamper writes straight to the file,
      // using the first character of m_str_version as the PDF version when one is given.
      if (m_flag_flatten_form == 1 && newFormCount > 0 || cntSign > 0) {
        baos = new ByteArrayOutputStream();
        stamp = new PdfStamper(reader, baos);
      }
      else {
        if (m_str_version.length() > 0) {
          stamp = new PdfStamper(reader, fosFilled = new FileOutputStream(pdfFilePathName_Filled), m_str_version.charAt(0));
        }
        else {
          stamp = new PdfStamper(reader, fosFilled = new FileOutputStream(pdfFilePathName_Filled));
        }
        // Encryption is set only on a stamper that writes the final file; on the buffered path it
        // is set in the second pass, and not at all when SetSign writes the file.
        if (m_flag_tab_crypt == 1) {
          SetPassWord(stamp, m_pdf_encrypt_options);
        }
      }
      // Info, viewer and presentation settings depend on their tab flags; bookmarks, attachments
      // and scripts depend on their counts instead.
      if (m_flag_tab_info == 1) {
        SetMoreInfo(stamp, hm);
      }
      if (m_flag_tab_view == 1) {
        SetViewerPreferences(stamp, m_pdf_save_view);
      }
      if (m_flag_tab_present == 1) {
        SetPresentEffect(stamp, cntTotalPages);
      }

      if (bookmarkCount > 0) {
        SetBookmarkTree(stamp, listOrigin);
      }

      if (cntAttachFiles > 0) {
        SetAttachedFiles(stamp);
      }

      if (cntJS > 0) {
        SetJavaScripts(stamp);
      }

      // Old fields are filled first, then the listed names are removed, and flattening is switched
      // on when requested; all of this happens before the page loop adds new fields.
      if (oldFormCount > 0) {
        form = stamp.getAcroFields();
        for (int i = 0; i < oldFormCount; i++) {
          form.setField(m_Form_Names[i], m_Form_Values[i]);
        }
        if (m_Deleted_FieldNames.length() > 0) {
          // The name list is read line by line until the cursor passes its end; posNewline can be
          // rewound here because Action has finished reading Buffers.
          token.posNewline = 0;
          String csName;
          while (token.posNewline < m_Deleted_FieldNames.length()) {
            csName = token.Token_Newline(m_Deleted_FieldNames);
            form.removeField(csName);
          }
        }
        if (m_flag_flatten_form == 1) {
          stamp.setFormFlattening(true);
        }
      }

      // Must follow SetRotationcrop_EachPage, so that the offsets use each page's rotation after
      // the added degrees.
      Calculate_Page_Transiton(reader);

      // Each page gets three passes over all items in a fixed order: drawings, then comments, then
      // new form fields, with the optional watermark between the first and second passes.
      for (ip = 1; ip <= cntTotalPages; ip++) {
        cb = stamp.getOverContent(ip);
        cbUnder = stamp.getUnderContent(ip);
        reader.getPageRotation(ip);
        float ax = this.m_page_ax[ip - 1];
        float ay = this.m_page_ay[ip - 1];

        // Hides the original content by filling white over the content layer, 100 units beyond
        // every edge of the stored page size, before any new item on that page is drawn.
        if (m_flag_hide_pdf_page == 1) {
          cb.setColorFill(Color.white);
          cb.rectangle( -100, -100, m_page_Width[ip - 1] + 200, m_page_Height[ip - 1] + 200);
          cb.fill();
        }

        for (ii = 0; ii < textCount; ii++) { // Draw new items
          // pageIndexNumber is zero-based, while ip counts pages from 1.
          if (ip != Texts[ii].pageIndexNumber + 1) {
            continue;
          }

          if (Texts[ii].textType == 0) { //TextLine
            newPDFFiller.Add_SingleLine(stamp, Texts[ii]);
          }
          else if (Texts[ii].textType == 1) { //Multiple Lines
            newPDFFiller.Add_Multiple_Line(stamp, Texts[ii]);
          }
          else if (Texts[ii].textType == 2) { //Check Box
            newPDFFiller.Add_Check_Box(stamp, Texts[ii]);
          }
          else if (Texts[ii].textType == 3) { //Image
            newPDFFiller.Add_Image(stamp, Texts[ii]);
          }
          else if (Texts[ii].textType == 4) { //Line,Arrow
            newLineArrowTool.Add_LineArrow(stamp, Texts[ii]);
          }
          else if ( (Texts[ii].textType == 14) && (Texts[ii].curve_type != 8)) { //Curve
            newLineArrowTool.Add_Curve(stamp, Texts[ii]);
          }

          else if ( (Texts[ii].textType == 5) | (Texts[ii].textType == 6)) {
            newRectCircleTool.Add_RectCircle(stamp, Texts[ii]);
          }

        }

        if (registerFlag == 0) {
          // The watermark call receives this page's ax and ay offsets from
          // Calculate_Page_Transiton.
          token.Add_PDFill_Watermark(reader, cb, ip, ax, ay);
        }

        for (ii = 0; ii < textCount; ii++) {
          if (ip != Texts[ii].pageIndexNumber + 1) {
            continue;
          }
          if ( (Texts[ii].textType >= 7) && (Texts[ii].textType <= 13)) {
            newComentTool.Add_Comment(stamp, Texts[ii]);
          }
          if ( (Texts[ii].textType == 14) && (Texts[ii].curve_type == 8)) {
            newComentTool.Add_Comment(stamp, Texts[ii]);
          }
        }

        for (ii = 0; ii < textCount; ii++) {
          if (ip != Texts[ii].pageIndexNumber + 1) {
            continue;
          }
          if (Texts[ii].textType == 100) {
            newTextFieldTool.Add_Form_Field_TextField(stamp, Texts[ii]);
          }
          // These field kinds are added only while form_used_flag is 0;
          // Create_Form_Field_Check_Radio sets it to 0 explicitly.
          if ( ( (Texts[ii].textType == 101) | (Texts[ii].textType == 102)) && (Texts[ii].form_used_flag == 0)) { //Check Box and Radio Button
            newCheckRadioFieldTool.Add_Form_Field_Check_Radio(stamp, Texts[ii]);
          }
          if ( ( (Texts[ii].textType == 103) | (Texts[ii].textType == 104)) && (Texts[ii].form_used_flag == 0)) { //Combo and List Box
            newComboListFieldTool.Add_Form_Field_TextField(stamp, Texts[ii]);
          }
          if ( (Texts[ii].textType == 105) && (Texts[ii].form_used_flag == 0)) { //Push Button
            newPushButtonTool.Add_Form_Field_PushButton(stamp, Texts[ii]);
          }

        }
      }

      if (cntCO > 0) {

        // Calculation-order references are appended to any existing /CO array, in m_CO_Names
        // order. Only new single text fields fill m_CO_Refs; names without one are skipped.
        // Nothing is added when the document has no AcroForm.
        PdfDictionary catalog = reader.getCatalog();
        PdfDictionary acro = catalog.getAsDict(PdfName.ACROFORM);
        if (acro != null) {
          PdfArray co = acro.getAsArray(PdfName.CO);
          if (co == null) {
            co = new PdfArray();
             acro.put(PdfName.CO,co);
          }
          for (int i = 0; i < cntCO; i++) {
            if (m_CO_Refs[i] != null) co.add(m_CO_Refs[i]);
          }
        }
      }

      for (ip = 1; ip <= cntTotalPages; ip++) {
        // "NO:0000" means no action. A null result from GetPdfAction sets nothing, and indexing by
        // ip - 1 requires the action arrays to cover every reader page.
        if (m_action_opens[ip - 1].compareTo("NO:0000") != 0) {
          PdfAction ac = token.GetPdfAction(m_action_opens[ip - 1], stamp.getWriter());
          if (ac != null) {
            stamp.setPageAction(PdfWriter.PAGE_OPEN, ac, ip);
          }
        }
        if (m_action_closes[ip - 1].compareTo("NO:0000") != 0) {
          PdfAction ac = token.GetPdfAction(m_action_closes[ip - 1], stamp.getWriter());
          if (ac != null) {
            stamp.setPageAction(PdfWriter.PAGE_CLOSE, ac, ip);
          }
        }
      }

      // Closing the stamper writes the output, either to the file or to baos.
      stamp.close();

      // Second pass: the buffered result is read again and stamped with flattening forced on,
      // which flattens the fields added in the first pass. It writes to a fresh buffer when a
      // signature follows; otherwise it writes to the file, with optional encryption.
      if (m_flag_flatten_form == 1 && newFormCount > 0) {
        reader = new PdfReader(baos.toByteArray());
        if (cntSign > 0) {
          baos = new ByteArrayOutputStream();
          stamp = new PdfStamper(reader, baos);
        }
        else {
          if (m_str_version.length() > 0) {
            stamp = new PdfStamper(reader, fosFilled = new FileOutputStream(pdfFilePathName_Filled), m_str_version.charAt(0));
          }
          else {
            stamp = new PdfStamper(reader, fosFilled = new FileOutputStream(pdfFilePathName_Filled));
          }
          if (m_flag_tab_crypt == 1) {
            SetPassWord(stamp, m_pdf_encrypt_options);
          }
        }

        stamp.setFormFlattening(true);
        stamp.close();
      }

      if (cntSign > 0) {
        // baos now holds the last buffered pass, which SetSign signs into the output file.
        SetSign(baos);
      }

      return "1";

    }
    catch (Exception e) {
      // The exception is turned into returned text instead of being thrown; the output stream is
      // closed if it was opened, and the file is left where it is.
      if (fosFilled != null) {
        try {
          fosFilled.close();
        }
        catch (IOException ex) {}
      }
      return "Error Message:" + e.getMessage();
    }

  }

  /**
   * For each reader page, stores the lower-left offset of the visible area as seen after rotation,
   * minus the added crops, in m_page_ax and m_page_ay, and the rotation in m_page_rotate. With
   * rotation 0, a crop box left of 40 and bottom of 50, and added crops L 10 and B 5, ax is 30 and
   * ay is 45. Rotations other than 0, 90, 180 and 270 leave both offsets at 0.
   */
  public void Calculate_Page_Transiton(PdfReader reader) {

    int cntTotalPages = reader.getNumberOfPages();
    m_page_ax = new float[cntTotalPages];
    m_page_ay = new float[cntTotalPages];
    m_page_rotate = new int[cntTotalPages];

    float ax, ay;
    for (int ip = 1; ip <= cntTotalPages; ip++) {
      ax = 0;
      ay = 0;
      int rotate = reader.getPageRotation(ip);
      if (rotate == 0) {
        ax = reader.getCropBox(ip).getLeft();
        ay = reader.getCropBox(ip).getBottom();
        ax -= m_Add_Crop_L[ip - 1];
        ay -= m_Add_Crop_B[ip - 1];
      }
      else if (rotate == 90) {
        // At 90 degrees the x offset comes from the crop bottom and the y offset from the gap
        // between the page width and the crop right, each reduced by the added crop on that side.
        ax = reader.getCropBox(ip).getBottom();
        ay = reader.getPageSize(ip).getWidth() - reader.getCropBox(ip).getRight();
        ax -= m_Add_Crop_B[ip - 1];
        ay -= m_Add_Crop_R[ip - 1];
      }
      else if (rotate == 180) {
        // At 180 degrees both offsets are gaps to the far edges: for a 612 by 792 page with crop
        // right 600 and top 780, and added crops R 2 and T 3, ax is 12 - 2 = 10 and ay is 12 - 3 =
        // 9.
        ax = reader.getPageSize(ip).getWidth() - reader.getCropBox(ip).getRight();
        ay = reader.getPageSize(ip).getHeight() - reader.getCropBox(ip).getTop();
        ax -= m_Add_Crop_R[ip - 1];
        ay -= m_Add_Crop_T[ip - 1];

      }
      else if (rotate == 270) {
        // At 270 degrees the x offset is the gap between the page height and the crop top, and the
        // y offset is the crop left.
        ax = reader.getPageSize(ip).getHeight() - reader.getCropBox(ip).getTop();
        ay = reader.getCropBox(ip).getLeft();
        ax -= m_Add_Crop_T[ip - 1];
        ay -= m_Add_Crop_L[ip - 1];
      }
      this.m_page_ax[ip - 1] = ax;
      this.m_page_ay[ip - 1] = ay;
      this.m_page_rotate[ip - 1] = rotate;
    }

  }

  /**
   * Reads a 9-character option string: a first digit of 1 selects 128-bit encryption, and each of
   * the other 8 characters maps in order to one permission, which is granted unless the character
   * is '0'. For "110100000", use128 is true and the permissions are printing and copy. Exceptions
   * from parsing or setEncryption are caught here, so New_PDF goes on and writes the document.
   */
  public void SetPassWord(PdfStamper stamp, String m_pdf_encrypt_options) {

    if (this.m_pdf_encrypt_options.length() != 9) {
      return;
    }

    try {
      int m_encrypt_128 = Integer.parseInt(m_pdf_encrypt_options.substring(0, 1));
      boolean use128 = false;
      if (m_encrypt_128 == 1) {
        use128 = true;
      }
      String optionStr = m_pdf_encrypt_options.substring(1);
      int[] permit = {
          com.lowagie.text.pdf.PdfWriter.ALLOW_PRINTING,
          com.lowagie.text.pdf.PdfWriter.ALLOW_MODIFY_CONTENTS,
          com.lowagie.text.pdf.PdfWriter.ALLOW_COPY,
          com.lowagie.text.pdf.PdfWriter.ALLOW_MODIFY_ANNOTATIONS,
          com.lowagie.text.pdf.PdfWriter.ALLOW_FILL_IN,
          com.lowagie.text.pdf.PdfWriter.ALLOW_SCREENREADERS,
          com.lowagie.text.pdf.PdfWriter.ALLOW_ASSEMBLY,
          com.lowagie.text.pdf.PdfWriter.ALLOW_DEGRADED_PRINTING,
      };

      int permissions = 0;
      for (int k = 0; k < optionStr.length(); k++) {
        // Index k pairs character k of optionStr with permit[k]; any character other than '0'
        // turns the permission on.
        permissions |= (optionStr.charAt(k) == '0') ? 0 : permit[k];
      }
      stamp.setEncryption(use128, m_str_password_user, m_str_password_owner, permissions);
    }
    catch (Exception e) {}

  }

  /**
   * With no settings string, only Creator and Producer receive fixed strings. Otherwise seven
   * entries are replaced from the parsed settings, and keys not written here keep their source
   * values from hm.
   */
  public void SetMoreInfo(PdfStamper stamp, HashMap hm) {

    if (m_PdfInfoString.length() == 0) {
      hm.put("Creator", "Sample Form Filler 8.0");
      hm.put("Producer", "Sample Form Filler 8.0");
    }
    else {
      hm.put("Title", m_str_title);
      hm.put("Author", m_str_author);
      hm.put("Subject", m_str_subject);
      hm.put("Keywords", m_str_keywords);
      hm.put("CreationDate", m_str_creationDate);
      hm.put("Creator", m_str_creator);
      hm.put("Producer", m_str_producer);
    }
    stamp.setMoreInfo(hm);

  }

  /**
   * Expects exactly 8 digits: page layout, page mode, hide toolbar, hide menubar, hide window UI,
   * fit window, center window, and the mode for leaving full screen. For "20100011" this sets
   * two-column-left layout, no panel, hidden toolbar, centered window and outlines after full
   * screen. A non-digit throws to New_PDF, and a digit outside the listed values adds no flag.
   */
  public void SetViewerPreferences(PdfStamper stamp, String m_pdf_save_view) {

    if (m_pdf_save_view.length() != 8) {
      return;
    }
    int pref1 = Integer.parseInt(m_pdf_save_view.substring(0, 1));
    int pref2 = Integer.parseInt(m_pdf_save_view.substring(1, 2));
    int pref3 = Integer.parseInt(m_pdf_save_view.substring(2, 3));
    int pref4 = Integer.parseInt(m_pdf_save_view.substring(3, 4));
    int pref5 = Integer.parseInt(m_pdf_save_view.substring(4, 5));
    int pref6 = Integer.parseInt(m_pdf_save_view.substring(5, 6));
    int pref7 = Integer.parseInt(m_pdf_save_view.substring(6, 7));
    int pref8 = Integer.parseInt(m_pdf_save_view.substring(7));

    int viewPrefer = 0;
    if (pref1 == 0) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageLayoutSinglePage;
    }
    else if (pref1 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageLayoutOneColumn;
    }
    else if (pref1 == 2) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageLayoutTwoColumnLeft;
    }
    else if (pref1 == 3) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageLayoutTwoColumnRight;
    }

    if (pref2 == 0) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageModeUseNone;
    }
    else if (pref2 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageModeUseOutlines;
    }
    else if (pref2 == 2) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageModeUseThumbs;
    }
    else if (pref2 == 3) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.PageModeFullScreen;
    }
    if (pref3 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.HideToolbar;
    }
    if (pref4 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.HideMenubar;
    }
    if (pref5 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.HideWindowUI;
    }
    if (pref6 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.FitWindow;
    }
    if (pref7 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.CenterWindow;
    }
    if (pref8 == 0) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.NonFullScreenPageModeUseNone;
    }
    else if (pref8 == 1) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.NonFullScreenPageModeUseOutlines;
    }
    else if (pref8 == 2) {
      viewPrefer |= com.lowagie.text.pdf.PdfWriter.NonFullScreenPageModeUseThumbs;
    }
    stamp.setViewerPreferences(viewPrefer);
  }

  /**
   * Reads three comma values: transition time, an option index and the display duration per page.
   * The index is translated by the chain below, and an index outside 0 to 15 leaves type 0. The
   * same transition and duration are then set on every page.
   */
  public void SetPresentEffect(PdfStamper stamp, int cntTotalPages) {

    if (m_pdf_save_present.length() < 1) {
      return;
    }

    token.posComma = 0;
    int flagTRANS_TIME = Integer.parseInt(token.Token_Comma(m_pdf_save_present));
    int flagTRANS_TYPE = Integer.parseInt(token.Token_Comma(m_pdf_save_present));
    int flagDISPLAYTIME = Integer.parseInt(token.Token_Comma(m_pdf_save_present));
    // maps the option index to a PdfTransition type
    int type = 0;
    if (flagTRANS_TYPE == 0) {
      type = 6;
    }
    else if (flagTRANS_TYPE == 1) {
      type = 5;
    }
    else if (flagTRANS_TYPE == 2) {
      type = 11;
    }
    else if (flagTRANS_TYPE == 3) {
      type = 16;
    }
    else if (flagTRANS_TYPE == 4) {
      type = 13;
    }
    else if (flagTRANS_TYPE == 5) {
      type = 7;
    }
    else if (flagTRANS_TYPE == 6) {
      type = 14;
    }
    else if (flagTRANS_TYPE == 7) {
      type = 9;
    }
    else if (flagTRANS_TYPE == 8) {
      type = 8;
    }
    else if (flagTRANS_TYPE == 9) {
      type = 10;
    }
    else if (flagTRANS_TYPE == 10) {
      type = 4;
    }
    else if (flagTRANS_TYPE == 11) {
      type = 2;
    }
    else if (flagTRANS_TYPE == 12) {
      type = 3;
    }
    else if (flagTRANS_TYPE == 13) {
      type = 1;
    }
    else if (flagTRANS_TYPE == 14) {
      type = 15;
    }
    else if (flagTRANS_TYPE == 15) {
      type = 12;
    }

    // flagTRANS_TIME becomes the transition's own duration, while flagDISPLAYTIME is set
    // separately as how long each page is shown.
    PdfTransition pdftrans = new PdfTransition(type, flagTRANS_TIME);

    for (int i = 1; i <= cntTotalPages; i++) {
      stamp.setDuration(flagDISPLAYTIME, i);
      stamp.setTransition(pdftrans, i);
    }
  }

  /**
   * First adds the extra rotation to each page whose added degrees are positive, passing the sum
   * as it is (270 plus 180 gives 450). Then it shrinks every crop box by the four added margins: a
   * box of 0,0,612,792 with L 10, R 20, B 5 and T 15 becomes 10,5,592,777. Indexing by page minus
   * one requires the added-crop arrays to cover every reader page.
   */
  public void SetRotationcrop_EachPage(PdfReader reader) {

    int iPage;
    int cntPages = reader.getNumberOfPages();
    for (iPage = 1; iPage <= cntPages; iPage++) {
      if (this.m_Add_RotateDeg[iPage - 1] <= 0) {
        continue;
      }
      int rot_deg = reader.getPageRotation(iPage);
      Wang.SetRotation(reader, iPage, rot_deg + m_Add_RotateDeg[iPage - 1]);
    }

    for (iPage = 1; iPage <= cntPages; iPage++) {
      Rectangle rectCrop = reader.getCropBox(iPage);
      float llx = rectCrop.getLeft();
      float lly = rectCrop.getBottom();
      float urx = rectCrop.getRight();
      float ury = rectCrop.getTop();
      llx += m_Add_Crop_L[iPage - 1];
      lly += m_Add_Crop_B[iPage - 1];
      urx -= m_Add_Crop_R[iPage - 1];
      ury -= m_Add_Crop_T[iPage - 1];

      Rectangle cropBox = new Rectangle(llx, lly, urx, ury);
      Wang.SetCropBox(reader, iPage, cropBox);
    }

  }

  /**
   * Parses a type 0 or 1 text line; the token order here defines the line format, so a field can
   * be added or moved only by changing this sequence and the input together.
   */
  public JavaText Create_Single_Multiple_Line_Text(String textLineTmp) {

    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color = new Color(font_r, font_g, font_b);
    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    // A negative red value gives a null white-out or highlight color; the font, border and stroke
    // colors are always built, so their values must be 0 to 255.
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }
    int bh_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bh_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bh_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bh_r < 0) {
      javaText.color_highlight = null;
    }
    else {
      javaText.color_highlight = new Color(bh_r, bh_g, bh_b);
    }
    int brr = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bgg = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bbb = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color_border = new Color(brr, bgg, bbb);

    javaText.boldFlag = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.underLine = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.strikeThrough = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEncode = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEnbed = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.underContent = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.rightToLeft = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.textAlignVertical = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.check_draw_shape = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.border_Style_str = token.Token_Comma(textLineTmp);

    javaText.stroke_type = Integer.parseInt(token.Token_Comma(textLineTmp));
    int rs = Integer.parseInt(token.Token_Comma(textLineTmp));
    int gs = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bs = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color_stroke = new Color(rs, gs, bs);

    javaText.fontSize = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.color_hightlight_trans = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.color_trans = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.border_size = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.rotate_deg = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.stoke_percent_font = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.x_Margin1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x_Margin2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y_Margin1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y_Margin2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    // The last character of the font value is the style digit and the character before it a
    // separator: for "font.ttf;2" fontFileName is "font.ttf" and styleFlag is 2. A value shorter
    // than 2 characters makes substring throw.
    String fontFile_style = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    int lenTmp = fontFile_style.length();
    javaText.fontFileName = fontFile_style.substring(0, lenTmp - 2);
    javaText.styleFlag = Integer.parseInt(fontFile_style.substring(lenTmp - 1));

    javaText.url_string = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    // action_string is stored without Process_Int_to_Unicode, unlike the URL and the text.
    javaText.action_string = token.Token_Comma(textLineTmp);

    javaText.y0 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.x1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.lineSpacing = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.firstLineIndent = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.textAlign = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    return javaText;
  }

  /**
   * Parses a type 2 check-box drawing: shape, layer, two colors, the x1, y1 position, size,
   * transparency, URL and action, in that order.
   */
  public JavaText Create_Check_Box(String textLineTmp) {

    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.check_draw_shape = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.underContent = Integer.parseInt(token.Token_Comma(textLineTmp));

    int font_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color = new Color(font_r, font_g, font_b);
    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    javaText.x1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.fontSize = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.color_trans = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.url_string = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;

  }

  /**
   * Lines of type 4 stop after points_string. Type 14 curves go on to read rotation, transparency,
   * point count, close flag, curve type, cloud flag and action, then one x, y, flag triple per
   * point, then the read-only flag, two margins and three decoded strings.
   */
  public JavaText Create_LineArrow(String textLineTmp) {

    JavaText javaText = new JavaText();

    token.posComma = 0;

    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));
    int brr = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bgg = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bbb = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (brr < -1) {
      javaText.color_border = null;
    }
    else {
      javaText.color_border = new Color(brr, bgg, bbb);
    }
    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.arrow_style_begin = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.arrow_style_end = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.arrow_size_begin = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.arrow_size_end = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.underContent = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.border_size = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.x1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.color_trans = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.points_string = token.Token_Comma(textLineTmp);

    if (javaText.textType != 14) {
      return javaText;
    }

    javaText.rotate_deg = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.color_hightlight_trans = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.curve_points_count = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.curve_close_flag = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.curve_type = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.cloud_Inside = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.action_string = token.Token_Comma(textLineTmp);

    // The point arrays get 5 spare slots beyond the count: a count of 3 gives arrays of 8, where
    // only the first 3 entries are read from the line and the rest stay 0.
    javaText.curve_points_X = new float[javaText.curve_points_count + 5];
    javaText.curve_points_Y = new float[javaText.curve_points_count + 5];
    javaText.curve_flags = new int[javaText.curve_points_count+5];
    for (int i = 0; i < javaText.curve_points_count; i++) {
      javaText.curve_points_X[i] = Float.parseFloat(token.Token_Comma(textLineTmp));
      javaText.curve_points_Y[i] = Float.parseFloat(token.Token_Comma(textLineTmp));
      javaText.curve_flags[i] = Integer.parseInt(token.Token_Comma(textLineTmp));
    }

    javaText.form_op_readonly = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.x_Margin1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x_Margin2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_name = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_tooltip = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    return javaText;
  }

  /**
   * Parses types 5 and 6: border and background colors, style, layer, underline and shape flags,
   * border size, rotation, font size, two x margins, the x1 to y2 box, transparency and action.
   */
  public JavaText Create_RectCircle(String textLineTmp) {

    JavaText javaText = new JavaText();

    token.posComma = 0;

    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));
    int brr = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bgg = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bbb = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (brr < -1) {
      javaText.color_border = null;
    }
    else {
      javaText.color_border = new Color(brr, bgg, bbb);
    }
    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.underContent = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.underLine = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.check_draw_shape = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.border_size = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.rotate_deg = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.fontSize = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.x_Margin1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x_Margin2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.x1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.color_trans = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;
  }

  /**
   * Parses a type 3 image line; the image itself is loaded in Action after this returns, using the
   * decoded image_pathname.
   */
  public JavaText Create_Image(String textLineTmp) {

    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }
    javaText.underContent = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.x1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.rotate_deg = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.url_string = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.image_pathname = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;
  }

  /**
   * Parses comment types 7 to 13: two optional colors, style and visibility flags, arrow styles,
   * sizes, four margins, the x1 to y2 box, then decoded text, name and tooltip.
   */
  public JavaText Create_Comment_Text(String textLineTmp) {

    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));

    int border_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (border_r < 0) {
      javaText.color_border = null;
    }
    else {
      javaText.color_border = new Color(border_r, border_g, border_b);
    }
    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }
    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_readonly = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_visible = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.arrow_style_begin = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.arrow_style_end = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.border_size = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.color_hightlight_trans = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.x_Margin1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x_Margin2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y_Margin1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y_Margin2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y1 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.x2 = Float.parseFloat(token.Token_Comma(textLineTmp));
    javaText.y2 = Float.parseFloat(token.Token_Comma(textLineTmp));

    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_name = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_tooltip = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    return javaText;
  }

  /**
   * Parses a type 100 text field. form_fields_count and form_text_multi follow the page number,
   * and the option flags come in a fixed order from visibility to file select.
   */
  public JavaText Create_Form_Field_Text(String textLineTmp) {
    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.form_fields_count = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_text_multi = Integer.parseInt(token.Token_Comma(textLineTmp));

    int font_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color = new Color(font_r, font_g, font_b);

    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    int border_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color_border = new Color(border_r, border_g, border_b);

    javaText.textAlign = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.form_maxlen = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.form_visible = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEncode = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEnbed = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_readonly = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_scrolllongtext = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_password = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_required = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_nospellcheck = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_fileselect = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));

    // Sizes and coordinates arrive as integers in thousandths, so 12500 becomes 12.5 and 72000
    // becomes 72.0; rotate_deg is read as a whole number and not scaled.
    javaText.fontSize = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.border_size = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.rotate_deg = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.x1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.x2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;

    javaText.form_name = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_default_value = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_tooltip = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    String fontFile_style = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    int lenTmp = fontFile_style.length();
    javaText.fontFileName = fontFile_style.substring(0, lenTmp - 2);
    javaText.styleFlag = Integer.parseInt(fontFile_style.substring(lenTmp - 1));
    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;
  }

  /**
   * Parses a type 105 push button; it has no alignment, max length or default value, and its
   * tooltip comes after the caption text.
   */
  public JavaText Create_Form_Field_Push_Button(String textLineTmp) {
    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));

    int font_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color = new Color(font_r, font_g, font_b);

    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    int border_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color_border = new Color(border_r, border_g, border_b);

    javaText.form_visible = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEncode = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEnbed = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_readonly = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_required = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.fontSize = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.border_size = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.rotate_deg = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.x1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.x2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;

    javaText.form_name = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    String fontFile_style = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    int lenTmp = fontFile_style.length();
    javaText.fontFileName = fontFile_style.substring(0, lenTmp - 2);
    javaText.styleFlag = Integer.parseInt(fontFile_style.substring(lenTmp - 1));

    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    javaText.form_tooltip = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;
  }

  /**
   * Parses types 103 and 104; the item and export lists are each read as one decoded token, with
   * form_combo_edit right after the page number.
   */
  public JavaText Create_Form_Field_Combo_List_Box(String textLineTmp) {
    JavaText javaText = new JavaText();

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.form_combo_edit = Integer.parseInt(token.Token_Comma(textLineTmp));

    int font_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color = new Color(font_r, font_g, font_b);

    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    int border_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color_border = new Color(border_r, border_g, border_b);

    javaText.textAlign = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.form_visible = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEncode = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.fontEnbed = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_readonly = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_required = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.fontSize = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.border_size = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.rotate_deg = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.x1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.x2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;

    javaText.form_name = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_tooltip = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    String fontFile_style = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    int lenTmp = fontFile_style.length();
    javaText.fontFileName = fontFile_style.substring(0, lenTmp - 2);
    javaText.styleFlag = Integer.parseInt(fontFile_style.substring(lenTmp - 1));

    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    javaText.form_combo_items = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.form_combo_exports = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;

  }

  /**
   * Parses types 101 and 102. form_used_flag starts at 0, which lets the page loop add the field;
   * form_CheckAllValue comes before the caption text.
   */
  public JavaText Create_Form_Field_Check_Radio(String textLineTmp) {
    JavaText javaText = new JavaText();
    javaText.form_used_flag = 0;

    token.posComma = 0;
    javaText.textType = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.pageIndexNumber = Integer.parseInt(token.Token_Comma(textLineTmp));

    int font_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int font_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color = new Color(font_r, font_g, font_b);

    int bk_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int bk_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    if (bk_r < 0) {
      javaText.color_white_out = null;
    }
    else {
      javaText.color_white_out = new Color(bk_r, bk_g, bk_b);
    }

    int border_r = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_g = Integer.parseInt(token.Token_Comma(textLineTmp));
    int border_b = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.color_border = new Color(border_r, border_g, border_b);

    javaText.check_draw_shape = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_visible = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_readonly = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_op_required = Integer.parseInt(token.Token_Comma(textLineTmp));
    javaText.form_button_allow_unchecked = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.border_style = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.fontSize = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.border_size = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.rotate_deg = Integer.parseInt(token.Token_Comma(textLineTmp));

    javaText.x1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y1 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.x2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;
    javaText.y2 = Integer.parseInt(token.Token_Comma(textLineTmp)) / 1000f;

    javaText.form_name = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    javaText.form_CheckAllValue = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    javaText.textString = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));

    javaText.form_tooltip = token.Process_Int_to_Unicode(token.Token_Comma(textLineTmp));
    javaText.action_string = token.Token_Comma(textLineTmp);

    return javaText;
  }

  /**
   * Maps the font setting and styleFlag to a standard font name: 0 regular, 1 bold, 2 oblique or
   * italic, 3 both, for the Courier, Helvetica and Times families. Symbol and ZapfDingbats ignore
   * the style. Any other setting, or a style outside 0 to 3, falls back to TIMES_ROMAN.
   */
  public String GetAdobeFontName(JavaText javaText) {

    if (this.m_str_adobe_font.compareTo("ADOBE COURIER") == 0) {
      if (javaText.styleFlag == 0) {
        return BaseFont.COURIER;
      }
      if (javaText.styleFlag == 1) {
        return BaseFont.COURIER_BOLD;
      }
      if (javaText.styleFlag == 2) {
        return BaseFont.COURIER_OBLIQUE;
      }
      if (javaText.styleFlag == 3) {
        return BaseFont.COURIER_BOLDOBLIQUE;
      }
    }
    else if (this.m_str_adobe_font.compareTo("ADOBE HELVETICA") == 0) {
      if (javaText.styleFlag == 0) {
        return BaseFont.HELVETICA;
      }
      if (javaText.styleFlag == 1) {
        return BaseFont.HELVETICA_BOLD;
      }
      if (javaText.styleFlag == 2) {
        return BaseFont.HELVETICA_OBLIQUE;
      }
      if (javaText.styleFlag == 3) {
        return BaseFont.HELVETICA_BOLDOBLIQUE;
      }
    }
    else if (this.m_str_adobe_font.compareTo("ADOBE TIMES ROMAN") == 0) {
      if (javaText.styleFlag == 0) {
        return BaseFont.TIMES_ROMAN;
      }
      if (javaText.styleFlag == 1) {
        return BaseFont.TIMES_BOLD;
      }
      if (javaText.styleFlag == 2) {
        return BaseFont.TIMES_ITALIC;
      }
      if (javaText.styleFlag == 3) {
        return BaseFont.TIMES_BOLDITALIC;
      }
    }
    else if (this.m_str_adobe_font.compareTo("ADOBE SYMBOL") == 0) {
      return BaseFont.SYMBOL;
    }
    else if (this.m_str_adobe_font.compareTo("ADOBE ZAPFDINGBATS") == 0) {
      return BaseFont.ZAPFDINGBATS;
    }
    return BaseFont.TIMES_ROMAN;

  }

  /**
   * Splits a string of brace groups into child maps under parentMap's "Kids". For "{0}{1{2}}", the
   * first group yields a leaf for index 0, and the second yields index 1, whose remainder "{2}" is
   * parsed recursively into its own child for index 2.
   */
  public void SetBookmarkTreefromString(String csTreeString, HashMap parentMap) {

    ArrayList kids = new ArrayList();
    int LenAll = csTreeString.length();
    int cntItem = 0;
    int cntBrace = 0;
    int iBegin = 0;
    int iEnd = 0;

    int cntList = 0;

    for (int iCur = 0; iCur < LenAll; iCur++) {
      if (csTreeString.charAt(iCur) == '{') {
        cntBrace++;
      }
      if (csTreeString.charAt(iCur) == '}') {
        cntBrace--;
      }
      // When the brace depth returns to 0 an item ends; the text between its outer braces is
      // either a bare index or an index followed by nested groups.
      if (cntBrace == 0) {
        iEnd = iCur;
        cntItem++;
        String subStr = csTreeString.substring(iBegin + 1, iEnd);
        int braceIndex = subStr.indexOf('{');
        // braceIndex > 0 means an index comes before the nested groups; the rest, starting at the
        // first '{', becomes the child's own "Kids".
        if (braceIndex > 0) {
          cntList++;
          String itemText = subStr.substring(0, braceIndex);
          String nextText = subStr.substring(braceIndex);
          HashMap sonMap = new HashMap();
          SetBookmarkProperties(sonMap, itemText);
          SetBookmarkTreefromString(nextText, sonMap);
          kids.add(sonMap);
        }
        else {
          cntList++;
          HashMap sonMap = new HashMap();
          SetBookmarkProperties(sonMap, subStr);
          kids.add(sonMap);
        }
        iBegin = iEnd + 1;
        iEnd = iBegin;
      }
    }
    // "Kids" is always stored, even when empty, so SetBookmarkTree can cast it without a null
    // check.
    parentMap.put("Kids", kids);
  }

  /**
   * Inserts the new top-level bookmarks at positions 0 onward, ahead of the existing outlines: [A,
   * B] plus new [X, Y] gives [X, Y, A, B]. A null list from a source without outlines is replaced
   * by an empty one.
   */
  public void SetBookmarkTree(PdfStamper stamp, java.util.List listOrigin) {

    if (listOrigin == null) {
      listOrigin = new ArrayList();
    }
    HashMap parentMap = new HashMap();

    SetBookmarkTreefromString(bookmarkString, parentMap);

    ArrayList kids1 = (ArrayList) parentMap.get("Kids");

    int sizeList = kids1.size();
    for (int i = 0; i < sizeList; i++) {
      HashMap mapi = (HashMap) kids1.get(i);
      listOrigin.add(i, mapi);
    }

    stamp.setOutlines(listOrigin);
  }

  /**
   * Fills one outline map from Bookmarks[pos]; subStr must parse as an index inside the array.
   * Colors are divided by 255, so 255, 128, 0 gives "1.0 0.5019608 0.0". An openflag of 0 writes
   * Open false, and any other value leaves the key out.
   */
  public void SetBookmarkProperties(HashMap sonMap, String subStr) {

    int pos = Integer.parseInt(subStr);
    sonMap.put("Title", Bookmarks[pos].title);
    if (Bookmarks[pos].openflag == 0) {
      sonMap.put("Open", "false");
    }
    if (Bookmarks[pos].rbk >= 0) {
      String csColor = "" + (Bookmarks[pos].rbk / 255f) + " " + (Bookmarks[pos].gbk / 255f) + " " + (Bookmarks[pos].bbk / 255f);

      sonMap.put("Color", csColor);
    }

    if (Bookmarks[pos].style_bookmark != 0) {
      if (Bookmarks[pos].style_bookmark == 1) {
        sonMap.put("Style", "bold");
      }
      else if (Bookmarks[pos].style_bookmark == 2) {
        sonMap.put("Style", "italic");
      }
      else if (Bookmarks[pos].style_bookmark == 3) {
        sonMap.put("Style", "italic bold");
      }
    }

    // Action type 0 adds nothing more; 1 and 2 add page destinations, 3 a URI and 4 a launch file,
    // and any other value adds no action.
    if (Bookmarks[pos].action_type == 0) {
      return; //no Action
    }
    else if ( (Bookmarks[pos].action_type == 1) | (Bookmarks[pos].action_type == 2)) {
      if (Bookmarks[pos].action_type == 1) {
        sonMap.put("Action", "GoTo");
      }
      else {
        // For a remote target the stored page number is lowered by one before formatting and
        // written back into the Bookmark, so page 3 with a Fit view becomes "2 Fit".
        sonMap.put("Action", "GoToR");
        Bookmarks[pos].page_number = Bookmarks[pos].page_number - 1;
      }
      String csPage = "";
      if (Bookmarks[pos].page_type == 0) {
        csPage = "" + Bookmarks[pos].page_number + " " + "Fit";
      }
      else if (Bookmarks[pos].page_type == 1) {
        csPage = "" + Bookmarks[pos].page_number + " " + "FitH " + Bookmarks[pos].page_width;
      }
      else if (Bookmarks[pos].page_type == 2) {
        csPage = "" + Bookmarks[pos].page_number + " " + "FitV " + Bookmarks[pos].page_height;
      }
      else if (Bookmarks[pos].page_type == 3) {
        // The XYZ form is "page XYZ left top zoom" and FitR is "page FitR left bottom right top";
        // a page_type outside 0 to 4 stores an empty Page string.
        csPage = "" + Bookmarks[pos].page_number + " " + "XYZ " + Bookmarks[pos].page_left + " " + Bookmarks[pos].page_top + " " + Bookmarks[pos].page_zoom;
      }
      else if (Bookmarks[pos].page_type == 4) {
        csPage = "" + Bookmarks[pos].page_number + " " + "FitR " + Bookmarks[pos].page_left + " " + Bookmarks[pos].page_bottom + " " + Bookmarks[pos].page_right + " " + Bookmarks[pos].page_top;
      }
      sonMap.put("Page", csPage);
      if (Bookmarks[pos].action_type == 2) {
        sonMap.put("File", Bookmarks[pos].PDF_Path);
        if (Bookmarks[pos].NewWindow == 0) {
          sonMap.put("NewWindow", "false");
        }
        else {
          sonMap.put("NewWindow", "true");
        }
      }
    }
    else if (Bookmarks[pos].action_type == 3) {
      sonMap.put("Action", "URI");
      sonMap.put("URI", Bookmarks[pos].URL);
    }
    else if (Bookmarks[pos].action_type == 4) {
      sonMap.put("Action", "Launch");
      sonMap.put("File", Bookmarks[pos].LaunchFile);
    }
  }

  /**
   * Reads cntAttachFiles triples of display name, description and path, decodes each value, and
   * attaches the file with no byte content given. An exception stops the remaining attachments,
   * and New_PDF continues.
   */
  public void SetAttachedFiles(PdfStamper stamp) {

    String csDisplayName;
    String csContents;
    String csPathName;

    token.posComma = 0;
    try {
      for (int i = 0; i < cntAttachFiles; i++) {
        csDisplayName = token.Token_Comma(m_str_AttachFiles);
        csContents = token.Token_Comma(m_str_AttachFiles);
        csPathName = token.Token_Comma(m_str_AttachFiles);
        csDisplayName = token.Process_Int_to_Unicode(csDisplayName);
        csContents = token.Process_Int_to_Unicode(csContents);
        csPathName = token.Process_Int_to_Unicode(csPathName);

        stamp.addFileAttachment(csContents, null, csPathName, csDisplayName);

      }
    }
    catch (Exception e) {}

  }

  /**
   * Reads cntJS pairs of tokens, skips the first token of each pair, decodes the second and adds
   * it as document-level JavaScript; an exception stops the remaining scripts.
   */
  public void SetJavaScripts(PdfStamper stamp) {

    String csJS;
    token.posComma = 0;
    try {
      for (int i = 0; i < cntJS; i++) {
        token.Token_Comma(m_str_JS);
        csJS = token.Token_Comma(m_str_JS);
        csJS = token.Process_Int_to_Unicode(csJS);

        stamp.addJavaScript(csJS);
      }
    }
    catch (Exception e) {}

  }

  /**
   * Reads the signing settings as comma tokens in fixed order, then signs the buffered PDF into
   * pdfFilePathName_Filled. Any failure is thrown on to New_PDF, which answers it as an error.
   */
  public void SetSign(ByteArrayOutputStream baos) throws Exception {

    token.posComma = 0;

    // The first token is skipped. Coordinates come as x1, x2, y1, y2, not grouped by corner.
    Integer.parseInt(token.Token_Comma(m_str_Sign));
    int allow_multi_sign = Integer.parseInt(token.Token_Comma(m_str_Sign));
    int signed_type = Integer.parseInt(token.Token_Comma(m_str_Sign));
    int cert_level = Integer.parseInt(token.Token_Comma(m_str_Sign));
    int visible = Integer.parseInt(token.Token_Comma(m_str_Sign));
    int page = Integer.parseInt(token.Token_Comma(m_str_Sign));
    int appear = Integer.parseInt(token.Token_Comma(m_str_Sign));
    float x1 = Float.parseFloat(token.Token_Comma(m_str_Sign));
    float x2 = Float.parseFloat(token.Token_Comma(m_str_Sign));
    float y1 = Float.parseFloat(token.Token_Comma(m_str_Sign));
    float y2 = Float.parseFloat(token.Token_Comma(m_str_Sign));
    float imagescale = Float.parseFloat(token.Token_Comma(m_str_Sign));
    float pageHeight = Float.parseFloat(token.Token_Comma(m_str_Sign));

    String filepathname = token.Token_Comma(m_str_Sign);
    String password = token.Token_Comma(m_str_Sign);
    String keystore_type = token.Token_Comma(m_str_Sign);
    String provider = token.Token_Comma(m_str_Sign);
    String reason = token.Token_Comma(m_str_Sign);
    String location = token.Token_Comma(m_str_Sign);
    String contact = token.Token_Comma(m_str_Sign);

    String signimagepathname = token.Token_Comma(m_str_Sign);
    String backimagepathname = token.Token_Comma(m_str_Sign);

    // Only the string settings are decoded; the numbers above were parsed from the raw tokens.
    filepathname = token.Process_Int_to_Unicode(filepathname);
    password = token.Process_Int_to_Unicode(password);
    keystore_type = token.Process_Int_to_Unicode(keystore_type);
    provider = token.Process_Int_to_Unicode(provider);
    reason = token.Process_Int_to_Unicode(reason);
    location = token.Process_Int_to_Unicode(location);
    contact = token.Process_Int_to_Unicode(contact);

    signimagepathname = token.Process_Int_to_Unicode(signimagepathname);
    backimagepathname = token.Process_Int_to_Unicode(backimagepathname);

    try {
      PdfReader reader = new PdfReader(baos.toByteArray());
      FileOutputStream fout = new FileOutputStream(pdfFilePathName_Filled);
      PdfStamper stamp = null;

      // allow_multi_sign 1 opens the signature stamper in append mode, which adds the signature as
      // an incremental update after the existing content.
      if (allow_multi_sign == 1) {
        stamp = PdfStamper.createSignature(reader, fout, '\0', null, true);
      }
      else {
        stamp = PdfStamper.createSignature(reader, fout, '\0', null, false);
      }
      // Creating the appearance
      PdfSignatureAppearance sap = stamp.getSignatureAppearance();

      java.security.KeyStore ks = null;
      // An empty provider uses the default provider lookup for the key store type.
      if (provider.length() == 0) {
        ks = java.security.KeyStore.getInstance(keystore_type);
      }
      else {
        ks = java.security.KeyStore.getInstance(keystore_type, provider);
      }
      java.io.FileInputStream ksIn = new java.io.FileInputStream(filepathname);
      try {
        ks.load(ksIn, password.toCharArray());
      }
      finally {
        ksIn.close();
      }

      // The first alias the key store returns supplies both the key and the chain, and the same
      // password unlocks the store and the key.
      String alias = ks.aliases().nextElement();
      java.security.PrivateKey key = (java.security.PrivateKey) ks.getKey(alias, password.toCharArray());
      // Cert chain
      java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
      // 0 and 1 select the self-signed and VeriSign filters, and any other value selects the
      // Windows certificate filter.
      if (signed_type == 0) {
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.SELF_SIGNED);
      }
      else if (signed_type == 1) {
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.VERISIGN_SIGNED);
      }
      else {
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
      }
      if (reason.length() > 0) {
        sap.setReason(reason);
      }
      if (location.length() > 0) {
        sap.setLocation(location);
      }
      if (contact.length() > 0) {
        sap.setContact(contact);
      }
      // A cert_level outside 0 to 3 sets no certification level.
      if (cert_level == 0) {
        sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
      }
      else if (cert_level == 1) {
        sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
      }
      else if (cert_level == 2) {
        sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING);
      }
      else if (cert_level == 3) {
        sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
      }

      if (visible > 0) {
        // The y values are flipped with pageHeight: for a height of 792 with y1 100 and y2 150,
        // the rectangle's y values are 692 and 642.
        sap.setVisibleSignature(new Rectangle(x1, pageHeight - y1, x2, pageHeight - y2), page, null);
        // An appear value outside 0 to 2 leaves the render mode unchanged; value 2 also loads the
        // signature graphic from signimagepathname.
        if (appear == 0) {
          sap.setRender(PdfSignatureAppearance.SignatureRenderDescription);
        }
        else if (appear == 1) {
          sap.setRender(PdfSignatureAppearance.SignatureRenderNameAndDescription);
        }
        else if (appear == 2) {
          sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
          Image im = Image.getInstance(signimagepathname);
          sap.setSignatureGraphic(im);
        }
        // The background image and its scale apply only to a visible signature.
        if (backimagepathname.length() > 0) {
          Image im = Image.getInstance(backimagepathname);
          sap.setImage(im);
          sap.setImageScale(imagescale);
        }
      }
      stamp.close();

    }
    catch (Exception e) {
      // Rethrown unchanged, so New_PDF turns the failure into its error text.
      throw e;
    }
  }
}
