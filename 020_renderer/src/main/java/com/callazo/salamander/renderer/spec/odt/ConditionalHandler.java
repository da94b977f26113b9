/*
 * Works through each in-memory entry of the document in four passes: conditional sections, then
 * hidden paragraphs, then hidden text, then conditional text. Each pass selects its elements
 * afresh after the one before has changed the tree, so fields inside a removed section or
 * paragraph are neither found nor evaluated. Conditions go through a small recursive-descent
 * parser over the property names, with or binding loosest, then and, then the comparisons, then
 * not and parentheses.
 */
package com.callazo.salamander.renderer.spec.odt;

import com.callazo.salamander.renderer.spec.odt.property.BooleanPropertyMap;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Settles the conditional content of a document against a project's yes/no properties, so the
 * written document holds only what applies. The conditions are OpenDocument ones, written in the
 * property names, for example "ooow:bacnet", "!is_metric", "modem and not wap" or "is_csi_2004 == 1"
 * (operators: ! not, and &amp;&amp;, or ||, == != eq neq, parentheses; constants true false 1 0).
 * As in OpenDocument, a true condition hides:
 * <ul>
 * <li>a section (text:section with text:condition) is removed when its condition is true, and
 * otherwise kept without its condition;</li>
 * <li>a hidden paragraph field (text:hidden-paragraph) removes its paragraph when true;</li>
 * <li>a hidden text field (text:hidden-text) shows its text only when false;</li>
 * <li>a conditional text field (text:conditional-text) shows the true or the false text.</li>
 * </ul>
 */
public class ConditionalHandler {

    /**
     * @throws IllegalArgumentException when a condition is malformed or names an unknown property
     */
    public void processDocument(Document document, BooleanPropertyMap properties) {
        // Styles are handled as well as content, so headers and footers are settled too; an
        // exception from any condition propagates and leaves the changes already made in place.
        for (UpdateEntry entry : document.getUpdateEntries()) {
            process(entry.getRoot(), properties);
        }
    }

    private void process(Element root, BooleanPropertyMap properties) {
        for (Element section : select(root, "section")) {
            String condition = section.attributeValue(Odf.text("condition"));
            if (condition == null || section.getParent() == null) {
                continue;
            }
            // A true condition removes the section with all its content; a false one keeps it but
            // drops text:condition and text:display so the written section carries no condition.
            if (evaluate(condition, properties)) {
                section.detach();
            } else {
                section.remove(section.attribute(Odf.text("condition")));
                if (section.attribute(Odf.text("display")) != null) {
                    section.remove(section.attribute(Odf.text("display")));
                }
            }
        }
        for (Element field : select(root, "hidden-paragraph")) {
            if (field.getParent() == null) {
                continue;
            }
            Element paragraph = field.getParent();
            // The paragraph goes only when the condition is true and the field sits directly in a
            // text:p or text:h; otherwise only the field is removed, so a true field inside a
            // text:span leaves its paragraph.
            if (evaluate(field.attributeValue(Odf.text("condition")), properties)
                && (Odf.isText(paragraph, "p") || Odf.isText(paragraph, "h"))) {
                paragraph.detach();
            } else {
                field.detach();
            }
        }
        for (Element field : select(root, "hidden-text")) {
            if (field.getParent() == null) {
                continue;
            }
            // A true condition gives an empty string and a missing text:string-value gives null;
            // in both cases the field is removed with nothing put in its place.
            String text = evaluate(field.attributeValue(Odf.text("condition")), properties) ? "" : field.attributeValue(Odf.text("string-value"));
            replaceWithText(field, text);
        }
        for (Element field : select(root, "conditional-text")) {
            if (field.getParent() == null) {
                continue;
            }
            boolean value = evaluate(field.attributeValue(Odf.text("condition")), properties);
            replaceWithText(field, field.attributeValue(Odf.text(value ? "string-value-if-true" : "string-value-if-false")));
        }
    }

