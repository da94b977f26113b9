/*
 * Finds which annotations, form fields, signatures and DSS VRI entries each incremental revision
 * of a signed PDF added or changed, and ties each one to a signature by counting.
 * getCheckedSignatureList cuts the bytes back to the previous "%%EOF", recurses on that older
 * revision first, then lists the current revision's objects by object number and diffs them
 * against the older list. Changes therefore reach the shared changedObject list oldest revision
 * first, while sigPos and sigName carry the running signature count and latest signer across
 * recursion levels. getChangedObject drives one full scan and then drops VRI entries from
 * signature positions that also hold an annotation or form change.
 */
package com.lowagie.text.pdf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.unizeto.itext.ext.PdfDSSObject;

public class PdfSignatureChanges {
    private byte[] pdfBytes;
    /**
     * Filled across all recursion levels, oldest revision first; each call of getChangedObject
     * appends to it again.
     */
    private List<PdfRevisionObject> changedObject = new ArrayList<PdfRevisionObject>();
    /**
     * Counts signatures seen so far across all revisions. The recursion handles the oldest
     * revision first, so the first signature gets position 1. Blank signature fields and document
     * timestamps also have the field type /Sig but no signature name, and are not counted.
     */
    private int sigPos = 0;
    /**
     * Name of the most recently counted signature; objects found in later revisions take it as
     * their parentSignature.
     */
    private String sigName;
    /**
     * Stored as parentSignature on every VRI entry in place of sigName.
     */
    private static final String VRI_PARENT_SIGNATURE = "VRI_METADATA";
    private static final int VRI_SIG_QUALITY = 3;

    public PdfSignatureChanges(byte[] data){
        this.pdfBytes = data;
    }

    /**
     * Runs the whole scan and then the VRI filter. changedObject and sigPos live on the instance,
     * so a second call appends a second set of results with positions counted on from the first
     * run; use one instance per scan.
     */
    public List<PdfRevisionObject> getChangedObject(){
        getCheckedSignatureList(pdfBytes);
        removeVriFromSignaturePositionsWithAnnotationOrForm();

        return changedObject;
    }

    /**
     * Gets older revision
     * @param pdfBytes the PDF file content.
     * @return the content of older revision excluding the final Trailer
     */
    private byte[] getOlderRevision(byte[] pdfBytes) {
        byte[] older = null;
        int findPosOneBeforeLast = findPosOneBeforeLast(pdfBytes, "%%EOF".getBytes());

        // In the usual single-revision file the lone "%%EOF" leaves iPos at -1 in
        // findPosOneBeforeLast, which then returns -1 + 3 = 2.
        if (findPosOneBeforeLast != 2) { //no "%%EOF" before the last one means there is no older revision
            // The end index is exclusive, so the older revision keeps its own "%%EOF" and the two
            // bytes after it.
            older = Arrays.copyOfRange(pdfBytes, 0, findPosOneBeforeLast);
        }

        return older;
    }

    /**
     * Finds position of one before last occurence of "%%EOF"
     * @param srcData pdf file content
     * @param dataToFind content to find
     * @return returns pos of the real tailer for older revision
     */
    private int findPosOneBeforeLast(byte[] srcData, byte[] dataToFind) {
        int iDataLen = srcData.length;
        int iDataToFindLen = dataToFind.length;
        int iMatchDataCntr = 0;
        // last holds the index of the final byte of the latest full match; at each new full match
        // iPos takes the previous one.
        int last = -1;
        int iPos = -1;

        for (int i = 0; i < iDataLen; i++) {
            // We found matching characters. Incr counter and go to next srcData character.
            // (Keep also position of the current matching character.)
            if (srcData[i] == dataToFind[iMatchDataCntr]) {
                iMatchDataCntr++;
                iPos = i;
            }
            // Does dataToFind array start only with matched 1 character?
            // e.g. srcData: _ABCDEF_#ABCDEF , dataToFind: #ABC
            // We found 1 matching character. Advance counter to 2nd character.
            else if (srcData[i] == dataToFind[0]) {
                iMatchDataCntr = 1;
            }
            // Restart matching from the first character of dataToFind.
            else {
                iMatchDataCntr = 0;
            }
            // If counter equals to len of dataToFind array, we found the array.
            if (iMatchDataCntr == iDataToFindLen) {
                // E.g. with "%%EOF" ending at indexes 999 and 2047, the second match sets iPos to
                // 999 and last to 2047.
                iPos = last;
                last = i;
                iMatchDataCntr = 0;
            }
        }

        // Adding 3 keeps the closing 'F' and the two bytes after it, such as a CR LF pair; e.g.
        // 999 gives 1002.
        return iPos + 3;
    }

