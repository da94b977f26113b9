package com.callazo.green.core.ui.css.standards;

import com.callazo.green.core.ui.css.validations.CSS3Validator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Updates JSP pages to render in CSS3 standards mode, overwriting them:
 * <ul>
 * <li>the page's document type becomes "&lt;!DOCTYPE html&gt;" (the one declaration that puts every
 * browser in standards mode): an older one is replaced, and a page with an &lt;html&gt; tag but none
 * gets it before that tag;</li>
 * <li>each CSS declaration, in style attributes and &lt;style&gt; blocks, that the validator finds
 * invalid in standards mode gets the units it lacks.</li>
 * </ul>
 * A page that needs neither is left as it is.
 */
public class StandardsModeConverter {
    static final String DOCTYPE = "<!DOCTYPE html>";
    private static final Pattern OLD_DOCTYPE = Pattern.compile("(?is)<!DOCTYPE[^>]*>");
    private static final Pattern HTML_TAG = Pattern.compile("(?i)<html[\\s>]");
    private static final Pattern STYLE_ATTRIBUTE = Pattern.compile("(?is)(\\sstyle\\s*=\\s*)(\"[^\"]*\"|'[^']*')");
    private static final Pattern STYLE_BLOCK = Pattern.compile("(?is)(<style[^>]*>)(.*?)(</style>)");
    private static final Pattern DECLARATION = Pattern.compile("([\\w-]+)(\\s*:\\s*)([^;{}\"']+)");

    private final CSS3Validator validator;
    private UpdateReporter reporter = message -> {
    };

    public StandardsModeConverter(CSS3Validator validator) {
        this.validator = validator;
    }

    public void setUpdateReporter(UpdateReporter reporter) {
        this.reporter = reporter;
    }

    /** Updates the file; a failure is in the result. */
    public UpdateResult upgradeSingleFile(File file) {
        UpdateResult result = new UpdateResult();
        upgrade(file, result);
        return result;
    }

    /** Updates every JSP file (".jsp") in the directory and the directories below it. */
    public UpdateResult upgradeFilesInDirectory(File directory) {
        UpdateResult result = new UpdateResult();
        if (!directory.isDirectory())
            result.addError(new UpdateException(directory + " is no directory", null));
        else
            upgradeBelow(directory, result);
        return result;
    }

    private void upgradeBelow(File directory, UpdateResult result) {
        File[] files = directory.listFiles();
        if (files == null) {
            result.addError(new UpdateException("Cannot list " + directory, null));
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory())
                upgradeBelow(file, result);
            else if (file.getName().toLowerCase().endsWith(".jsp"))
                upgrade(file, result);
        }
    }

    private void upgrade(File file, UpdateResult result) {
        try {
            String page = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).toString();
            String updated = convert(page);
            if (updated.equals(page)) {
                reporter.updateMessage("No change needed: " + file);
            } else {
                Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
                reporter.updateMessage("Updated: " + file);
            }
        } catch (IOException e) {
            reporter.updateMessage("Failed: " + file);
            result.addError(new UpdateException("Cannot update " + file + ": " + e.getMessage(), e));
        }
    }

    /** The page in standards mode (see the class). */
    String convert(String page) {
        Matcher doctype = OLD_DOCTYPE.matcher(page);
        if (doctype.find()) {
            page = page.substring(0, doctype.start()) + DOCTYPE + page.substring(doctype.end());
        } else {
            Matcher html = HTML_TAG.matcher(page);
            if (html.find())
                page = page.substring(0, html.start()) + DOCTYPE + "\n" + page.substring(html.start());
        }
        Matcher attribute = STYLE_ATTRIBUTE.matcher(page);
        StringBuffer out = new StringBuffer();
        while (attribute.find())
            attribute.appendReplacement(out, Matcher.quoteReplacement(attribute.group(1) + fixDeclarations(attribute.group(2))));
        attribute.appendTail(out);
        Matcher block = STYLE_BLOCK.matcher(out.toString());
        StringBuffer done = new StringBuffer();
        while (block.find())
            block.appendReplacement(done, Matcher.quoteReplacement(block.group(1) + fixDeclarations(block.group(2)) + block.group(3)));
        block.appendTail(done);
        return done.toString();
    }

    private String fixDeclarations(String css) {
        Matcher m = DECLARATION.matcher(css);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = m.group(3);
            if (!validator.isValidDeclaration(m.group(1), value))
                value = validator.addMissingUnits(value);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
