/*
 * Builds the HTML login page for the lvl5 web interface and writes it straight to the servlet
 * response. createLoginPage reads display options and the locale from request parameters into
 * instance fields, then emits the head (scripts and CSS built from those fields) and the body. In
 * the body, the form section holds either the normal name and password fields or, in recovery
 * mode, a clear-password form. Below the form come language links, optional extra links and a
 * legal disclaimer; the last two are read once from files in the system directory and cached in
 * static fields. The helper methods read fields that createLoginPage sets first, so they only give
 * sensible output when called from it in that order.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.auth.WebUIOperatorProvider;
import com.callazo.green.web.browser.MobileClient;
import com.callazo.green.web.util.FontFamilyGenerator;
import com.callazo.green.web.util.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Keeps per-request page settings in instance fields that createLoginPage overwrites on each call
 * and its helper methods then read, so one instance carries state from the start of a page build
 * to its end.
 */
public class Lvl5LoginPageCreator
{
    /**
     * Hex colour without the leading '#', which getPageStyles adds; replaced from the textcolor
     * parameter and reset together with backgroundColor when the two are equal.
     */
    private String textColor = "A8A8A8";
    private String backgroundColor = "000000";
    /**
     * When true, the form action runs the page's openNewBrowserWindow script instead of posting to
     * the server.
     */
    private boolean displayInChildWindow = false;
    /**
     * showLogo and showFrame default to the opposite of displayInChildWindow when the request
     * gives no explicit value for them.
     */
    private boolean showLogo = true;
    private boolean showFrame = true;
    /**
     * Message bundle for the chosen locale; built in createLoginPage before the head and body are
     * generated, and every label lookup in the other methods goes through it.
     */
    private PropertyResource langResource = null;
    /**
     * Final page locale after the operatorlocale and lang parameters have been applied; it also
     * picks the CSS font family and the system name's display attribute.
     */
    private Locale loc = null;
    /**
     * Raw value of the lang parameter; when non-null it is re-posted as a hidden lang input. It is
     * only assigned when the parameter is present.
     */
    private String operLang = null;

    /**
     * Rebuilt on every createLoginPage call; supplies the CSS font-family text for a given locale.
     */
    private FontFamilyGenerator fontFamilyGenerator = null;

    // A set of properties containing the link text pairs that will appear
    // at the bottom of the login screen.  This file should be placed in
    // the system directory
    private static Properties extraLinks = null;
    // This string will hold the disclaimer text taken
    // from the file located in the system directory
    private static String legalDisclaimer = null;

    /**
     * Order matters here: parameters are parsed before anything reads the colour or flag fields,
     * the first.jsp include is written before the page's own markup, and langResource is built
     * before the head and body look up any strings.
     */
    public void createLoginPage(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The generator is built from what UIDetective reports for this request, so the font
        // choice can differ from one request to the next.
        fontFamilyGenerator = new FontFamilyGenerator(UIDetective.checkForUnicodeFont(req));

        // Set before getWriter is called so the writer encodes the page as UTF-8, matching the
        // declared charset.
        resp.setContentType("text/html; charset=UTF-8");

        //This tells the browser and proxy servers not to cache this page
        resp.setHeader("Cache-Control","no-cache");
        // An Expires value in the past marks the page as already stale for caches that do not
        // honour Cache-Control.
        resp.setHeader("Expires", "Wed, 01 Jan 2003 12:00:00 GMT");

        // Fills textColor, backgroundColor and the three display flags before the styles and the
        // form read them.
        getLoginParameters(req);

        PrintWriter out = resp.getWriter();

        // The include goes through the same response, so its output lands before the stylesheet
        // link and html tag written next.
        req.getRequestDispatcher("/_common/lvl5/includes/first.jsp").include(req, resp);

        out.write("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/skin/css/login_page_css.jsp\">\r\n");
        out.write("<html>\r\n");

        // Locale priority is the system locale, then operatorlocale, then lang; for example
        // ?operatorlocale=fr&lang=de ends with the locale built from "de".
        loc = LanguageManager.getSystemLocale();
        String opLocale = req.getParameter("operatorlocale");

        if(opLocale != null) // try to get default/desired languages from link
        {
            loc = CoreLanguageManager.createLocaleFromString(opLocale);
        }

        // get the language parameter
        if(req.getParameter("lang") != null)
        {
            operLang = req.getParameter("lang");
            loc = CoreLanguageManager.createLocaleFromString(operLang);
        }

        // The bundle named "main" is loaded for the final locale only, after both overrides above.
        langResource = new PropertyResource(loc,"main");

        out.write(getLoginPageHead());
        // getLoginPageBody prints the body to out itself while it runs, so the body follows the
        // head written above; the string it returns is empty.
        out.write(getLoginPageBody(req, resp, out));
        out.write("</html>");
        out.flush();
    }