    /**
     * Collects the annotations, form fields, signatures and VRI entries of a revision
     * and records the ones changed against the previous revision.
     * @param data the pdf document as Byte array.
     * @return the objects of this revision keyed by object number, or null if the document cannot be read
     */
    public Map<Integer, PdfRevisionObject> getCheckedSignatureList(byte[] data) {
        PdfReader pdfReader = null;

        try {
            pdfReader = new PdfReader(data);
        } catch (Exception e) {
            // An unreadable revision gives null; the caller then treats its own revision as the
            // oldest one.
            return null;
        }

        Map<Integer, PdfRevisionObject> pdfRevisionObjects = new LinkedHashMap<Integer, PdfRevisionObject>();
        AcroFields acroFields = pdfReader.getAcroFields();
        Set<String> sigNames = new HashSet<String>(acroFields.getSignatureNames());

        //timestamp is not signature, filter it out
        Set<String> result = new HashSet<>();
        // Signature dictionaries whose /Type is DocTimeStamp are dropped, so their fields are
        // handled below as ordinary /Sig form fields with no signature name and never raise
        // sigPos.
        for (String name : sigNames) {
            PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(name);
            PdfName type = (PdfName) signatureDictionary.get(PdfName.TYPE);
            if (!PdfNames.DOCUMENT_TIMESTAMP.equals(type))
                result.add(name);
        }
        sigNames = result;

        // Recursing before the page loop makes every older revision record its changes into
        // changedObject first, and leaves sigName holding the last signer of the older revisions.
        byte[] olderRevision = getOlderRevision(data);
        Map<Integer, PdfRevisionObject> previousRevisionList = null;
        if(olderRevision != null){
         previousRevisionList = getCheckedSignatureList(olderRevision);
        }



        for (int x = 1; x <= pdfReader.getNumberOfPages(); x++) {
            PdfArray annotsArray = pdfReader.getPageN(x).getAsArray(PdfName.ANNOTS);
            if (annotsArray != null) {

                for (int k = 0; k < annotsArray.size(); k++) {
                    PdfObject pdfObject = PdfReader.getPdfObject(annotsArray.getDirectObject(k));

                    if (pdfObject instanceof PdfDictionary) {

                        PdfDictionary annot = (PdfDictionary) pdfObject;
                        // Assumes each /Annots entry is an indirect reference; its text form such
                        // as "12 0 R" yields 12, the key that matches the same annotation across
                        // revisions.
                        String[] split = annotsArray.getArrayList().get(k).toString().split(" ");
                        // /FT may sit on a parent field rather than on the widget, so it is looked
                        // up through the /Parent chain.
                        PdfObject ft = getInheritable(annot, PdfName.FT);
                        // Subtypes accepted by AllowedAnnotations are recorded as plain /Annot
                        // entries before any field type is considered.
                        if(AllowedAnnotations.contains((PdfName) PdfReader.getPdfObject(annot.get(PdfName.SUBTYPE)))){
                            PdfRevisionObject myObj = new PdfRevisionObject();
                            myObj.setType(PdfName.ANNOT);
                            myObj.setSubType(annot.getAsName(PdfName.SUBTYPE));
                            // sigName still names the last signature of an older revision here,
                            // because this revision's signatures are counted only after the page
                            // loop.
                            myObj.setParentSignature(sigName);
                            myObj.setPage(x);
                            addToMap(pdfRevisionObjects, Integer.parseInt(split[0]), myObj);
                        } else if (ft != null) {
                            PdfString fieldNameObj = (PdfString) getInheritable(annot, PdfName.T);
                            boolean isSignatureField = false;
                            if (fieldNameObj != null) {
                                for (String name : sigNames) {
                                    if (name.equals(fieldNameObj.toString())) {
                                        isSignatureField = true;
                                        break;
                                    }
                                }
                            }

                            // A signature widget is recorded once even when listed on several
                            // pages; the first page wins.
                            if (isSignatureField && pdfRevisionObjects.containsKey(Integer.parseInt(split[0])) == false) {
                                PdfRevisionObject myObj = new PdfRevisionObject();
                                myObj.setSignatureName(fieldNameObj.toString());
                                myObj.setType(PdfName.SIG);
                                myObj.setPage(x);
                                addToMap(pdfRevisionObjects, Integer.parseInt(split[0]), myObj);


                            } else if(!isSignatureField){
                                PdfRevisionObject myObj = new PdfRevisionObject();
                                // A field type that is not a name falls back to the name Widget.
                                myObj.setType(ft instanceof PdfName ? (PdfName) ft : new PdfName("Widget"));
                                myObj.setSubType(annot.getAsName(PdfName.SUBTYPE));
                                myObj.setParentSignature(sigName);
                                myObj.setPage(x);

                                // Extrahiere zusätzliche Daten für Form-Fields
                                PdfObject fieldValue = getInheritable(annot, PdfName.V);
                                if (fieldValue != null)
                                    myObj.setFieldValue(fieldValue);

                                PdfObject appearanceStream = PdfReader.getPdfObject(annot.get(PdfName.AP));
                                if (appearanceStream != null)
                                    myObj.setAppearanceStream(appearanceStream);

                                if (fieldNameObj != null)
                                    myObj.setFieldName(fieldNameObj.toString());

                                addToMap(pdfRevisionObjects, Integer.parseInt(split[0]), myObj);
                            }
                        } else if(PdfReader.getPdfObject(annot.get(PdfName.PARENT)) == null){
                            PdfRevisionObject myObj = new PdfRevisionObject();
                            myObj.setType(annot.getAsName(PdfName.TYPE));
                            myObj.setSubType(annot.getAsName(PdfName.SUBTYPE));
                            myObj.setParentSignature(sigName);
                            myObj.setPage(x);
                            addToMap(pdfRevisionObjects, Integer.parseInt(split[0]), myObj);
                        }
                    }
                }
            }
        }

        // VRI entries are added after the annotations, so an annotation already stored under the
        // same number keeps its slot.
        addVriObjects(pdfReader, pdfRevisionObjects);

        // With an older revision the diff decides what is new; without one this is the oldest
        // readable revision, and only its named signatures are recorded, numbered from 1 in
        // ascending object number.
        if (previousRevisionList != null) {
            checkChanges(previousRevisionList, pdfRevisionObjects);
        } else {
            for (Integer next : getSortedKeys(pdfRevisionObjects)) {
                PdfRevisionObject current = pdfRevisionObjects.get(next);
                if (current.getType() != null && current.getType().equals(PdfName.SIG) && current.getSignatureName() != null) {
                    sigName = current.getSignatureName();
                    sigPos++;
                    current.setSignaturePosition(sigPos);
                    changedObject.add(current);
                }

            }
        }

        return pdfRevisionObjects;
    }

