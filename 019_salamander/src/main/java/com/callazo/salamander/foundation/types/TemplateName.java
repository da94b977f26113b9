package com.callazo.salamander.foundation.types;

/**
 * Names of the templates used by the renderer.
 */
public enum TemplateName {
    /**
     * Constant names are the template names, so renaming one changes which template is meant.
     */
    spec_template_2004,
    spec_template_1995,
    sequence_points_template,
    compliance_checklist_template,
    consistency_checklist_template_2004,
    consistency_checklist_template_1995,
}
