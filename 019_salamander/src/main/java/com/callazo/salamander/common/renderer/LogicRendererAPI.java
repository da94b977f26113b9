/*
 * Entry point to a logic renderer. It creates control programs, or opens them from a file or a
 * stream, and returns them as descriptors. It compiles a control program to a target file with
 * validation and metric options, and it validates one against an equipment classification.
 * initialize and shutdown bound its lifetime.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.green.common.CJException;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.salamander.foundation.connection.SalEquipmentException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface LogicRendererAPI {
    /**
     * A short name for the renderer, used in log lines.
     */
    public String getRendererName();

    public void initialize();
    public void setCurrentControlProgram(ControlProgramDescriptor ctrlPgmDescriptor);
    public ControlProgramDescriptor createNewControlProgram();

    public ControlProgramDescriptor createNewControlProgram(String symbolDefName, String interfaceList);

    public ControlProgramDescriptor openControlProgram(File cjv) throws SalEquipmentException;
    public ControlProgramDescriptor openControlProgram(InputStream cjvInputStream);

    /**
     * Both compile overloads return the render errors they find. In this File overload the last
     * String is a locale, while in the InputStream overload that position holds lastEditedBy.
     */
    public List<RenderError> compile(File ctrlPgm, 
                         File targetFile,
                         boolean validateForZN,
                         boolean suppressLogicPage,
                         boolean metric,
                         String createdBy,
                         EquipmentClassification equipmentClassification,
                         String locale);

    public List<RenderError> compile(InputStream inputCjv,
                         File outputFile,
                         boolean validateForZN,
                         boolean suppressLogicPage,
                         boolean metric,
                         String createdBy,
                         EquipmentClassification equipmentClassification,
                         String lastEditedBy);

    public boolean validate(File ctrlPgm, EquipmentClassification equipmentClassification);
    public SymbolLocalizer createSymbolLocalizer();

    public void shutdown();

    public void renameEquipment(File cjv, File targetFile) throws CJException;
}