    /**
     * Parse and validate the request parameters
     *
     * @param req - HTTP servlet request object
     *
     */
    protected void getLoginParameters(HttpServletRequest req)
    {
        // True only when both colours are given. It flips the defaults of the three flags: with
        // both colours, childwindow defaults to true and showlogo and showframe to false, and
        // without them the other way round.
        boolean userParametersPresent = false;

        String strTextColor = req.getParameter("textcolor");
        String strBackgroundColor = req.getParameter("backgroundcolor");

        // Only null is tested here, so an empty textcolor= still counts as present even though
        // getStringValue below then uses the default colour.
        if ((strTextColor != null) && (strBackgroundColor != null))
        {
            userParametersPresent = true;
        }

        // Empty values fall back to the defaults through getStringValue, so ?textcolor= keeps the
        // default text colour.
        textColor = getStringValue(req.getParameter("textcolor"), "A8A8A8");
        backgroundColor = getStringValue(req.getParameter("backgroundcolor"), "000000");

        // The comparison ignores case: textcolor=ffffff with backgroundcolor=FFFFFF counts as
        // equal, and both colours are reset to the defaults.
        if (textColor.equalsIgnoreCase(backgroundColor))
        {
            // Invalid configuration - fall back to default server text and background colors
            textColor = "A8A8A8";
            backgroundColor = "000000";
        }

        // For example, ?textcolor=FFFFFF&backgroundcolor=000000 with no other parameters gives a
        // child window with no logo and no frame, while ?showlogo=yes would still turn the logo
        // on.
        displayInChildWindow = getBooleanValue(req.getParameter("childwindow"), userParametersPresent);
        showLogo = getBooleanValue(req.getParameter("showlogo"), !userParametersPresent);
        showFrame = getBooleanValue(req.getParameter("showframe"), !userParametersPresent);
    }

    /**
     * Builds the head: the page title, the client scripts the form relies on, and the inline
     * styles.
     */
    private String getLoginPageHead()
    {
        StringBuffer buffer = new StringBuffer();

        // tell the browser to turn off the image toolbar
        buffer.append("<head>\r\n<meta http-equiv=\"imagetoolbar\" content=\"no\">\r\n" +
                      "<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico\">\r\n" +
                      "<SCRIPT>var main=window;</SCRIPT><SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/browserapi.js\"></SCRIPT>" +
                      "<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/cjmaker.js\"></SCRIPT>\r\n\r\n<title>");
        // The title text comes from the Login_Page key in the bundle for the current locale.
        buffer.append(langResource.lookup("Login_Page"));
        buffer.append("</title>\r\n");

        // this will be used to open the child window for the login page if desired.
        buffer.append("<SCRIPT LANGUAGE=\"JavaScript\">");
        // Used only as the form action when displayInChildWindow is true; it opens dologin.jsp in
        // a window named subWind.
        buffer.append("  function openNewBrowserWindow() { newWindow = window.open(\"/_common/lvl5/dologin.jsp\", \"subWind\", \"statusbar,menubar,resizable\"); newWindow.focus(); }");

        // getUsername and getPassword read the element ids nameInput and pass that both field
        // builders use, so renaming those inputs means changing these functions too.
        buffer.append("  function getUsername() { return document.getElementById(\"nameInput\").value; } ");
        buffer.append("  function getPassword() { return document.getElementById(\"pass\").value; } ");

        // Called from the body's onload: it focuses the name field when it is empty and the
        // password field otherwise.
        buffer.append("  function setFocus() { document.getElementById('nameInput').value == \"\" ? document.getElementById(\"nameInput\").focus() : document.getElementById(\"pass\").focus(); } ");
        buffer.append("</SCRIPT>");

        buffer.append(getPageStyles());

        buffer.append("</head>\r\n");

        return buffer.toString();
    }

