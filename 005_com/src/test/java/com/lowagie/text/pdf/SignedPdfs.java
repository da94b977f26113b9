/*
 * Builds the PDF inputs for the signature tests in memory as byte arrays. formPdf,
 * blankSignatureFieldPdf and radioPdf create one-page documents. sign adds a signature, and each
 * other helper appends one more incremental revision with PdfStamper in append mode. Helpers are
 * chained by passing one result into the next, so the revision order equals the call order. All
 * signatures share one RSA key and self-signed certificate, created lazily once by ensureKey and
 * kept in static fields. main writes a single sample to the path given as its second argument.
 */
package com.lowagie.text.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;

/**
 * Test input maker: a one-page PDF with a text field, signed incrementally (append mode) with an
 * RSA key and a self-signed certificate made at run time, and later incremental changes.
 * main(kind, out) writes one sample: kind "signed" (nothing after the signature) or "changed"
 * (a field value and a comment added after the signature).
 */
public class SignedPdfs {
    /**
     * Set together by ensureKey and reused by every sign call; both stay null until the first
     * signature.
     */
    private static KeyPair keyPair;
    private static Certificate certificate;

    public static void main(String[] args) throws Exception {
        byte[] pdf = sign(formPdf(), "Signature1");
        // Any kind other than "changed" leaves the file as just the signature over the form.
        if ("changed".equals(args[0])) pdf = addComment(setField(pdf, "name", "changed after signing"));
        File out = new File(args[1]);
        // Parent folders are created first so writing to a new path does not fail.
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(out.toPath(), pdf);
        System.out.println("wrote " + out.getAbsolutePath() + " (" + pdf.length + " bytes)");
    }

