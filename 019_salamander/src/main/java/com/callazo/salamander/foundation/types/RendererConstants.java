/*
 * Holds the string tag names, one attribute name and fixed pixel sizes shared by renderer request
 * and result handling, as compile-time constants on an interface so any implementing class can use
 * them without qualification. Changing a string value changes the name every user of the constant
 * sees, while renaming a constant leaves that text untouched; constant names and values do not
 * always match word for word.
 */
package com.callazo.salamander.foundation.types;

public interface RendererConstants {
    // main request tags
    String TAG_RENDERER_REQUEST                 = "renderer_request";   // root tag of a renderer request
    String TAG_RENDERER_RESULT                  = "renderer_result";    // root tag of a renderer result
    String TAG_GUID                             = "guid";
    String TAG_REQUEST                          = "request";
    String TAG_UI_TYPE                          = "ui_type";
    String TAG_VENDOR                           = "vendor";
    String TAG_BUNDLE                           = "bundle";
    String TAG_BUNDLE_NAME                      = "bundle_name";
    String TAG_PREVIEW                          = "preview";

    String TAG_DOWNLOAD                         = "download";

    // download top level tags
    String TAG_RENDER_SPEC                      = "render_spec";
    String TAG_RENDER_TOC                       = "render_toc";
    String TAG_RENDER_CONSISTENCY_CHECKLIST     = "render_consistency_checklist";
    String TAG_RENDER_COMPLIANCE_CHECKLIST      = "render_complicance_checklist";
    String TAG_RENDER_LOGIC                     = "render_logic";
    String TAG_RENDER_VIEW                      = "render_view";
        String TAG_VIEW_FILENAME                = "view_filename";
        String TAG_VIEW_FOLDER                  = "view_folder";
    String TAG_RENDER_SCHEMATIC                 = "render_schematic";
        String TAG_SCHEMATIC_TYPE               = "schematic_type";
    /**
     * The constant name says SEQUENCE_AND_POINTS but the value is render_sequence_points, without
     * the word and.
     */
    String TAG_RENDER_SEQUENCE_AND_POINTS       = "render_sequence_points";
    String TAG_GLOSSARY                         = "glossary";
    String TAG_POINT_SUMMARY                    = "point_summary";

    String TAG_RENDER                           = "render";

    String TAG_SCHEMATIC_FILES                  = "schematic_files";
        String TAG_SCHEMATIC_FILE               = "schematic_file";

    String TAG_PROGRESS                         = "progress";
        String TAG_CURRENT_FILE                 = "current_file";
        String TAG_TOTAL_PARTS                  = "total_parts";
        String TAG_PARTS_COMPLETE               = "parts_complete";

    // processing and status tags
    String TAG_RENDERER_FOLDER                  = "renderer_folder";
    /**
     * Unlike the TAG_ entries, this names an attribute, not a tag.
     */
    String ATTRIBUTE_VALUE                      = "value";              // an attribute
    /**
     * Each WIDTH pairs with the HEIGHT of the same size prefix: the small size is 741 by 543 and
     * the large size 976 by 569, so the large size is 235 wider but only 26 taller.
     */
    int IVU_SMALL_SIZE_WIDTH                    = 741;
    int IVU_SMALL_SIZE_HEIGHT                   = 543;
    int IVU_LARGE_SIZE_WIDTH                    = 976;
    int IVU_LARGE_SIZE_HEIGHT                   = 569;
}