    /**
     * Emits the CSS. td and body get the locale's font family, body and normText get the request
     * colours, and legalTextArea uses fixed colours whatever the request asked for.
     */
    private String getPageStyles()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\r\n<style type=\"text/css\">\r\n<!--\r\n");

        buffer.append("td {  ");
        buffer.append(fontFamilyGenerator.getFamily(loc));
        buffer.append(" font-size: 18px; }\r\n");

        buffer.append("body { font-size:12px; vertical-align:baseline; ");
        buffer.append(fontFamilyGenerator.getFamily(loc));
        // The colours come from request parameters, so they pass through CJIO.html before going
        // into the style block.
        buffer.append("color:#").append(CJIO.html(textColor)).append("; ");
        buffer.append("background-color:#").append(CJIO.html(backgroundColor)).append(";");
        buffer.append("}\r\n\r\n");

        buffer.append(".normText { ").append("color:#").append(CJIO.html(textColor)).append("; ").append(" }\r\n");
        buffer.append(".normTextBold  { font-weight:bold; }\r\n");
        buffer.append(".bigText  { font-size: 30px; font-weight: bold }\r\n");
        buffer.append(".bigRedText  { font-size: 30px; color: #FF0000; font-weight: bold }\r\n");
        buffer.append(".legalTextArea { font-size:10px; color:#A8A8A8; background-color:#000000; resize:none; }\r\n");
        buffer.append(".smallText { font-size:12px }\r\n");
        buffer.append("\r\n");

        buffer.append("-->\r\n");
        buffer.append("</style>\r\n");

        return buffer.toString();
    }

    /**
     * Prints the body directly to out: the frame table or the bare cell around the form, then the
     * image precache include, then the closing body tag.
     */
    private String getLoginPageBody(HttpServletRequest req, HttpServletResponse resp, PrintWriter out)
    {
        // getSession creates a session if none exists; the form later reads a username attribute
        // from it.
        HttpSession session = req.getSession();
        StringBuffer buffer = new StringBuffer();

        out.print("<body SCROLL=\"NO\" onload=\"setFocus()\">\r\n");

        out.print("<table cellpadding=0 class=\"table1\">\r\n");

        // With a frame, the form sits in the middle cell of a three-by-three table whose outer
        // cells are decoration; without one, the form goes into a single cell spanning two
        // columns.
        if (showFrame)
        {
            out.print("  <tr class=\"row1\">\r\n    <td class=\"col1\">&nbsp;</td>\r\n    <td class=\"col2\">&nbsp;</td>\r\n    <td class=\"col3\">&nbsp;</td>\r\n  </tr>\r\n  <tr class=\"row2\"> \r\n    <td class=\"leftCol\"> \r\n" +
                      "    </td>\r\n    <td> \r\n");
            out.print(getLoginForm(session, req));
            out.print("    </td>\r\n    <td class=\"rightCol\"> \r\n      <span id=\"actionVbar\" class=\"actionVbar\"></span> \r\n    </td>\r\n    </tr>\r\n  <tr class=\"row3\"> \r\n    <td class=\"colA\">&nbsp;</td>\r\n    <td class=\"colB\">&nbsp;</td>\r\n    <td class=\"colC\">&nbsp;</td>\r\n  </tr>\r\n</table>");
        }
        else
        {
            // The bare branch opens a row directly inside the table opened above.
            out.print("<tr><td COLSPAN=\"2\">");
            out.print(getLoginForm(session, req));
            out.print("</td>\r\n  </tr>\r\n</table>\r\n");
        }

        try
        {
            session.getServletContext().getRequestDispatcher("/_common/lvl5/skin/cachedimages.inc").include(req, resp);
        }
        catch (Exception e)
        {
            // do nothing. This just precaches the images in the browser, and it looks if that files exists,
            // if the cache stuff is not there, then ignore it, and just be slower
        }

        out.print("</body>\r\n");

        return buffer.toString();
    }

    /**
     * Builds the form markup and everything under it. It chooses the action from
     * displayInChildWindow, the header row from the licence state, and the input rows from
     * recovery mode, then adds the language links, extra links, disclaimer and hidden lang field.
     */
    private String getLoginForm(HttpSession session, HttpServletRequest req)
    {
        StringBuilder form = new StringBuilder("<form method=\"post\" name='login' action=\"");

        if (displayInChildWindow)
        {
            // With a javascript: action, submitting runs the script instead of posting; the new
            // window loads dologin.jsp itself.
            form.append("javascript:openNewBrowserWindow();\"");
        }
        else
        {
            // Otherwise the form posts to the root with the resource's locale; for a French-France
            // locale the action starts "/?language=fr_FR".
            form.append("/?language=");
            form.append(langResource.getLocale().toString());

            // if the user came to the login page from a URL with a path
            // parameter, we want to post to that URL and send them back
            // down the "URL-With-Path" pathway they were banging at in the
            // first place.
            String pathParam = req.getParameter("path");
            if (pathParam != null)
            {
                // The path value is passed through CJIO.urlQuery before being appended after
                // &path=, so the post returns the user to the path they first asked for.
                form.append("&path="+CJIO.urlQuery(pathParam));
            }
            form.append("\"");
        }

        // on submit, make sure the 'submit' button is kept from submitting multiple times
        // and encode the password before it is sent
        form.append(" onsubmit=\"document.getElementById('submit').disabled = true; document.getElementById('pass').value = CJMaker.makeString(document.getElementById('pass').value);\" >\r\n");
        form.append("        ");

        if (showLogo)
        {
            // If ImageHelper throws IOException the path stays empty, but the img tag is still
            // written.
            String logoImage = "";
            try
            {
                logoImage = ImageHelper.getLogoPath();
            }
            catch(IOException e)
            {
                //do nothing
            }

            form.append("<div align=\"center\"><img src=\"").append(logoImage).append("\" width=\"536\"></div>\r\n");
            form.append("        ");
        }

        form.append("<table border=\"0\" align=\"center\" name=\"logintable\" >\r\n");

        form.append("\t      ");

        // A blank spacer row separates the logo from the header row only when the logo is shown.
        form.append(showLogo ? "<tr>\r\n             <td colspan=\"3\">&nbsp;</td></tr>" : "");

        // This row is left open; the licence notices and the recovery warning row start with </tr>
        // to close it.
        form.append("<tr>");
        // When neither licence info nor developer mode applies, the header shows the system name
        // from the geographic tree; otherwise it shows licence text plus the unreleased and debug
        // notices.
        if (!CoreProduct.doesShowLicenseInfo() &&  !CoreProduct.isDeveloper())
        {
            form.append("<td colspan=3 align=\"center\"><span class=\"bigText\">");
            form.append(getSystemName(this.loc)).append("</span></td>");
        }
        else
        {
            form.append(getLicenseHTML());
            appendPostLicenseHTML(form);
        }
        form.append("\r\n");

        // recovermode=true switches to the recovery fields. That method writes into form itself,
        // and its return value is not used.
        if (isClearPasswordMode(req))
        {
            getClearPasswordFields(req, session, req.getRemoteHost(), form);
        }
        else
        {
            // only show mobile browser warning dialog if one of these are mobile hardware devices
            form.append("<tr id=\"should_be_mobile\" style=\"display:none;\">\r\n");
            form.append("             <td colspan=\"3\" style=\"text-align:center;\">");
            // add tips link if mobile is being displayed
            form.append("<a target=\"helpWindow\" href=\"/")
                    .append(new PropertyResource(Locale.US, "helplinks").lookup("tablet_login_link"))
                    .append("\" style=\"color:white; font-size:12px; font-weight:bold;\">")
                    .append(langResource.lookup("Tablet_Tips")).append("</a>");

            form.append("<script>\n");
            form.append("   if(cjBrowser.isMobile()){");
            form.append(" document.getElementById(\"should_be_mobile\").style.display='';}\n");
            form.append("</script>");

            // let the browser flag a touch screen that the user agent did not reveal
            if (!MobileClient.isMobileClient(req.getHeader("user-agent")))
            {
                form.append("<input type=\"hidden\" id=\"touchscr\" name=\"touchscr\" value=\"false\" >");
                form.append("<script>\n");
                form.append("   if(cjBrowser.isMobile()){");
                form.append("document.getElementById(\"touchscr\").value='true';}\n");
                form.append("</script>");
            }

            // carry the forwarded request URI through the login
            String fwdUrl = (req.getAttribute("com.callazo.standardauthenticator.forwarded") != null)
                    ? (String) req.getAttribute("javax.servlet.forward.request_uri")
                    : req.getParameter("fwrdurl");

            if (fwdUrl != null)
            {
                form.append("<input type=\"hidden\" name=\"fwrdurl\" value=\"").append(CJIO.html(fwdUrl)).append("\" >");
            }
            form.append("</td></tr>");

            // create default user name
            String initialUserName = (String) session.getAttribute("username");
            if (initialUserName == null)
            {
                // if the user name is passed in via a parameter, set the value
                initialUserName = req.getParameter("username");
            }

            // set user name and password fields.
            getUserNameAndPaswordFields(form, initialUserName);
        }
        form.append("       </table>\r\n");
        form.append("<br>");

        // method to get supported languages and create links to change languages.
        form.append("             ");
        // These blocks are added after the input table closes, so they appear below the fields.
        form.append(getLanguageLinks());
        form.append(getExtraLinks());
        form.append(getLegalDisclaimer());

        // Re-posting lang keeps the operator's chosen language across the login post.
        if (operLang != null)
        {
            form.append("\r\n");
            form.append("  <input type=\"hidden\" name=\"lang\" value='").append(CJIO.html(operLang)).append("' />");
        }

        return form.toString();
    }

    /**
     * Writes two rows: the name row, whose third cell holds the submit button spanning both rows,
     * and the password row. The initial name, when given, is HTML-escaped into the text field's
     * value.
     */
    private void getUserNameAndPaswordFields(StringBuilder form, String initialUserName)
    {
        form.append("          <tr> \r\n");
        form.append("            <td width=\"50%\" align=\"right\"> \r\n");
        form.append("              <div align=\"right\" style=\"margin-right:10px;\">");
        form.append(langResource.lookup("Name"));
        form.append(":</div>\r\n");
        form.append("            </td>\r\n");
        form.append("            <td> \r\n");
        form.append("              <div align=\"left\"> \r\n");
        form.append("                <input id=\"nameInput\" type=\"text\" name=\"name\" size=\"25\" autocomplete=\"off\" maxlength=\"80\" tabindex=\"1\" style=\"width:175px;\"");
        if (initialUserName != null)
        {
            form.append("value='").append(CJIO.html(initialUserName));
            form.append("'");
        }
        form.append(">\r\n");
        form.append("");

        // This inline script and the one after the password field follow the same rule as
        // setFocus: focus the name when it is empty, otherwise the password.
        form.append("              <script>\r\n");
        form.append("                 if(document.getElementById('nameInput').value == '')\r\n");
        form.append("                 {\r\n");
        form.append("                   document.getElementById('nameInput').focus();\r\n");
        form.append("                 }\r\n");
        form.append("              </script>\r\n");
        form.append("");

        form.append("              </div>\r\n");
        form.append("            </td>\r\n");
        form.append("            <TD rowspan=\"2\" width=\"50%\" align=\"left\"> \r\n");
        form.append("              <div align=\"left\" style=\"margin-left:10px;\"> \r\n");
        form.append("                <input tabindex=\"3\" autocomplete=\"off\" type=\"submit\" id=\"submit\" name=\"Submit\" value=\"");
        form.append(langResource.lookup("Login"));
        form.append("\" tabindex=\"2\">&nbsp;&nbsp;\r\n");
        form.append("              </div>\r\n");
        form.append("            </TD>\r\n");
        form.append("          </tr>\r\n");
        form.append("          <tr> \r\n");
        form.append("            <td> \r\n");
        form.append("              <div align=\"right\" style=\"margin-right:10px;\">");
        form.append(langResource.lookup("Password"));
        form.append(":</div>\r\n");
        form.append("            </td>\r\n");
        form.append("            <td> \r\n");
        form.append("              <div align=\"left\"> \r\n");
        form.append("                <input type=\"password\" id=\"pass\" name=\"pass\"  autocomplete=\"off\" size=\"25\" maxlength=\"80\" tabindex=\"2\" style=\"width:175px;  \">\r\n");

        form.append("              <script>\r\n");
        form.append("                 if(document.getElementById('nameInput').value != '')\r\n");
        form.append("                 {\r\n");
        form.append("                   document.getElementById('pass').focus();\r\n");
        form.append("                 }\r\n");
        form.append("              </script>\r\n");
        form.append("");

        form.append("              </div>\r\n");
        form.append("            </td>\r\n");
        form.append("            </tr>\r\n");
    }

    /**
     * Only hosts for which WebUIOperatorProvider reports physical access get the recovery form: a
     * select of administrator login names, a support challenge from CoreOTP.DatabaseHelper, a
     * challenge_response field, an empty hidden pass and mode=resetpw. Every other host gets a
     * yellow warning row followed by the normal fields. Output goes into form; the returned string
     * is always empty.
     */
    private String getClearPasswordFields(HttpServletRequest req, HttpSession session, String host, StringBuilder form)
    {
        if (WebUIOperatorProvider.hasPhysicalAccessToServer(host))
        {
            // The start length is recorded so a database failure can cut off the half-built rows
            // with setLength and write the normal fields in their place.
            int formStart = form.length();
            CoreDataSession cds = null;
            CoreOTP.DatabaseHelper dbHelper = null;
            try
            {
                cds = CoreDataSession.open();
                dbHelper = new CoreOTP.DatabaseHelper("susupport");
                form.append("          <tr> \r\n");
                form.append("            <td width=\"50%\" align=\"right\"> \r\n");
                form.append("              <div align=\"right\" style=\"margin-right:10px;\">");
                form.append(langResource.lookup("Name"));
                form.append(":</div>\r\n");
                form.append("            </td>\r\n");
                form.append("            <td> \r\n");
                form.append("              <div align=\"left\"> \r\n");
                form.append("                <select id=\"nameInput\" name=\"name\" tabindex=\"1\" style=\"width:175px;\">\r\n");

                // Every operator is loaded, but only those whose isAdministrator returns true
                // become options, so with no administrators the select is empty.
                List<Operator> operators = Operator.getAllOperators(cds);
                for (Operator operator : operators)
                {
                    // only put in users who are administrators
                    if (operator.isAdministrator())
                    {
                        form.append("<option "+"name=\"" + operator.getLoginName() + "\""+" value=\""+operator.getLoginName()+"\">" + operator.getDisplayName() + "</option>");
                    }
                }
                form.append("</select>");
                form.append("              </div>\r\n");
                form.append("            </td>\r\n");
                form.append("            <TD rowspan=\"2\" width=\"50%\" align=\"left\"> \r\n");
                form.append("              <div align=\"left\" style=\"margin-left:10px;\"> \r\n");
                form.append("                <input type=\"submit\" id=\"submit\" name=\"Submit\" autocomplete=\"off\" style=\"background-color:#A8A8A8\" value=\"");
                form.append(langResource.lookup("Login"));
                form.append("\" tabindex=\"2\">&nbsp;&nbsp;\r\n");
                form.append("              </div>\r\n");
                form.append("            </TD>\r\n");
                form.append("          </tr>\r\n");
                form.append("          <tr> \r\n");
                form.append("            <td> \r\n");
                // The challenge from dbHelper is shown in the label, and the answer is expected
                // back in the challenge_response field.
                form.append("              <div align=\"right\" style=\"margin-right:10px;\">Support (").append(dbHelper.getChallenge()).append("):</div>\r\n");
                form.append("            </td>\r\n");
                form.append("            <td> \r\n");
                form.append("              <div align=\"left\"> \r\n");
                form.append("                <input type=\"text\" id=\"challenge_response\" name=\"challenge_response\"  autocomplete=\"off\" size=\"25\" maxlength=\"80\" tabindex=\"1\" style=\"width:175px;  \"/>\r\n");

                // add the hidden inputs
                form.append("                <input type=\"hidden\" id=\"pass\" name=\"pass\" value=\"\"\"/>\r\n");
                form.append("                <input type=\"hidden\" id=\"mode\" name=\"mode\" value=\"resetpw\"\"/>\r\n");

                form.append("              </div>\r\n");
                form.append("            </td>\r\n");
                form.append("            </tr>\r\n");
            }
            catch (CoreDatabaseException e)
            {
                form.setLength(formStart);
                getUserNameAndPaswordFields(form, null);
            }
            finally
            {
                // cleanup
                if (dbHelper != null) dbHelper.close();
                if (cds != null) cds.close();
            }
        }
        else
        {
            String serverDate = "";
            // The date prefix, in yyyy-MM-dd form followed by " - ", appears only when
            // CJProduct.isAOpen() is true.
            if (CJProduct.isAOpen())
            {
                serverDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) +" - ";
            }
            // The leading </tr> closes the header row that getLoginForm left open.
            form.append("          </tr><tr><td colspan=\"3\" style=\"color:yellow; text-align:center;\">"+serverDate+"You must have physical access to the server to clear passwords.</td></tr>\r\n");
            getUserNameAndPaswordFields(form, null);
        }
        return "";
    }

    /**
     * The match is exact and case-sensitive: recovermode=true enables recovery, while
     * recovermode=TRUE does not.
     */
    private boolean isClearPasswordMode(HttpServletRequest req)
    {
        // recovery mode is requested by the 'recovermode' parameter
        return "true".equals(req.getParameter("recovermode"));
    }

    /**
     * Get the license HTML for the login page.
     * @return The formatted license HTML
     */
    private String getLicenseHTML()
    {
        // The first matching check wins, and registration is checked first, so an unregistered
        // developer build shows the unregistered text. Each branch yields a single table cell
        // spanning three columns.
        String licenseHTML;

        if (!CoreProduct.isRegistered())
        {
            licenseHTML = getUnregisteredText();
        }
        else if (CoreProduct.isDeveloper())
        {
            licenseHTML = getDeveloperText();
        }
        else if (CoreProduct.isEndUser())
        {
            licenseHTML = getEndUserText();
        }
        else if (CoreProduct.isDealer())
        {
            licenseHTML = getDealerText();
        }
        else if(CoreProduct.isOEM())
        {
            licenseHTML = getOEMText();
        }
        else
        {
            licenseHTML = getUnknownText();
        }

        return licenseHTML;
    }

    private void appendPostLicenseHTML(StringBuilder sb)
    {
        // Each notice first closes the current row and opens a new one, so an unreleased build
        // with remote debugging shows both notices, each in its own row.
        if (!CoreProduct.isReleased())
        {
            sb.append("</tr><tr>");
            sb.append(getUnreleasedText());
        }
        if (CJProduct.isRemoteDebuggingEnabled())
        {
            sb.append("</tr><tr>");
            sb.append(getDebuggingText());
        }
    }

    /**
     * Get the text shown on an unreleased build.
     * @return The formatted HTML
     */
    private String getUnreleasedText()
    {
        // The text here is fixed English and is not looked up in langResource, so it does not
        // follow the page language.
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\">");

        outText.append("<span class=\"normText bigRedText\">");
        outText.append("Unreleased Copy");
        outText.append("</span><br><span class=\"normText normRedText\">");
        outText.append("This is not a released distribution of the product and is for Northwind Systems proprietary and confidential use only");
        outText.append("</span><br></td>");

        return outText.toString();
    }

    /**
     * Display the text that shows that debug mode is enabled.
     * @return The formatted HTML
     */
    private String getDebuggingText()
    {
        // Like the unreleased notice, this is fixed English text in a red headline cell.
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\">");

        outText.append("<span class=\"normText bigRedText\">");
        outText.append("Debug Mode");
        outText.append("</span><br><span class=\"normText normRedText\">");
        outText.append("The product is running in debug mode, which should only be used on test servers");
        outText.append("</span><br></td>");

        return outText.toString();
    }

    /**
     * Get the standard HTML formatting for the unregistered copy case.
     * @return The formatted HTML
     */
    private String getUnregisteredText()
    {
        // The contact name is fetched for the bundle's language, while the phone and email are
        // language-independent.
        String contactName = CoreProduct.getRegistrationName(langResource.getLanguage());
        String contactPhone = CoreProduct.getRegistrationPhone();
        String contactEmail = CoreProduct.getRegistrationEmail();

        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\"><span class=\"normText\"><span class=\"bigRedText\">");

        outText.append(langResource.lookup("Unregistered_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        outText.append(langResource.lookup("Unregistered_Text"));
        outText.append("</span><br><br>");

        // The phone and email lines are added only when non-empty, so an empty phone gives
        // "<br>name<br>email<br>". length() is called on both, so the getters must not return
        // null. The combined block is passed as a single argument to the Registration_plea_message
        // template.
        Object registrationPleaParam = "<br>" + contactName +
                (contactPhone.length() > 0 ? "<br>" + contactPhone : "") +
                (contactEmail.length() > 0 ? "<br>" + contactEmail : "")
                + "<br>";

        outText.append(langResource.lookup("Registration_plea_message", registrationPleaParam));

        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append("</SPAN></td>");

        return outText.toString();
    }

    /**
     * Get the standard HTML formatting for the EndUser case.
     * @return The formatted HTML
     */
    private String getEndUserText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\"><SPAN class=\"normText\">");

        // Two template arguments: the owner name in bold, then the location name in bold with a
        // trailing period.
        Object[] licenseParamsAr = {
                " <SPAN class=\"normTextBold\">"+CoreProduct.getOwnerName(langResource.getLanguage())+"</SPAN> ",
                " <SPAN class=\"normTextBold\">"+CoreProduct.getLocationName(langResource.getLanguage())+".</SPAN>"};

        outText.append(langResource.lookup("Licensed_to_message", licenseParamsAr));

        outText.append("<BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append("</SPAN></td>");

        return outText.toString();
    }

    /**
     * Add the standard HTML formatting for the developer login case.
     * @return The formatted HTML
     */
    private String getDeveloperText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\"><span class=\"normText\"><span class=\"bigRedText\">");

        outText.append(langResource.lookup("Developer_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        // The vendor name is always requested for "en", while the surrounding text uses the page
        // language.
        outText.append(langResource.lookup("Developer_Text", CoreProduct.getVendorName("en")));

        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append("</SPAN></span></td>");

        return outText.toString();
    }

    /**
     * Add the standard HTML formatting for the dealer login case.
     * @return The formatted HTML
     */
    private String getDealerText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\"><span class=\"normText\"><span class=\"bigRedText\">");

        outText.append(langResource.lookup("Dealer_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        outText.append(langResource.lookup("Dealer_Text", CoreProduct.getVendorName("en")));

        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append("</SPAN></span></td>");

        return outText.toString();
    }

    /**
     * Add the standard HTML formatting for the OEM login case.
     * @return The formatted HTML
     */
    private String getOEMText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"100px\"><span class=\"normText\"><span class=\"bigRedText\">");

        outText.append(langResource.lookup("OEM_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        outText.append(langResource.lookup("OEM_Text", CoreProduct.getVendorName("en")));

        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append("</SPAN></span></td>");

        return outText.toString();
    }

    /**
     * Get the HTML for the case where it is not possible to get license information.
     * @return The formatted HTML
     */
    private String getUnknownText()
    {
        // An empty cell keeps the same row height as the other licence cases.
        return "<td align=\"center\" colspan=3 height=\"100px\"><span class=\"normText\">&nbsp;</span></td>";
    }

    /**
     * This method will grab the language links and create HTML from them
     *
     * @return String containing the HTML for the language links
     */
    private String getLanguageLinks()
    {
        // Each active language gets a link back to the root with ?operatorlocale=, which
        // createLoginPage reads on the next load. Each link is written in the font family and
        // display name of its own locale. With one active language, the method returns an empty
        // string.
        List suppLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        StringBuffer outText = new StringBuffer();

        // don't display the language links when there is only one language
        if (suppLangs.size() > 1)
        {
            Iterator iter = suppLangs.iterator();

            outText.append("<div align=\"center\">");
            while (iter.hasNext())
            {
                // The list is raw, so each element is cast to LangInfo; any other element type
                // would throw ClassCastException here.
                LanguageManager.LangInfo info = (LanguageManager.LangInfo) iter.next();
                Locale desiredLocale = CoreLanguageManager.createLocaleFromString(info.getLangExt());
                outText.append(" <a href=\"/?operatorlocale=");
                outText.append(info.getLangExt());
                outText.append("\"class=\"normText\" style=\"");
                outText.append(fontFamilyGenerator.getFamily(desiredLocale));
                outText.append("\">");
                outText.append(info.getDisplayName(desiredLocale));
                outText.append("</a> ");
            }
            outText.append("</div>");
        }

        return outText.toString();
    }

    /**
     * Attempt to open the properties file named "extra_login_links.properties"
     * and read all of the links and their names from that file and construct
     * the necessary HTML.  Format should be as follows:
     * <p/>
     * link1.text=Example Link
     * link1.url=http://links.example
     * link2.text=Another Link
     * link2.url=http://another.example
     * .
     * .
     * .
     * linkN.text=Some Other Link
     * linkN.url=http://other.example
     *
     * @return String containing the HTML for these extra links
     */
    private String getExtraLinks()
    {
        // only attempt an IO operation one time ever
        if (extraLinks == null)
        {
            // A missing or unreadable file is cached as an empty Properties, so the file is not
            // looked for again while the class stays loaded.
            Properties links = new Properties();

            File linkFile = new File(Core.getSystemDirectory(), "extra_login_links.properties");

            if (!linkFile.exists())
            {
                extraLinks = links;
                return "";
            }

            try
            {
                FileInputStream in = new FileInputStream(linkFile);
                try
                {
                    links.load(in);
                }
                finally
                {
                    // The stream is closed in the inner finally even when load throws; an
                    // IOException from either load or close reaches the outer catch.
                    in.close();
                }
            }
            catch (IOException e)
            {
                extraLinks = links;
                return "";
            }
            extraLinks = links;
        }
        else if (extraLinks.isEmpty())
        {
            return "";
        }

        StringBuffer outText = new StringBuffer();

        outText.append("<br><div align=\"center\">");

        // Numbering starts at 1 and stops at the first index that lacks either a text or a url
        // entry; with link1 and link3 defined, only link1 is shown.
        int linkCount = 1;
        String nextText, nextUrl;

        while (true)
        {
            nextText = (String) extraLinks.get("link" + linkCount + ".text");
            nextUrl = (String) extraLinks.get("link" + linkCount + ".url");

            if ((nextText == null) || (nextUrl == null))
            {
                break;
            }

            outText.append("&nbsp;");
            outText.append(" <a href=\"");
            outText.append(nextUrl);
            outText.append("\"class=\"normText\">");
            outText.append(nextText);
            outText.append("</a> ");

            linkCount++;
        }

        outText.append("</div>");

        return outText.toString();
    }

    /**
     * Fill in the disclaimer text by reading it from a file.
     * The file should be called legal_disclaimer.txt and should
     * reside in the system directory.  If the file does not exist
     * or is not readable, no legal disclaimer text will be provided.
     *
     * @return A String containing the properly formatted code for the HTML disclaimer
     */
    private String getLegalDisclaimer()
    {
        // only attempt to read the file one time to conserve time
        if (legalDisclaimer == null)
        {
            // The cache is set to empty before the file is checked, so a missing file is
            // remembered and not looked for on later calls.
            legalDisclaimer = "";

            File legalFile = new File(Core.getSystemDirectory(), "legal_disclaimer.txt");

            if (!legalFile.exists())
            {
                return "";
            }

            StringBuffer outText = new StringBuffer();
            // ByteArrayOutputStream.toString() decodes the bytes with the platform default
            // charset.
            ByteArrayOutputStream results = new ByteArrayOutputStream();

            try
            {
                FileHelper.streamCopy(new FileInputStream(legalFile), results);

                outText.append("<br><div align=\"center\">");
                outText.append("<textarea class=\"legalTextArea\" readonly=\"yes\" rows=\"7\" cols=\"100\">");
                // The file text is HTML-escaped and shown in a read-only textarea of 7 rows by 100
                // columns, styled by legalTextArea.
                outText.append(CJIO.html(results.toString()));
                outText.append("</textarea></div>");

                legalDisclaimer = outText.toString();
            }
            catch (IOException e)
            {
                // Never mind, there just won't be a disclaimer
                legalDisclaimer = "";
            }
        }

        return legalDisclaimer;
    }

    // Private methods
    private final String getStringValue(String value, String defaultValue)
    {
        // Null and empty strings both yield the default; any other value, including whitespace, is
        // returned unchanged.
        String result;

        if ((value == null) || (value.length() <= 0))
        {
            result = defaultValue;
        }
        else
        {
            result = value;
        }

        return result;
    }

    private final boolean getBooleanValue(String boolString, boolean defaultValue)
    {
        // Case-insensitive: "Yes" and "TRUE" give true, "no" gives false, and anything
        // unrecognised such as "maybe" gives the default.
        boolean result;

        if ((boolString == null) || (boolString.length() == 0))
        {
            result = defaultValue;
        }
        else if (boolString.equalsIgnoreCase("yes") || boolString.equalsIgnoreCase("true"))
        {
            result = true;
        }
        else if (boolString.equalsIgnoreCase("no") || boolString.equalsIgnoreCase("false"))
        {
            result = false;
        }
        else
        {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Reads the display-name attribute for loc from the node at /trees/geographic and returns it,
     * or an empty string when the attribute is absent or any step throws.
     */
    private String getSystemName(Locale loc)
    {
        CoreDataSession session = null;
        String systemName = "";

        try
        {
            session = CoreDataSession.open();
            CoreNode geoNode = session.getRoot().evalToNode("/trees/geographic");

            if (geoNode.getAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, loc)) != null)
            {
                systemName = geoNode.getAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, loc));
            }
        }
        catch (Exception e)
        {
            // The finally block still runs after this return, so the session is closed on the
            // failure path too.
            return systemName;
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
        }

        return systemName;
    }
}