    public static byte[] formPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Contract text to be signed."));
        // A text field "name" with the value "first value", which later tests change and then
        // check.
        TextField field = new TextField(writer, new Rectangle(72, 600, 300, 620), "name");
        field.setText("first value");
        writer.addAnnotation(field.getTextField());
        // Closing the document finishes the PDF, and only after that does out hold the complete
        // bytes.
        document.close();
        return out.toByteArray();
    }

    /** A one-page PDF with a blank (prepared) signature field of the given name. */
    public static byte[] blankSignatureFieldPdf(String fieldName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Please sign below."));
        // A signature field with a widget but no signature value, which sign later fills by name.
        PdfFormField field = PdfFormField.createSignature(writer);
        field.setWidget(new Rectangle(72, 700, 272, 750), null);
        field.setFieldName(fieldName);
        // The print flag makes the widget print along with the page.
        field.setFlags(PdfAnnotation.FLAGS_PRINT);
        // setPage ties the widget to the page currently being written, page 1.
        field.setPage();
        writer.addAnnotation(field);
        document.close();
        return out.toByteArray();
    }

    /** A one-page PDF with the radio group "choice": two kid widgets, "a" (on) and "b". */
    public static byte[] radioPdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Pick one."));
        // The first button has export value "a" and starts checked, so the group starts with "a"
        // on.
        RadioCheckField button = new RadioCheckField(writer, new Rectangle(72, 600, 92, 620), "choice", "a");
        button.setChecked(true);
        // In the library's API the first flag stops a click from turning the last button off, and
        // the second flag false keeps buttons from switching in unison.
        PdfFormField group = button.getRadioGroup(true, false);
        group.addKid(button.getRadioField());
        group.addKid(new RadioCheckField(writer, new Rectangle(100, 600, 120, 620), "choice", "b").getRadioField());
        writer.addAnnotation(group);
        document.close();
        return out.toByteArray();
    }

    public static byte[] sign(byte[] pdf, String fieldName) throws Exception {
        // Defaults to append mode, so the signature lands in a new revision and earlier bytes stay
        // unchanged.
        return sign(pdf, fieldName, true);
    }

    /** With append false the whole file is rewritten, so the signature lands in its only revision. */
    public static byte[] sign(byte[] pdf, String fieldName, boolean append) throws Exception {
        ensureKey();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReader reader = new PdfReader(pdf);
        // '\0' keeps the PDF version, and a null temporary file keeps the signing buffer in
        // memory.
        PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, append);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // The self-signed certificate is the whole chain; WINCER_SIGNED selects a PKCS#7
        // signature.
        appearance.setCrypto(keyPair.getPrivate(), new Certificate[] {certificate}, null,
                PdfSignatureAppearance.WINCER_SIGNED);
        appearance.setReason("test");
        // An existing field of that name is signed in place; otherwise a new visible field is made
        // on page 1.
        if (reader.getAcroFields().getFieldItem(fieldName) != null) appearance.setVisibleSignature(fieldName);
        else appearance.setVisibleSignature(new Rectangle(72, 700, 272, 750), 1, fieldName);
        stamper.close();
        return out.toByteArray();
    }

    public static byte[] setField(byte[] pdf, String name, String value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The true flag opens the stamper in append mode, so the new value becomes its own
        // revision.
        PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
        stamper.getAcroFields().setField(name, value);
        stamper.close();
        return out.toByteArray();
    }

    /** Redraws the normal appearance of the field's first widget, written under its existing object number. */
    public static byte[] redrawAppearance(byte[] pdf, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReader reader = new PdfReader(pdf);
        PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
        // Takes the /N entry of the first widget's /AP as an indirect reference; the cast fails if
        // that entry is a direct object.
        PdfIndirectReference ref = (PdfIndirectReference) reader.getAcroFields().getFieldItem(name).getWidget(0)
                .getAsDict(PdfName.AP).get(PdfName.N);
        PRStream appearance = (PRStream) PdfReader.getPdfObject(ref);
        // New content stream: set the fill colour to RGB 0 0 1, draw a 20 × 10 rectangle at the
        // origin, and fill it.
        appearance.setData("0 0 1 rg 0 0 20 10 re f".getBytes("ISO-8859-1"));
        // Writing with the old reference keeps the object number, so only that stream's contents
        // differ in the new revision.
        stamper.getWriter().addToBody(appearance, ref);
        stamper.close();
        return out.toByteArray();
    }

    public static byte[] addComment(byte[] pdf) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
        // An unopened text annotation on page 1 with title "reviewer" and icon "Comment", added as
        // a new revision.
        stamper.addAnnotation(PdfAnnotation.createText(stamper.getWriter(), new Rectangle(400, 700, 420, 720),
                "reviewer", "added after signing", false, "Comment"), 1);
        stamper.close();
        return out.toByteArray();
    }

    /** Appends a catalog /DSS dictionary whose /VRI holds one indirect entry under the given key. */
    public static byte[] addVri(byte[] pdf, String vriKey) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfReader reader = new PdfReader(pdf);
        PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
        // The cast gives access to markUsed, which the plain PdfWriter type does not offer.
        PdfStamperImp writer = (PdfStamperImp) stamper.getWriter();
        PdfDictionary entry = new PdfDictionary();
        entry.put(new PdfName("TU"), new PdfDate());
        PdfDictionary vri = new PdfDictionary();
        // The VRI key maps to an indirect object that holds a /TU date entry.
        vri.put(new PdfName(vriKey), writer.addToBody(entry).getIndirectReference());
        PdfDictionary dss = new PdfDictionary();
        dss.put(new PdfName("VRI"), vri);
        reader.getCatalog().put(new PdfName("DSS"), writer.addToBody(dss).getIndirectReference());
        // The catalog is an existing object; without marking it as used, the append revision would
        // not include the new /DSS entry.
        writer.markUsed(reader.getCatalog());
        stamper.close();
        return out.toByteArray();
    }

    /** Appends an invisible /DocTimeStamp signature field (placeholder token, not a real RFC 3161 one). */
    public static byte[] addDocTimeStamp(byte[] pdf, String fieldName) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // A zero-size rectangle on page 1 makes the field invisible.
        appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, fieldName);
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("ETSI.RFC3161"));
        dic.put(PdfName.TYPE, new PdfName("DocTimeStamp"));
        appearance.setCryptoDictionary(dic);
        java.util.HashMap<PdfName, Integer> exclusions = new java.util.HashMap<PdfName, Integer>();
        // Space reserved for /Contents: 64 bytes in hex take 128 characters, plus 2 for the angle
        // brackets, giving 130.
        exclusions.put(PdfName.CONTENTS, 2 * 64 + 2);
        appearance.preClose(exclusions);
        PdfDictionary update = new PdfDictionary();
        // 64 bytes written as hex exactly fill the space reserved by preClose.
        update.put(PdfName.CONTENTS, new PdfString(new byte[64]).setHexWriting(true));
        appearance.close(update);
        return out.toByteArray();
    }

    private static synchronized void ensureKey() throws Exception {
        // Once a key exists it is reused; the synchronized method keeps concurrent callers from
        // creating two keys.
        if (keyPair != null) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=Test Signer");
        // The serial number is taken from the current time in milliseconds.
        certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certGen.setIssuerDN(name);
        certGen.setSubjectDN(name);
        // Valid from 60000 ms (one minute) ago to 86400000 ms (one day) ahead, so the certificate
        // is already valid when used.
        certGen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        certGen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm("SHA256withRSA");
        // Issuer and subject are the same name and the certificate is signed with its own key,
        // which makes it self-signed.
        certificate = certGen.generate(keyPair.getPrivate());
    }
}