    /**
     * The XPath matches on local name alone, so the namespace check keeps only text-namespace
     * elements; the "//" path searches the whole document of root, and the list is fixed before
     * the caller changes anything.
     */
    private static List<Element> select(Element root, String localName) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node : (List<Node>) root.selectNodes("//*[local-name()='" + localName + "']")) {
            if (Odf.isText((Element) node, localName)) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Editing the parent's live content list puts the new text node at the field's exact position
     * among its siblings; with null or empty text only the field is removed.
     */
    private static void replaceWithText(Element field, String text) {
        Element parent = field.getParent();
        List content = parent.content();
        int index = content.indexOf(field);
        content.remove(index);
        if (text != null && text.length() > 0) {
            content.add(index, org.dom4j.DocumentHelper.createText(text));
        }
    }

    /**
     * The value of an OpenDocument condition; the "ooow:" prefix is optional.
     */
    public boolean evaluate(String condition, BooleanPropertyMap properties) {
        // A field without text:condition reaches here with null and fails rather than counting as
        // false.
        if (condition == null) {
            throw new IllegalArgumentException("A condition is missing");
        }
        String expression = condition.trim();
        int colon = expression.indexOf(':');
        // Only a run of letters before the first colon is dropped: "ooow:bacnet" becomes "bacnet",
        // while "a == b" has no colon and stays as it is.
        if (colon > 0 && expression.substring(0, colon).matches("[A-Za-z]+")) {
            expression = expression.substring(colon + 1);
        }
        Parser parser = new Parser(expression, properties);
        boolean value = parser.parseOr();
        parser.skipSpaces();
        // Everything must be consumed: in "modem wap" parsing stops after "modem" with position 6
        // at "wap", and the condition is rejected.
        if (parser.position < expression.length()) {
            throw new IllegalArgumentException("Unexpected text in condition '" + condition + "' at " + parser.position);
        }
        return value;
    }

    private static class Parser {
        private final String text;
        private final BooleanPropertyMap properties;
        private int position;

        Parser(String text, BooleanPropertyMap properties) {
            this.text = text;
            this.properties = properties;
        }

        void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        /**
         * Consumes the operator if it comes next; words must end at a word boundary.
         */
        boolean accept(String operator) {
            skipSpaces();
            // Matching ignores case, so "AND" works. The boundary check keeps a word operator from
            // taking the start of a name: in "notify", accept("not") fails because 'i' is a name
            // character, so it is read as a property.
            if (!text.regionMatches(true, position, operator, 0, operator.length())) {
                return false;
            }
            int end = position + operator.length();
            if (Character.isLetter(operator.charAt(0)) && end < text.length() && isNameChar(text.charAt(end))) {
                return false;
            }
            position = end;
            return true;
        }

        boolean parseOr() {
            boolean value = parseAnd();
            // The right side is parsed and evaluated before combining, with no short-circuit,
            // since its tokens must be consumed; an unknown property on the right fails even when
            // the left already decides.
            while (accept("||") || accept("or")) {
                boolean right = parseAnd();
                value = value || right;
            }
            return value;
        }

        boolean parseAnd() {
            boolean value = parseComparison();
            while (accept("&&") || accept("and")) {
                boolean right = parseComparison();
                value = value && right;
            }
            return value;
        }

        boolean parseComparison() {
            boolean value = parseUnary();
            while (true) {
                // Comparisons chain left to right: "is_csi_2004 == 1" with the property true is
                // true == true, giving true, and "a == b == c" is (a == b) == c.
                if (accept("==") || accept("eq")) {
                    value = value == parseUnary();
                } else if (accept("!=") || accept("neq")) {
                    value = value != parseUnary();
                } else {
                    return value;
                }
            }
        }

        boolean parseUnary() {
            if (accept("!") || accept("not")) {
                return !parseUnary();
            }
            skipSpaces();
            if (accept("(")) {
                boolean value = parseOr();
                if (!accept(")")) {
                    throw new IllegalArgumentException("Missing ) in condition '" + text + "'");
                }
                return value;
            }
            int start = position;
            // A name is a run of letters, digits and underscores; an empty run, as at the end of
            // "a and", is an error.
            while (position < text.length() && isNameChar(text.charAt(position))) {
                position++;
            }
            String name = text.substring(start, position);
            if (name.length() == 0) {
                throw new IllegalArgumentException("A name is missing in condition '" + text + "' at " + start);
            }
            // Constants come before property lookup: true and false in any case, but 1 and 0 only
            // exactly, so "01" is looked up as a property.
            if (name.equalsIgnoreCase("true") || name.equals("1")) {
                return true;
            }
            if (name.equalsIgnoreCase("false") || name.equals("0")) {
                return false;
            }
            try {
                // Any runtime exception from the map is rewrapped to name both the property and
                // the condition.
                return properties.getValue(name);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Unknown property '" + name + "' in condition '" + text + "'", e);
            }
        }

        private static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_';
        }
    }
}
