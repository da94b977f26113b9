/*
 * Shows an HTML form fragment in a read-only editor pane and routes its submission to a caller's
 * handler. setContent wraps the fragment in a form ending with a Save submit input, and the custom
 * view factory renders form controls through MyFormView, which records that submit component as
 * submitButton. submit stores a handler and clicks the button, and the resulting form data reaches
 * the handler URL-decoded through handleData.
 */
package com.callazo.salamander.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.salamander.common.StringUtility;

import java.awt.Component;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class HtmlFormPane
{
    protected JEditorPane editorPane;
    protected HashMap radioGroups = new HashMap();
    protected LanguageInfo languageInfo;
    protected AbstractButton submitButton;
    /**
     * Read when the submit component is created, so setContent assigns it before setting the text
     * that builds the views.
     */
    protected boolean hideSubmitButton = true;
    protected SubmitHandler submitHandler;

    public HtmlFormPane(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        initialize();
    }

    protected void initialize()
    {
        editorPane = new JEditorPane();
        editorPane.setEditable(false);

        editorPane.setEditorKit(new MyEditorKit());
        editorPane.setBackground(UIManager.getColor("Panel.background"));
    }

    /**
     *
     * @param html raw html for form ... will be wrapped in html/body  tags
     * @param hideSubmitButton true if the submit button is dynamically driven
     */
    public void setContent(String html, boolean hideSubmitButton)
    {
        html = wrapConfigurationText(html);
        this.hideSubmitButton = hideSubmitButton;
        editorPane.setText(html);
        // Resets the caret and selection to the start after loading, leaving nothing selected.
        editorPane.moveCaretPosition(0);
        editorPane.setSelectionStart(0);
        editorPane.setSelectionEnd(0);
    }

    private String wrapConfigurationText(String html) {
        return convertXHtmlToHtml("<html><body><div style='vertical-align:middle'><form action='' method='get'>" +
                     html + "<input type='submit' value='Save'></form></div></body></html>");
    }

    private String convertXHtmlToHtml(String xhtml) {
        // Turns every "/>" into ">", so self-closing tags such as "<br/>" become "<br>"; the
        // replacement also hits any "/>" inside text or attribute values.
        return xhtml.replaceAll("/>",">");
    }

    public JEditorPane getEditorPane()
    {
        return editorPane;
    }

    public void submit(SubmitHandler handler)
    {
        submitHandler = handler;
        // With no rendered submit button the handler is stored but nothing is submitted; the click
        // runs the form view's submission, which ends in handleData and the handler.
        if (submitButton != null)
            submitButton.doClick();    // calls our submit data routine
    }

    protected void handleData(String data)
    {
        // The one-argument decode uses the platform default encoding; for example "a%2Fb+c"
        // decodes to "a/b c".
        data = URLDecoder.decode(data);
        if (submitHandler != null)
            submitHandler.submittedData(data);
    }

    public interface SubmitHandler
    {
        public void submittedData(String data);
    }

    public String cleanUpDataFromForm(String data){

        // Only these three encodings are undone, for example "x%3A1+y" becomes "x:1 y"; any other
        // %xx sequence stays as it is.
        data = StringUtility.stringReplace(data,"%2F", "/");
        data = StringUtility.stringReplace(data, "%3A", ":");
        data = StringUtility.stringReplace(data, "+", " ");

        return data;

    }

    protected class MyEditorKit extends HTMLEditorKit
    {
        public ViewFactory getViewFactory()
        {
            return new MyHTMLFactory();
        }
    }

    protected class MyHTMLFactory extends HTMLEditorKit.HTMLFactory
    {
        public View create(Element elem)
        {
            Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (o instanceof HTML.Tag)
            {
                HTML.Tag kind = (HTML.Tag) o;
                if (kind == HTML.Tag.INPUT || kind == HTML.Tag.SELECT || kind == HTML.Tag.TEXTAREA)
                {
                    // Only input, select and textarea elements get the overriding view; all other
                    // elements use the default HTML views.
                    return new MyFormView(elem);
                }
            }

            return super.create(elem);
        }


    }

    protected class MyFormView extends FormView
    {
        public MyFormView(Element element)
        {
            super(element);
        }

        /**
         * Both normal and image submissions are redirected to handleData instead of the default
         * form action.
         */
        protected void submitData(String data)
        {
            handleData(data);
        }

        protected void imageSubmit(String data)
        {
            handleData(data);
        }

        protected Component createComponent()
        {
            JComponent comp = (JComponent) super.createComponent();
            comp.setOpaque(false); // allow panel background to show through
            // Each submit input created replaces submitButton, so after new content is loaded,
            // submit clicks the newest form's button.
            if (getElement().getName().equals("input") &&
                getElement().getAttributes().getAttribute(HTML.Attribute.TYPE).equals("submit"))
            {
                // The submit input is recorded for submit(). It is placed in the form and shown
                // only when hideSubmitButton is false.
                submitButton = (AbstractButton)comp;
                submitButton.setVisible(!hideSubmitButton);
                return comp;
            }
            else
                return comp;

        }


    }
}
