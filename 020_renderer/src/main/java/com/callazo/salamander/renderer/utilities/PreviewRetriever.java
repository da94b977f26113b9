/*
 * Produces preview images from a symbol stream, and for logic symbols also the microblock list and
 * offset. Every entry point ends in getPreviewImage. For a graphic symbol, it saves the symbol to
 * a temporary folder and asks ViewService for its preview. For a logic symbol, it loads the symbol
 * into a control program from the renderer's preferred logic renderer and saves the generated
 * preview image through LogicService.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.common.ResourceLord;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ControlProgramDescriptor;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.renderer.RendererHelper;
import com.callazo.salamander.renderer.services.logic.LogicService;
import com.callazo.salamander.renderer.services.view.ViewService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

public class PreviewRetriever {

    public static PreviewData getSymbolPreviewFromSourceControl(SourceControlDef sourceControlDef,
                                                                String sessionFolder, RendererHelper rendererHelper) {
        // Previews from source control go into a per-session subfolder of the temporary folder.
        String tempFolder = ResourceLord.getTemporaryFolder();
        PreviewData previewData = null;
        File directory = new File(tempFolder + File.separator +  sessionFolder);

        // Returns null when no definition is given, or when its type is neither graphic nor logic,
        // compared ignoring case.
        if (sourceControlDef != null) {
            InputStream symbol = new ByteArrayInputStream(sourceControlDef.getData());
            if ("graphic".equalsIgnoreCase(sourceControlDef.getType())) {
                previewData = getPreviewImage(false, sourceControlDef.getFileName(), symbol, directory, rendererHelper);
            } else if ("logic".equalsIgnoreCase(sourceControlDef.getType())) {
                previewData = getPreviewImage(true, sourceControlDef.getFileName(), symbol, directory, rendererHelper);
            }
        }

        return previewData;
    }

    public static PreviewData getGraphicPreview(String symbolName, InputStream symbol, File tempFolder, RendererHelper rendererHelper)  {
        return getPreviewImage(false, symbolName, symbol, tempFolder, rendererHelper);

    }

    public static PreviewData getLogicPreview(String symbolName, InputStream symbol, File tempFolder, RendererHelper rendererHelper) {
        return getPreviewImage(true, symbolName, symbol, tempFolder, rendererHelper);
    }

    public static PreviewData getPreviewImage(boolean isLogic, String symbolName, InputStream symbol,
                                              File tempFolder, RendererHelper rendererHelper)  {
        PreviewData previewData = new PreviewData();

        // Any failure is printed and swallowed, so the caller may get a PreviewData with no image
        // set. If the logic branch fails before setLogicImage, isLogicPreview stays false.
        try {
            // The folder is created first because both branches write files into it.
            tempFolder.mkdirs();

            if (!isLogic) {
                // The symbol is stored under its own name inside the folder, and that saved file
                // is what ViewService reads.
                File symbolFile = new File(tempFolder, symbolName);

                String symbolFileAsString = symbolFile.getAbsolutePath();

                StringUtility.saveToFolder(symbol, symbolFileAsString, true);

                File previewImage = ViewService.extractPreviewImage(tempFolder, symbolFile);
                previewData.setViewImage(previewImage);
            } else {
                LogicRendererAPI logicAPI = rendererHelper.getRenderer().getRendererPreferences().getLogicRenderer();

                ControlProgramDescriptor controlProgram = logicAPI.createNewControlProgram();
                // The finally block closes the control program whether or not parsing or image
                // generation fails.
                try {
                    controlProgram.appendSymbol(symbol, 0);
                    ControlProgramDescriptor.PreviewInfo previewInfo = controlProgram.generatePreviewInfo();

                    File previewImage = LogicService.savePreviewImage(previewInfo.image, tempFolder);
                    previewData.setLogicImage(previewImage);

                    // The descriptors are added to the PreviewData list before the program is
                    // closed.
                    List<MicroblockDescriptor> microblocks = controlProgram.getMicroblocks();
                    previewData.setMicroblocks(microblocks);

                    previewData.setSymbolOffset(previewInfo.offset);
                } finally {
                    controlProgram.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return previewData;
    }
}