    /**
     * Looks the key up on the field and then on each /Parent in turn, returning the first value
     * found or null; e.g. a widget without /FT whose parent has /FT /Tx yields /Tx.
     */
    private static PdfObject getInheritable(PdfDictionary field, PdfName key) {
        PdfObject value = PdfReader.getPdfObject(field.get(key));
        for (PdfDictionary parent = field.getAsDict(PdfName.PARENT); value == null && parent != null; parent = parent.getAsDict(PdfName.PARENT))
            value = PdfReader.getPdfObject(parent.get(key));
        return value;
    }

    /**
     * Records each entry of the catalog's DSS VRI dictionary whose value resolves to a dictionary;
     * a missing catalog, DSS or VRI dictionary adds nothing.
     */
    private void addVriObjects(PdfReader pdfReader, Map<Integer, PdfRevisionObject> pdfRevisionObjects) {
        PdfDictionary catalog = pdfReader.getCatalog();
        if (catalog == null) return;

        PdfDictionary dssDictionary = catalog.getAsDict(PdfDSSObject.OBJECT_DSS);
        if (dssDictionary == null) return;

        PdfDictionary vriDictionary = dssDictionary.getAsDict(PdfDSSObject.OBJECT_VRI);
        if (vriDictionary == null) return;

        for (PdfName vriKey : (Set<PdfName>) vriDictionary.getKeys()) {
            PdfObject rawVriObject = vriDictionary.get(vriKey);
            PdfObject vriObject = PdfReader.getPdfObject(rawVriObject);
            if (!(vriObject instanceof PdfDictionary)) continue;

            PdfRevisionObject myObj = new PdfRevisionObject();
            myObj.setType(PdfDSSObject.OBJECT_VRI);
            myObj.setSubType(PdfDSSObject.OBJECT_VRI);
            myObj.setParentSignature(VRI_PARENT_SIGNATURE);
            myObj.setSigQuality(VRI_SIG_QUALITY);
            myObj.setPage(0);
            myObj.setObjectNumber(extractVriObjectNumber(rawVriObject, vriKey));
            myObj.setAnnotText(vriKey);

            addToMap(pdfRevisionObjects, (int) myObj.getObjectNumber(), myObj);
        }
    }

