package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The entry of a view file (".view", a signed bundle of a graphic, see ViewBundle) of the views
 * folder: one page (a CjvActionInfo) in the lvl5 UI, named by the file's name in the folder, which
 * knows whether the bundle's signatures verify.
 */
public class ViewFileInfo extends ActionSetFileInfo {
    /**
     * @throws CJInvalidFileException when the file is not there or is no bundle
     */
    public ViewFileInfo(File file) throws CJInvalidFileException {
        this.file = file;
        setActionInfo(Collections.singletonList(new CjvActionInfo(getNameRelativeToHomeDirectory(), "lvl5", verify(file))));
    }

    /** Whether the bundle's signatures are there and every entry matches them. */
    private static boolean verify(File file) throws CJInvalidFileException {
        final boolean[] valid = {true};
        SignedZipStreamInputterInteraction interaction = new SignedZipStreamInputterInteraction() {
            public void noSignaturesFound() {
                valid[0] = false;
            }

            public void signatureMismatch(String entryPath) {
                valid[0] = false;
            }

            public boolean isValid() {
                return valid[0];
            }
        };
        try (InputStream in = Files.newInputStream(file.toPath())) {
            new ViewBundle(in, interaction);
        } catch (IOException e) {
            throw new CJInvalidFileException("No view file " + file + ": " + e.getMessage());
        }
        return interaction.isValid();
    }

    /**
     * Whether users may choose the view's page for equipment: the page is signed correctly and
     * neither hidden nor disabled.
     */
    public static boolean isViewSelectable(CjvActionInfo info) {
        return info.isSignedCorrectly() && !info.isHidden() && !info.isDisabled();
    }

    /** The file's name in the views folder. */
    public String getNameRelativeToHomeDirectory() {
        return CJFileType.view.getHelper().createStringFromFile(file);
    }

    public ProcessType getType() {
        return TYPE_JSP;
    }

    public void generateDisplay() throws PageNotMadeException {
        if (!file.exists())
            throw new PageNotMadeException("No view file " + file);
    }

    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode actionSet) throws CoreNotFoundException {
        return NodeFileInfo.findInfoNode(actionSet, getNameRelativeToRoot(), actionInfo);
    }

    public void refresh() throws CJInvalidFileException {
        setActionInfo(Collections.singletonList(new CjvActionInfo(getNameRelativeToHomeDirectory(), "lvl5", verify(file))));
    }

    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException {
        NodeFileInfo.writeFileNode(fileNode, this);
    }
}
