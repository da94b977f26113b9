/*
 * Services view-creation requests: run accepts only a ViewServiceRequest, stores it in myRequest
 * and passes it to createViewFile, then sets the result and reports completion to the request's
 * observer. createViewFile either hands the renderer an existing view symbol fetched from the
 * equipment's connection, or has the renderer build a new view with this object as its Generator.
 * In that second case the renderer calls back into assembleViewScreen and the getters, all of
 * which read the stored myRequest. When a preview is requested, the PNG preview is then copied out
 * of the finished view bundle.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.green.common.foundation.bundle.ViewBundle;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.SalamanderZipStreamInputterInteraction;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ViewCreatorInteraction;
import com.callazo.salamander.common.renderer.ViewEntity;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.common.renderer.ViewSaveInteraction;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.types.PermissionsFileType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.view.BaseViewRequest;
import com.callazo.salamander.renderer.requests.view.ViewServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.view.compactor.ViewSymbolCompactor;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.dom4j.Element;

/**
 * This will parse the ViewServiceRequest and act as its result on completion
 */
public class ViewService implements Service, ViewFileRenderer.Generator {
    /**
     * Base name of the preview entry inside a view bundle, also used as the prefix of the
     * extracted preview file.
     */
    public static final String	GRAPHIC_PREVIEW_FILENAME	= "preview";
    public static final String	GRAPHIC_PREVIEW_EXTENSION	= ".png";

    /**
     * Adds an explicit size and a graphic identifier to a base view request; the width and height
     * are used only when the view size is custom.
     */
    public interface Request extends BaseViewRequest {
        int getWidth();
        int getHeight();
        GraphicIdentifier getIdentifier();
    }

    /**
     * Set only by run; the Generator getters and assembleViewScreen dereference it, so they need
     * run to have stored a ViewServiceRequest first.
     */
    private ViewServiceRequest myRequest;
    /**
     * True only while run is executing, as reported by isBusy.
     */
    private boolean busy;
    private ViewFileRenderer viewFileRenderer;
    private Service.Type myType = Service.Type.VIEW;

    /**
     * This will handle all the management needed to satisfy requests for documents
     *
     * @param viewFileRenderer          The Generator that will fill up the view
     */
    public ViewService(ViewFileRenderer viewFileRenderer) {
        this.viewFileRenderer = viewFileRenderer;
    }


    @Override
    public void startup(RendererObserver observer) {
        // The observer is told the service is starting before the renderer is started.
        observer.startingService(this.myType);

        this.viewFileRenderer.start(observer);
    }

    @Override
    public void stop(RendererObserver observer) {
        this.viewFileRenderer.stop(observer);
    }

    @Override
    public void run(BaseRequest request, ServiceProgress progress) {
        RendererObserver observer = request.getObserver();
        // Reports zero progress for this request alongside the overall completion value.
        observer.reportProgress(request, 0, progress.getOverallComplete());

        this.busy = true;

        // Any other request type gets no result and no requestComplete call; it is reported
        // through serviceError instead.
        if (request instanceof ViewServiceRequest) {
            myRequest = (ViewServiceRequest) request;
            RendererResult result;
            // Any exception from view creation becomes a failed ServiceResult, so a
            // ViewServiceRequest always ends with a result and a requestComplete call.
            try {
                result = createViewFile(this.myRequest);
            } catch (Exception e) {
                e.printStackTrace();
                result = new ServiceResult(Service.Type.VIEW, "Failed to create view", e);
            }
            request.setResult(result);
            observer.requestComplete(request);
        } else {
            Exception exception = new Exception("Class not supported " + request);
            String message = "incorrect request is being made to the LogicService";
            RendererResult result = new ServiceResult(Service.Type.VIEW, message, exception);
            observer.serviceError(this.myType, result);
        }
        this.busy = false;
    }