    /**
     * Used for VRI entries held directly in the dictionary: clearing the sign bit keeps the hash
     * in 0..Integer.MAX_VALUE, so the result stays in that range, and the same key gives the same
     * number in every revision, letting checkChanges match it.
     */
    private int buildSyntheticVriObjectNumber(PdfName vriKey) {
        int hash = ("VRI:" + vriKey.toString()).hashCode() & 0x7fffffff;
        return Integer.MAX_VALUE - hash;
    }

    /**
     * Indirect VRI entries use their own object number; direct ones get the number derived from
     * their key.
     */
    private long extractVriObjectNumber(PdfObject rawVriObject, PdfName vriKey) {
        if (rawVriObject instanceof PRIndirectReference) {
            return ((PRIndirectReference) rawVriObject).getNumber();
        }
        return buildSyntheticVriObjectNumber(vriKey);
    }

    /**
     * Records the objects that were added or changed compared with the previous revision
     * @param previousRevisionList objects of the previous revision of a document
     * @param pdfRevisionObjects current revision
     */
    private void checkChanges(Map<Integer, PdfRevisionObject> previousRevisionList, Map<Integer, PdfRevisionObject> pdfRevisionObjects) {
        List<PdfRevisionObject> revisionChanges = new ArrayList<>();
        // Ascending object number sets the order: a new signature raises sigPos when reached, so
        // changed objects numbered lower in the same revision keep the previous position and those
        // above it take the new one.
        for (Integer next : getSortedKeys(pdfRevisionObjects)) {
            PdfRevisionObject current = pdfRevisionObjects.get(next);

            // A key missing from the older revision marks an addition.
            if (!previousRevisionList.containsKey(next)) {
                if (current.getType() != null && current.getType().equals(PdfName.SIG) && current.getSignatureName() != null) {
                    sigName = current.getSignatureName();
                    sigPos++;
                }
                // Every recorded object takes the running count, which is 0 if no signature has
                // been counted yet.
                current.setSignaturePosition(sigPos);
                changedObject.add(current);
                revisionChanges.add(current);
            } else {
                PdfRevisionObject previous = previousRevisionList.get(next);
                if (hasFormFieldChanged(current, previous)) {
                    if (current.getType() != null && current.getType().equals(PdfName.SIG) && current.getSignatureName() != null) {
                        sigName = current.getSignatureName();
                        sigPos++;
                    }
                    current.setSignaturePosition(sigPos);
                    changedObject.add(current);
                    revisionChanges.add(current);
                }
            }
        }
        reclassifyVriForMixedRevision(revisionChanges);
    }

