package com.lowagie.text.pdf;

import java.util.ArrayList;
import java.util.List;

/**
 * The modification permissions a signature dictionary declares through its /Reference entries:
 * a /DocMDP transform makes it a certification signature with a /P level (1 no changes, 2 form
 * filling and signing, 3 also annotations; 2 when /P is absent), and each /FieldMDP transform
 * locks the fields it names (/Include), all but the ones it names (/Exclude) or all of them (/All).
 */
public class PdfSignaturePermissions {
    private static final PdfName INCLUDE = new PdfName("Include");
    private static final PdfName EXCLUDE = new PdfName("Exclude");
    private static final PdfName FIELDMDP = new PdfName("FieldMDP");

    private boolean certification = false;
    private boolean fillInAllowed = true;
    private boolean annotationsAllowed = true;
    private final List<PdfName> fieldLockActions = new ArrayList<PdfName>();
    private final List<List<String>> fieldLockFields = new ArrayList<List<String>>();

    public PdfSignaturePermissions(PdfDictionary sigDict) {
        PdfArray references = sigDict == null ? null : sigDict.getAsArray(PdfName.REFERENCE);
        if (references == null) return;
        for (int i = 0; i < references.size(); i++) {
            PdfDictionary reference = references.getAsDict(i);
            if (reference == null) continue;
            PdfDictionary params = reference.getAsDict(PdfName.TRANSFORMPARAMS);
            PdfName method = reference.getAsName(PdfName.TRANSFORMMETHOD);
            if (PdfName.DOCMDP.equals(method)) {
                certification = true;
                PdfNumber p = params == null ? null : params.getAsNumber(PdfName.P);
                int level = p == null ? 2 : p.intValue();
                fillInAllowed = level >= 2;
                annotationsAllowed = level >= 3;
            } else if (FIELDMDP.equals(method) && params != null) {
                PdfName action = params.getAsName(PdfName.ACTION);
                if (!INCLUDE.equals(action) && !EXCLUDE.equals(action)) action = new PdfName("All");
                List<String> names = new ArrayList<String>();
                PdfArray fields = params.getAsArray(PdfName.FIELDS);
                for (int k = 0; fields != null && k < fields.size(); k++) {
                    PdfString name = fields.getAsString(k);
                    if (name != null) names.add(name.toUnicodeString());
                }
                fieldLockActions.add(action);
                fieldLockFields.add(names);
            }
        }
    }
}