    /**
     * The renderer's Generator callbacks read myRequest, not the viewRequest argument, so when
     * this is called directly myRequest must hold the same request.
     */
    public RendererResult createViewFile(Request viewRequest) throws Exception {
        Equipment equipment = viewRequest.getEquipment();

        // If the connection reports the graphic as a ready view, its background symbol stream is
        // handed to the renderer as an existing view. Otherwise a new view is built through this
        // Generator.
        if (equipment.getConnection().isEquipmentGraphicADotView(equipment.getType(), equipment.getVersion(), viewRequest.getIdentifier())) {
            InputStream inputStream = equipment.getConnection().getBackgroundViewSymbol(equipment.getType(), equipment.getVersion(), viewRequest.getIdentifier());
            try {
                this.viewFileRenderer.createViewFromExisting(inputStream, viewRequest.getDestinationFile().getName(), viewRequest.getViewType(), equipment, this);
            } finally {
                // The symbol stream is closed even if the renderer throws.
                inputStream.close();
            }
        } else {
            this.viewFileRenderer.createView(this, equipment);
        }

        // Extract the thumbnail if its needed...
        File destinationFile;
        File viewPath = viewRequest.getDestinationFile();
        // Without a preview the result is the view file itself; with a preview it is the extracted
        // PNG.
        if (!viewRequest.isPreview()) {
            destinationFile = viewPath;
        } else {
            destinationFile = extractPreviewImage(viewRequest.getRendererFolder(), viewPath);
        }

        return new ServiceResult(Service.Type.VIEW, destinationFile);
    }

    /**
     * Opens the view file as a bundle, reads its preview.png entry and writes those bytes to
     * rendererFolder. The output name carries the current time in milliseconds, e.g.
     * preview123456.png, so successive extractions get distinct names.
     */
    public static File extractPreviewImage(File rendererFolder, File viewFile) throws Exception {
        try (InputStream viewStream = new FileInputStream(viewFile)) {
            ViewBundle viewBundle = new ViewBundle(viewStream, new SalamanderZipStreamInputterInteraction());
            try (InputStream previewStream = viewBundle.getEntry(GRAPHIC_PREVIEW_FILENAME + GRAPHIC_PREVIEW_EXTENSION).inputStream) {
                File previewImage = new File(rendererFolder, GRAPHIC_PREVIEW_FILENAME + Calendar.getInstance().getTimeInMillis() + GRAPHIC_PREVIEW_EXTENSION);
                StringUtility.saveByteArray(StringUtility.getBytesFromInputStream(previewStream), previewImage);
                return previewImage;
            }
        }
    }

    /**
     * Falls back to 746x626 when the bundle's source.cjv entry stream is null. Otherwise the size
     * comes from the first target-resolution element, ignoring namespaces: width="1024"
     * height="768" yields 1024x768, since setSize takes width first.
     */
    public Dimension getTargetResolution(InputStream viewSymbol) throws Exception {
        Dimension targetResolution = new Dimension(746, 626);

        ViewBundle viewBundle = new ViewBundle(viewSymbol, new SalamanderZipStreamInputterInteraction());
        InputStream sourceCjvStream = viewBundle.getEntry("source.cjv").inputStream;
        if (sourceCjvStream != null) {
            Element cjvRoot = Dom4JUtility.loadXMLDocument(sourceCjvStream);
            List<Element> elements = Dom4JUtility.getElementsIgnoreNamespace(cjvRoot, "target-resolution");
            Element targetResolutionElement = elements.get(0);
            int height = Integer.parseInt(targetResolutionElement.attributeValue("height"));
            int width = Integer.parseInt(targetResolutionElement.attributeValue("width"));
            targetResolution.setSize(width, height);
        }

        return targetResolution;
    }

    @Override
    public boolean isBusy() {
        return this.busy;
    }

    @Override
    public Request getRequest() {
        return this.myRequest;
    }

    @Override
    public Type getType() {
        return this.myType;
    }

    @Override
    public ViewCreatorInteraction getCreatorInteraction() {
        return this.myRequest.getCreatorInteraction();
    }

    @Override
    public ViewSaveInteraction getSaveInteraction() {
        return this.myRequest.getSaveInteraction();
    }

    @Override
    public File getViewFile() {
        return this.myRequest.getDestinationFile();
    }

