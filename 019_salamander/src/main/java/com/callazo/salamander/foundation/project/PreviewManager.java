/*
 * Keeps per-project preview state for four documents: specification, table of contents, compliance
 * checklist and consistency checklist. Each document has a preview file path and a flag saying
 * whether its cached preview may be reused. The class only stores these values and does no file
 * work itself; callers set a path and flag after producing a preview and read them back before
 * producing another. clearCache turns every reuse flag off at once.
 */
package com.callazo.salamander.foundation.project;

public class PreviewManager {
    /**
     * Paths start as null, meaning no preview file has been recorded yet.
     */
    private String specificationPreviewFilePath = null;
    private String tableOfContentsPreviewFilePath = null;
    private String complianceChecklistPreviewFilePath = null;
    private String consistencyChecklistPreviewFilePath = null;

    /**
     * Flags start false, so nothing is reused until a caller sets one.
     */
    private boolean useCachedSpecification = false;
    private boolean useCachedTableOfContents = false;
    private boolean useCachedComplianceChecklist = false;
    private boolean useCachedConsitencyChecklist = false;

    public String getSpecificationPreviewFilePath() {
        return specificationPreviewFilePath;
    }

    public void setSpecificationPreviewFilePath(String specificationPreviewFilePath) {
        this.specificationPreviewFilePath = specificationPreviewFilePath;
    }

    public String getTableOfContentsPreviewFilePath() {
        return tableOfContentsPreviewFilePath;
    }

    public void setTableOfContentsPreviewFilePath(String tableOfContentsPreviewFilePath) {
        this.tableOfContentsPreviewFilePath = tableOfContentsPreviewFilePath;
    }

    public String getComplianceChecklistPreviewFilePath() {
        return complianceChecklistPreviewFilePath;
    }

    public void setComplianceChecklistPreviewFilePath(String complianceChecklistPreviewFilePath) {
        this.complianceChecklistPreviewFilePath = complianceChecklistPreviewFilePath;
    }

    public String getConsistencyChecklistPreviewFilePath() {
        return consistencyChecklistPreviewFilePath;
    }

    public void setConsistencyChecklistPreviewFilePath(String consistencyChecklistPreviewFilePath) {
        this.consistencyChecklistPreviewFilePath = consistencyChecklistPreviewFilePath;
    }

    public boolean isUseCachedSpecification() {
        return useCachedSpecification;
    }

    public void setUseCachedSpecification(boolean useCachedSpecification) {
        this.useCachedSpecification = useCachedSpecification;
    }

    public boolean isUseCachedConsitencyChecklist() {
        return useCachedConsitencyChecklist;
    }

    public void setUseCachedConsitencyChecklist(boolean useCachedConsitencyChecklist) {
        this.useCachedConsitencyChecklist = useCachedConsitencyChecklist;
    }

    public boolean isUseCachedComplianceChecklist() {
        return useCachedComplianceChecklist;
    }

    public void setUseCachedComplianceChecklist(boolean useCachedComplianceChecklist) {
        this.useCachedComplianceChecklist = useCachedComplianceChecklist;
    }

    public boolean isUseCachedTableOfContents() {
        return useCachedTableOfContents;
    }

    public void setUseCachedTableOfContents(boolean useCachedTableOfContents) {
        this.useCachedTableOfContents = useCachedTableOfContents;
    }

    /**
     * Resets only the four reuse flags; the stored paths stay, so a caller can still find old
     * preview files but should regenerate them before using them again.
     */
    public void clearCache() {
        useCachedSpecification = false;
        useCachedConsitencyChecklist = false;
        useCachedComplianceChecklist = false;
        useCachedTableOfContents = false;
    }

}
