/*
 * Tests PdfSignatureChanges on PDFs built with SignedPdfs. Each reported PdfRevisionObject is tied
 * to the signature whose revision, or a later one, introduced it, and carries a signature position
 * that counts signatures from 1. The describe helper turns each object into one line, so most
 * tests compare the whole expected list in order. The cases cover field and comment changes, a
 * second signature, radio buttons, a redrawn appearance, a prepared signature field, DSS/VRI
 * entries, and input that is unsigned or not a PDF.
 */
package com.lowagie.text.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SignatureChangesTest {

    /** One line per reported object: position, type, subtype, signature or field name, parent. */
    private static List<String> describe(byte[] pdf) {
        // For a signature entry the line shows the signature name. Other entries show the field
        // name, which is "null" for comments.
        List<String> lines = new ArrayList<String>();
        for (PdfRevisionObject o : new PdfSignatureChanges(pdf).getChangedObject()) {
            lines.add(o.getSignaturePosition() + " " + o.getType() + " " + o.getSubType() + " "
                    + (o.getSignatureName() != null ? o.getSignatureName() : o.getFieldName()) + " " + o.getParentSignature());
        }
        return lines;
    }

    @Test
    void signedDocumentWithoutLaterChangesReportsOnlyTheSignature() throws Exception {
        byte[] signed = SignedPdfs.sign(SignedPdfs.formPdf(), "Signature1");

        // Signing alone produces exactly one reported object: the signature itself.
        List<PdfRevisionObject> changes = new PdfSignatureChanges(signed).getChangedObject();

        assertEquals(1, changes.size());
        PdfRevisionObject signature = changes.get(0);
        assertEquals(PdfName.SIG, signature.getType());
        assertEquals("Signature1", signature.getSignatureName());
        assertEquals(1, signature.getSignaturePosition());
        // The signature sits on page 1, the page where SignedPdfs places the visible signature.
        assertEquals(1, signature.getPage());
    }

    @Test
    void fieldValueAndCommentAddedAfterSignatureAreAttributedToIt() throws Exception {
        byte[] signed = SignedPdfs.sign(SignedPdfs.formPdf(), "Signature1");
        byte[] changed = SignedPdfs.addComment(SignedPdfs.setField(signed, "name", "changed after signing"));

        List<PdfRevisionObject> changes = new PdfSignatureChanges(changed).getChangedObject();

        // the field is reported once, for the revision that changed it, not for the unchanged ones
        assertEquals(List.of("1 /Sig null Signature1 null", "1 /Tx /Widget name Signature1",
                "1 /Annot /Text null Signature1"), describe(changed));
        // The second entry is the field entry, and it carries the value written after signing.
        assertEquals("changed after signing", changes.get(1).getFieldValue().toString());
    }

    @Test
    void secondSignatureStartsANewPosition() throws Exception {
        byte[] first = SignedPdfs.setField(SignedPdfs.sign(SignedPdfs.formPdf(), "Signature1"), "name", "x");
        // The field change comes before the second signature and stays with position 1. The
        // comment comes after it and goes to position 2.
        byte[] both = SignedPdfs.addComment(SignedPdfs.sign(first, "Signature2"));

        assertEquals(List.of("1 /Sig null Signature1 null", "1 /Tx /Widget name Signature1",
                "2 /Sig null Signature2 null", "2 /Annot /Text null Signature2"), describe(both));
    }

    @Test
    void radioButtonChangedAfterSignatureIsReported() throws Exception {
        // Two /Btn entries are expected for "choice", matching the group's two kid widgets when
        // the selection moves from a to b.
        byte[] changed = SignedPdfs.setField(SignedPdfs.sign(SignedPdfs.radioPdf(), "Signature1"), "choice", "b");

        assertEquals(List.of("1 /Sig null Signature1 null", "1 /Btn /Widget choice Signature1",
                "1 /Btn /Widget choice Signature1"), describe(changed));
    }

    @Test
    void appearanceRedrawnUnderItsObjectNumberIsReported() throws Exception {
        // Only the appearance stream changes, under its old object number, yet the change is
        // reported as a change to the "name" field's widget.
        byte[] changed = SignedPdfs.redrawAppearance(SignedPdfs.sign(SignedPdfs.formPdf(), "Signature1"), "name");

        assertEquals(List.of("1 /Sig null Signature1 null", "1 /Tx /Widget name Signature1"), describe(changed));
    }

    @Test
    void preparedSignatureFieldIsNotCountedUntilSigned() throws Exception {
        // Signing fills the prepared field. The field itself is not reported as a separate change,
        // and only the signature and the comment are listed.
        byte[] signed = SignedPdfs.sign(SignedPdfs.blankSignatureFieldPdf("Prepared"), "Prepared");

        assertEquals(List.of("1 /Sig null Prepared null", "1 /Annot /Text null Prepared"),
                describe(SignedPdfs.addComment(signed)));
    }

    @Test
    void vriEntryIsReportedAloneButDroppedBesideAComment() throws Exception {
        byte[] withVri = SignedPdfs.addVri(SignedPdfs.sign(SignedPdfs.formPdf(), "Signature1"), "ABCDEF0123");

        List<PdfRevisionObject> changes = new PdfSignatureChanges(withVri).getChangedObject();
        assertEquals(2, changes.size());
        // The VRI entry follows the signature. Its key is returned as annotation text, and its
        // parent is the fixed marker "VRI_METADATA" rather than a signature name.
        PdfRevisionObject vri = changes.get(1);
        assertEquals(new PdfName("VRI"), vri.getType());
        assertEquals(new PdfName("ABCDEF0123"), vri.getAnnotText());
        assertEquals("VRI_METADATA", vri.getParentSignature());
        assertEquals(1, vri.getSignaturePosition());

        List<String> withComment = describe(SignedPdfs.addComment(withVri));
        // Once a comment is present the VRI entry is no longer listed, and only the signature and
        // the comment remain.
        assertEquals(List.of("1 /Sig null Signature1 null", "1 /Annot /Text null Signature1"), withComment);
    }

    @Test
    void unsignedDocumentHasNoChanges() throws Exception {
        assertEquals(List.of(), new PdfSignatureChanges(SignedPdfs.formPdf()).getChangedObject());
        // Bytes that are not a PDF make getCheckedSignatureList return null.
        assertNull(new PdfSignatureChanges("not a pdf".getBytes()).getCheckedSignatureList("not a pdf".getBytes()));
    }
}