    @Override
    public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception {
        boolean shouldCreateView = false;

        // Grab the data
        Equipment equipment = this.myRequest.getEquipment();
        // Grab a connection
        SalConnection connection = equipment.getConnection();

        // Get the background symbol
        InputStream background = connection.getBackgroundViewSymbol(equipment.getType(), equipment.getVersion(), this.myRequest.getIdentifier());
        // Adding the background counts as content, so the view is created even if no ICE symbol is
        // added.
        if (background != null) {
            viewApi.addSymbolToActiveView(background, equipment.getLocale());
            background.close();
            shouldCreateView = true;
        }

        // Set the view type
        ViewType viewType = ViewType.valueOf(connection.getConnectionInfo().getPreferredViewType());

        // Sizing that contrasts preset size. Default to the background's target resolution
        // Use the requested view size otherwise
        if(this.myRequest.shouldSizeGraphicBasedOnBackground() && background != null) {
            background.reset();
            // The background's own target resolution overrides the preset size choice.
            Dimension targetResolution = getTargetResolution(background);
            viewApi.setViewSize(viewType, (int) targetResolution.getWidth(), (int) targetResolution.getHeight());

        } else {
            // Set view sizing
            switch (this.myRequest.getViewSize()) {
                // small reserves room for the navigation tree, large does not, and custom uses the
                // request's width and height.
                case small:
                    viewApi.setViewSizeWithNavigationTree(viewType);
                    break;
                case large:
                    viewApi.setViewSizeWithoutNavigationTree(viewType);
                    break;
                case custom:
                    viewApi.setViewSize(viewType, this.myRequest.getWidth(), this.myRequest.getHeight());
                    break;
            }
        }

        // Compile the ice symbols to one
        List<ICE> selectedIces = equipment.getSelectedIces(true);
        // Each selected ICE may add one symbol. A null stream skips that ICE, and a failed add
        // closes the stream and moves on without setting shouldCreateView.
        for (ICE ice : selectedIces) {
            InputStream inStream = getViewSymbol(connection, equipment, ice, this.myRequest.getIdentifier());
            if (inStream == null) {
                continue;
            }
            try {
                viewApi.addSymbolToActiveView(inStream, equipment.getLocale());
                inStream.close();
                shouldCreateView = true;
            } catch (Exception e) {
                //  carry on if this one failed
                inStream.close();
            }
        }

        //Embed equipment wrapper
        viewApi.embedEquipmentXml(equipment);

        // True when the background or at least one ICE symbol was added to the view.
        return shouldCreateView;
    }


    // ViewRequest Methods

    @Override
    public SupportedVendors getSupportedVendors() {
        return myRequest.getSupportedVendors();
    }

    @Override
    public PermissionsId getPermissionsId() {
        return myRequest.getPermissionsId();
    }

    @Override
    public PermissionsFileType getPermissionsFileType() {
        // Fixed to graphic for every request, unlike the other permission getters, which delegate
        // to the request.
        return PermissionsFileType.graphic;
    }

    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return myRequest.shouldSaveAsPreFiveZeroVersion();
    }

    @Override
    public boolean isViewBuilderUIVisible() {
        return myRequest.isViewBuilderUIVisible();
    }

    /**
     * Fetches the ICE's symbol for this equipment type and version. The selected engineering
     * option's reference name is passed only when the ICE has a graphic option, and null
     * otherwise.
     */
    private InputStream getViewSymbol(SalConnection connection, Equipment equipment, ICE ice, GraphicIdentifier identifier) {
        String equipmentType = equipment.getType();
        String iceReferenceName = ice.getReferenceName();
        String optionReferenceName = null;
        if (ice.hasGraphicOption()) {
            optionReferenceName = ice.getSelectedEngineeringOption().getReferenceName();
        }
        return connection.getViewSymbol(equipmentType, equipment.getVersion(), iceReferenceName, optionReferenceName, identifier, ice.isGlobalIce());
    }

    /**
     * Runs the symbol compactor over every entity in the current view, using the compactor's dummy
     * step interaction.
     */
    public static void applyCompactAlgorithm(SalConnection connection, ViewRendererAPI viewAPI){
        ViewSymbolCompactor compactor = new ViewSymbolCompactor(connection, new ViewSymbolCompactor.DummyStepInteraction());
        List<ViewEntity> viewEntities = viewAPI.getViewEntities();
        compactor.execute(viewEntities);
    }
}