    /**
     * Groups this revision's changes by signature position and, where a group mixes VRI entries
     * with annotation or form changes, removes those VRI entries from changedObject as well.
     */
    private void reclassifyVriForMixedRevision(List<PdfRevisionObject> revisionChanges) {
        if (revisionChanges.isEmpty()) return;

        Map<Integer, List<PdfRevisionObject>> bySignaturePosition = new HashMap<>();
        for (PdfRevisionObject revisionObject : revisionChanges) {
            Integer signaturePosition = revisionObject.getSignaturePosition();
            List<PdfRevisionObject> group = bySignaturePosition.get(signaturePosition);
            if (group == null) {
                group = new ArrayList<>();
                bySignaturePosition.put(signaturePosition, group);
            }
            group.add(revisionObject);
        }

        for (List<PdfRevisionObject> group : bySignaturePosition.values()) {
            boolean hasVri = false;
            boolean hasAnnotationOrForm = false;

            for (PdfRevisionObject revisionObject : group) {
                if (isVriObject(revisionObject)) {
                    hasVri = true;
                } else if (isAnnotationOrFormObject(revisionObject)) {
                    hasAnnotationOrForm = true;
                }
            }

            if (hasVri && hasAnnotationOrForm) {
                List<PdfRevisionObject> vriToRemove = new ArrayList<>();
                for (PdfRevisionObject revisionObject : group) {
                    if (isVriObject(revisionObject)) {
                        vriToRemove.add(revisionObject);
                    }
                }

                revisionChanges.removeAll(vriToRemove);
                changedObject.removeAll(vriToRemove);
            }
        }
    }

    private boolean isVriObject(PdfRevisionObject revisionObject) {
        return PdfDSSObject.OBJECT_VRI.equals(revisionObject.getType());
    }

    /**
     * An annotation or form change is an /Annot entry, a Widget subtype or a named field;
     * signature entries set none of these, so they do not count.
     */
    private boolean isAnnotationOrFormObject(PdfRevisionObject revisionObject) {
        if (PdfName.ANNOT.equals(revisionObject.getType())) return true;
        if (PdfName.WIDGET.equals(revisionObject.getSubType())) return true;
        return revisionObject.getFieldName() != null;
    }

    /**
     * Applies the same rule across all revisions: a VRI entry is dropped when any annotation or
     * form change shares its signature position. E.g. an annotation at position 2 removes a VRI
     * entry added at position 2 by a later revision that brought no new signature.
     */
    private void removeVriFromSignaturePositionsWithAnnotationOrForm() {
        if (changedObject.isEmpty()) {
            return;
        }

        Set<Integer> positionsWithAnnotationOrForm = new HashSet<>();
        for (PdfRevisionObject revisionObject : changedObject) {
            if (isAnnotationOrFormObject(revisionObject)) {
                positionsWithAnnotationOrForm.add(revisionObject.getSignaturePosition());
            }
        }

        if (positionsWithAnnotationOrForm.isEmpty()) {
            return;
        }

        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // list.
        Iterator<PdfRevisionObject> iterator = changedObject.iterator();
        while (iterator.hasNext()) {
            PdfRevisionObject revisionObject = iterator.next();
            if (isVriObject(revisionObject)
                    && positionsWithAnnotationOrForm.contains(revisionObject.getSignaturePosition())) {
                iterator.remove();
            }
        }
    }

    /**
     * Checks if a form field has been modified between revisions
     */
    private boolean hasFormFieldChanged(PdfRevisionObject current, PdfRevisionObject previous) {
        // For form fields, compare the actual content
        if (current.getFieldName() != null) {
            // A named form field counts as changed only when its value or appearance differs;
            // differences in page or subtype alone are ignored.
            boolean fieldValueChanged = !objectsEqual(current.getFieldValue(), previous.getFieldValue());
            boolean appearanceChanged = !objectsEqual(current.getAppearanceStream(), previous.getAppearanceStream());

            return fieldValueChanged || appearanceChanged;
        }

        // For general annotations or signatures, use the standard equals
        return !current.equals(previous);
    }

    /**
     * Helper method to compare PdfObjects for equality
     */
    private boolean objectsEqual(PdfObject obj1, PdfObject obj2) {
        // Both null counts as equal; exactly one null counts as different.
        if (obj1 == null && obj2 == null) return true;
        if (obj1 == null || obj2 == null) return false;
        // equals is tried first; sameContent decides when equals says no.
        return obj1.equals(obj2) || sameContent(obj1, obj2);
    }

