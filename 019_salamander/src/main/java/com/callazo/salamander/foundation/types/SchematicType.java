package com.callazo.salamander.foundation.types;

/**
 * The file formats a schematic of an equipment can come in: Visio XML (vdx), DXF or SVG.
 */
public enum SchematicType {
    visio("vdx"),
    dxf("dxf"),
    svg("svg"),
    ;
    private final String extension;

    SchematicType(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /** The extension with its dot, for example ".vdx". */
    public String getFileExtension() {
        return "." + extension;
    }
}
