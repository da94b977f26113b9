/*
 * Translates a view symbol held as signed zip bytes by keeping its entries in a map. The entries
 * are read and checked on first need, and the XML source is parsed again for each operation.
 * Changes go into the map, and getSymbolBytes writes the whole map out as a new signed zip.
 * setSymbolBytes drops the map so that later calls read the new bytes. Changes made by
 * insertLocalizedText or removeAllButOneLanguage reach the bytes only through getSymbolBytes.
 */
package com.callazo.green.common.salamander.i18n;

import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Translates a view (graphic) symbol: a signed zip whose entry "source.cjv" is the view's XML. The
 * translatable texts are the values of the "text" attributes in the view. Inserting translations
 * replaces each translated text by "@" and its resource key and writes one entry
 * "resources/&lt;locale&gt;.properties" per supported locale with the translations by key.
 */
public class ViewSymbolLocalizer implements SymbolLocalizer {
    private static final String SOURCE_ENTRY = "source.cjv";
    private static final String TEXT_ATTRIBUTE = "text";

    private final Locale defaultLocale;
    private byte[] symbolBytes;
    /**
     * Entry path to content, in the order read; null until first needed. This is the state every
     * method shares.
     */
    private Map<String, byte[]> entries;

    /** The symbol is read when it is first used. */
    public ViewSymbolLocalizer(byte[] symbolBytes, Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
        this.symbolBytes = symbolBytes;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    public void setSymbolBytes(byte[] symbolBytes) {
        this.symbolBytes = symbolBytes;
        this.entries = null;
    }

    private Map<String, byte[]> entries() throws IOException {
        // The read happens on first use, so bad bytes make the first caller that needs entries
        // fail, not the constructor.
        if (entries == null)
            entries = read(symbolBytes);
        return entries;
    }

    private static Map<String, byte[]> read(byte[] symbolBytes) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(symbolBytes))) {
            // Signature problems are reported to Interaction, whose methods throw
            // IllegalStateException.
            SecureSignedZipStreamDataInputter inputter = new SecureSignedZipStreamDataInputter(zip, new Interaction());
            for (String path : inputter.getEntryPaths()) {
                try (InputStream in = inputter.getInputStream(path).inputStream) {
                    // Each entry is read wholly into memory.
                    entries.put(path, in.readAllBytes());
                }
            }
        }
        return entries;
    }

    /** The symbol as a newly signed zip. */
    public byte[] getSymbolBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SecureSignedZipStreamDataOutputter outputter = new SecureSignedZipStreamDataOutputter(new ZipOutputStream(out));
        // Writes every cached entry in map order, changed or not.
        for (Map.Entry<String, byte[]> entry : entries().entrySet())
            outputter.writeEntry(entry.getKey(), entry.getValue());
        // close comes before toByteArray, so whatever the outputter writes when it closes is in
        // the returned bytes.
        outputter.close();
        return out.toByteArray();
    }

    private Document source() throws Exception {
        byte[] source = entries().get(SOURCE_ENTRY);
        if (source == null)
            throw new IOException("The view has no " + SOURCE_ENTRY);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        // DOCTYPE declarations are refused, so a source that carries one fails to parse.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(source));
    }

    private static java.util.List<Attr> textAttributes(Document document) {
        java.util.List<Attr> attributes = new ArrayList<Attr>();
        // "*" matches every element in document order, so texts come in the order they appear in
        // the view.
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Attr attribute = ((Element) elements.item(i)).getAttributeNode(TEXT_ATTRIBUTE);
            if (attribute != null)
                attributes.add(attribute);
        }
        return attributes;
    }

    public Collection<String> getLocalizableText() throws Exception {
        Set<String> texts = new LinkedHashSet<String>();
        for (Attr attribute : textAttributes(source())) {
            // A value starting with "@" already names a resource key from an earlier insertion, so
            // it is not offered again; the set keeps each text once.
            if (!attribute.getValue().startsWith("@"))
                texts.add(attribute.getValue());
        }
        return texts;
    }

    public void insertLocalizedText(LocalizedStringManager localizedStringManager) throws Exception {
        Document document = source();
        Map<Locale, Properties> resources = new LinkedHashMap<Locale, Properties>();
        // One Properties per supported locale, so a locale with no translations still gets its own
        // file.
        for (Locale locale : localizedStringManager.getSupportedLocales())
            resources.put(locale, new Properties());
        for (Attr attribute : textAttributes(document)) {
            LocalizedStringInfo info = localizedStringManager.getStringInfo(attribute.getValue());
            if (info == null)
                continue;
            for (Map.Entry<Locale, Properties> resource : resources.entrySet()) {
                String text = info.getLocalizedText(resource.getKey());
                // A locale with no translation falls back to the key text, so each file has each
                // key; "Start" with no fr translation is stored as Start in the fr file.
                resource.getValue().setProperty(info.getResourceKey(), text != null ? text : info.getKeyText());
            }
            // The value is replaced only after the lookup; an "@key" value from an earlier run
            // normally finds no info and is skipped.
            attribute.setValue("@" + info.getResourceKey());
        }
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The source is written back as UTF-8, whatever encoding it had before.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(source));
        entries().put(SOURCE_ENTRY, source.toByteArray());
        for (Map.Entry<Locale, Properties> resource : resources.entrySet()) {
            ByteArrayOutputStream properties = new ByteArrayOutputStream();
            // store escapes characters outside Latin-1, and the null comment leaves only the date
            // line at the top.
            resource.getValue().store(properties, null);
            // The name uses Locale.toString, such as resources/de_CH.properties; it replaces an
            // entry of the same name, and files for other locales stay.
            entries().put("resources/" + resource.getKey() + ".properties", properties.toByteArray());
        }
    }

    /**
     * Keeps one set of translations: "resources/&lt;locale&gt;.properties" of the locale, else of its
     * language, else of the default locale (or its language); the other sets are dropped. When none
     * of these is there, the symbol is left as it is.
     */
    public void removeAllButOneLanguage(Locale locale) throws Exception {
        Map<String, byte[]> symbolEntries = entries();
        String keep = null;
        // Candidates in order of preference: locale fr_CA with default en_US tries fr_CA, fr,
        // en_US and then en.
        for (Locale candidate : new Locale[]{locale, new Locale(locale.getLanguage()), defaultLocale,
                defaultLocale == null ? null : new Locale(defaultLocale.getLanguage())}) {
            if (candidate != null && symbolEntries.containsKey("resources/" + candidate + ".properties")) {
                keep = "resources/" + candidate + ".properties";
                break;
            }
        }
        // When no candidate file exists, nothing is removed, so the symbol keeps all its
        // translation files.
        if (keep == null)
            return;
        // Removing through the key set's iterator changes the cached map itself, and the change
        // shows up in the next getSymbolBytes.
        for (java.util.Iterator<String> paths = symbolEntries.keySet().iterator(); paths.hasNext(); ) {
            String path = paths.next();
            if (path.startsWith("resources/") && path.endsWith(".properties") && !path.equals(keep))
                paths.remove();
        }
    }

    /** Reading a view with missing or wrong signatures is refused. */
    private static final class Interaction implements SignedZipStreamInputterInteraction {
        public void noSignaturesFound() {
            throw new IllegalStateException("The view is not signed");
        }

        public void signatureMismatch(String entryPath) {
            throw new IllegalStateException("The view's entry " + entryPath + " does not match its signature");
        }

        public boolean isValid() {
            // Always true; problems are reported only by the exceptions thrown above.
            return true;
        }
    }
}