    /**
     * iText's PdfObject compares by identity, and each revision is read by its own PdfReader, so
     * values are compared by content: references by object number and target, dictionaries and arrays entry by
     * entry, streams also by their raw bytes, other objects by their bytes.
     */
    private boolean sameContent(PdfObject obj1, PdfObject obj2) {
        if (obj1 == null || obj2 == null) return obj1 == obj2;
        // Objects of different PDF kinds never match, so the casts below always see two objects of
        // the same kind.
        if (obj1.type() != obj2.type()) return false;
        if (obj1 instanceof PdfIndirectReference) {
            PdfIndirectReference ref1 = (PdfIndirectReference) obj1, ref2 = (PdfIndirectReference) obj2;
            // Number and generation must agree, and the targets, each resolved through its own
            // reader, must match as well.
            return ref1.getNumber() == ref2.getNumber() && ref1.getGeneration() == ref2.getGeneration()
                    && sameContent(PdfReader.getPdfObject(obj1), PdfReader.getPdfObject(obj2));
        }
        if (obj1 instanceof PdfArray) {
            PdfArray array1 = (PdfArray) obj1, array2 = (PdfArray) obj2;
            if (array1.size() != array2.size()) return false;
            for (int i = 0; i < array1.size(); i++)
                if (!sameContent(array1.getPdfObject(i), array2.getPdfObject(i))) return false;
            return true;
        }
        if (obj1 instanceof PdfDictionary) {
            PdfDictionary dict1 = (PdfDictionary) obj1, dict2 = (PdfDictionary) obj2;
            // Both dictionaries must have the same key set before their values are compared one by
            // one.
            if (!dict1.getKeys().equals(dict2.getKeys())) return false;
            for (Object key : dict1.getKeys())
                if (!sameContent(dict1.get((PdfName) key), dict2.get((PdfName) key))) return false;
            try {
                // Streams are dictionaries too, and match only when their raw, undecoded bytes are
                // also equal; a read failure counts as a difference.
                return !(obj1 instanceof PRStream) || Arrays.equals(PdfReader.getStreamBytesRaw((PRStream) obj1),
                        PdfReader.getStreamBytesRaw((PRStream) obj2));
            } catch (IOException e) {
                return false;
            }
        }
        // Names, strings, numbers and other simple objects are compared by their serialized bytes.
        return Arrays.equals(obj1.getBytes(), obj2.getBytes());
    }

    private List<Integer> getSortedKeys(Map<Integer, PdfRevisionObject> pdfRevisionObjects){
        List<Integer> keys = new ArrayList<>(pdfRevisionObjects.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * The first object stored under a number wins; later ones with the same number are ignored.
     */
    private void addToMap(Map<Integer, PdfRevisionObject> pdfRevisionObjects, Integer objectNumber, PdfRevisionObject myObj) {
        if(!pdfRevisionObjects.containsKey(objectNumber))
            pdfRevisionObjects.put(objectNumber, myObj);
    }

    /**
     * Wraps the named signature's dictionary in a PdfSignaturePermissions.
     */
    private PdfSignaturePermissions inspectSignature(AcroFields acroFields, String signatureName) {
        PdfDictionary sigDict = acroFields.getSignatureDictionary(signatureName);
        return new PdfSignaturePermissions(sigDict);
    }

    /**
     * Reads two local PDF files and prints the change list of each, using a fresh instance per
     * file because the list and counter build up on the instance.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        PdfSignatureChanges changes = new PdfSignatureChanges(Files
                .readAllBytes(Paths
                        .get("/Users/sampleuser/Aneks rycza\u0142t JAN PRZYKLADOWY_signed.pdf")));
        List<PdfRevisionObject> changedObject1 = changes.getChangedObject();

        System.out.println(changedObject1);

        changes = new PdfSignatureChanges(Files.readAllBytes(Paths.get("/Users/sampleuser/Downloads/file-sample_150kB.pdf")));
        changedObject1 = changes.getChangedObject();

        System.out.println(changedObject1);
    }

    static class PdfNames {
        /**
         * The /Type value that marks a document timestamp dictionary; such fields are left out of
         * the signature names.
         */
        public static final PdfName DOCUMENT_TIMESTAMP = new PdfName("DocTimeStamp");
        public static final PdfName ETSI_RFC3161        = new PdfName("ETSI.RFC3161");
        public static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");
    }

}
