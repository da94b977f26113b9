/*
 * Holds what a revision scan records about one PDF object: its kind (type and subtype), page,
 * object number, the signature it is attributed to and, for form fields, value, appearance and
 * field name. PdfSignatureChanges fills instances through the setters, keys them by object number,
 * and judges whether an object changed between revisions either with equals or, for named form
 * fields, by value and appearance alone. signaturePosition and parentSignature are left out of
 * equals and hashCode, so the same object read from two revisions can still match although those
 * two values are assigned per revision.
 */
package com.lowagie.text.pdf;

public class PdfRevisionObject {
    /**
     * Count of signatures up to the one this object is attributed to, starting at 1; stays 0 while
     * unset or while no signature has been counted yet.
     */
    private int signaturePosition;
    private PdfName type;
    /**
     * Compared only by object number in equals and hashCode.
     */
    private PRIndirectReference parentRevision;
    /**
     * Generic extra value; for VRI entries PdfSignatureChanges stores the VRI dictionary key here,
     * so equals also compares that key.
     */
    private PdfObject annotText;

    /**
     * Name of the latest signature counted before this object was found, or a fixed marker for VRI
     * entries; ignored by equals and hashCode.
     */
    private String parentSignature;
    private PdfName subType;
    private String signatureName;
    private int page;
    private int sigQuality;
    /**
     * Set by PdfSignatureChanges only for VRI entries; every other object keeps 0, so for them
     * this part of equals always matches.
     */
    private long objectNumber;

    /**
     * Set only for non-signature form fields: the /V value found on the widget or one of its
     * ancestors.
     */
    private PdfObject fieldValue;
    private PdfObject appearanceStream;
    private String fieldName;

    public PdfObject getAnnotText() {
        return annotText;
    }

    public void setAnnotText(PdfObject annotText) {
        this.annotText = annotText;
    }

    public PRIndirectReference getParentRevision() {
        return parentRevision;
    }

    public void setParentRevision(PRIndirectReference parentRevision) {
        this.parentRevision = parentRevision;
    }

    public PdfName getType() {
        return type;
    }

    public void setType(PdfName type) {
        this.type = type;
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    /**
     * Compares by reference: true only when type is the very PdfName instance held in
     * PdfName.CONTENTS or PdfName.FORM.
     */
    public boolean isValidType(){
        if(type != PdfName.CONTENTS && type != PdfName.FORM)
            return false;
        return true;
    }

    public PdfName getSubType() {
        return subType;
    }

    public void setSubType(PdfName subType) {
        this.subType = subType;
    }

    public int getSignaturePosition() {
        return signaturePosition;
    }

    public void setSignaturePosition(int signaturePosition) {
        this.signaturePosition = signaturePosition;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSigQuality() {
        return sigQuality;
    }

    public void setSigQuality(int sigQuality) {
        this.sigQuality = sigQuality;
    }

    /**
     * Drops the first character of the subType's string form, e.g. a name printing as /Link gives
     * Link; subType must be set.
     */
    public String getMySubType() {
        return subType.toString().substring(1, subType.toString().length());
    }

    public long getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(long objectNumber) {
        this.objectNumber = objectNumber;
    }

    /**
     * Compares every field except signaturePosition and parentSignature. type is dereferenced
     * directly, so it must be set on this object; the other fields may be null on either side. The
     * PdfObject fields use their own equals.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PdfRevisionObject guest = (PdfRevisionObject) o;
        return
                type.equals(guest.type) &&
                (subType != null ? subType.equals(guest.subType) : guest.subType == null) &&
                (signatureName != null ? signatureName.equals(guest.signatureName) : guest.signatureName == null) &&
                (parentRevision != null ? guest.parentRevision != null && parentRevision.getNumber() == guest.parentRevision.getNumber() : guest.parentRevision == null) &&
                (annotText != null ? annotText.equals(guest.annotText) : guest.annotText == null) &&
                (fieldValue != null ? fieldValue.equals(guest.fieldValue) : guest.fieldValue == null) &&
                (appearanceStream != null ? appearanceStream.equals(guest.appearanceStream) : guest.appearanceStream == null) &&
                (fieldName != null ? fieldName.equals(guest.fieldName) : guest.fieldName == null) &&
                page == guest.page &&
                sigQuality == guest.sigQuality &&
                objectNumber == guest.objectNumber;
    }

    /**
     * Mixes the same fields that equals compares, parentRevision by its number, so equal objects
     * hash alike; objectNumber is truncated to int.
     */
    public int hashCode() {
        int result = 0;
        result = 31 * result + page;
        result = 31 * result + sigQuality;
        result = 31 * result + (parentRevision != null ? parentRevision.getNumber() : 0);
        result = 31 * result + (int) objectNumber;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (annotText != null ? annotText.hashCode() : 0);
        result = 31 * result + (fieldValue != null ? fieldValue.hashCode() : 0);
        result = 31 * result + (appearanceStream != null ? appearanceStream.hashCode() : 0);
        result = 31 * result + (subType != null ? subType.hashCode() : 0);
        result = 31 * result + (signatureName != null ? signatureName.hashCode() : 0);
        result = 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
        return result;
    }

    /**
     * Orders by objectNumber after truncating both to int, e.g. 5 against 12 gives -7.
     */
    public int compareTo(PdfRevisionObject o) {
        return (int) objectNumber - (int)o.objectNumber;
    }

    @Override
    public String toString() {
        // Lists every field one per line, including the two that equals ignores; parentRevision
        // prints as its object number or null.
        StringBuffer sb = new StringBuffer("PdfRevisionObject[\n");
        sb.append("signaturePosition=").append(signaturePosition).append('\n');
        sb.append("type=").append(type).append('\n');
        sb.append("subType=").append(subType).append('\n');
        sb.append("signatureName=").append(signatureName).append('\n');
        sb.append("page=").append(page).append('\n');
        sb.append("sigQuality=").append(sigQuality).append('\n');
        sb.append("objectNumber=").append(objectNumber).append('\n');
        sb.append("parentRevision=").append(parentRevision != null ? parentRevision.getNumber() : null).append('\n');
        sb.append("parentSignature=").append(parentSignature).append('\n');
        sb.append("annotText=").append(annotText).append('\n');
        sb.append("fieldValue=").append(fieldValue).append('\n');
        sb.append("appearanceStream=").append(appearanceStream).append('\n');
        sb.append("fieldName=").append(fieldName).append('\n');
        sb.append("]\n\n");
        return sb.toString();
    }

    public String getParentSignature() {
        return parentSignature;
    }

    public void setParentSignature(String parentSignature) {
        this.parentSignature = parentSignature;
    }

    public PdfObject getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(PdfObject fieldValue) {
        this.fieldValue = fieldValue;
    }

    public PdfObject getAppearanceStream() {
        return appearanceStream;
    }

    public void setAppearanceStream(PdfObject appearanceStream) {
        this.appearanceStream = appearanceStream;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
