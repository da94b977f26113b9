package com.callazo.salamander.renderer;

import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.attachment.AttachmentService;
import com.callazo.salamander.renderer.services.ccn.CcnPicDefService;
import com.callazo.salamander.renderer.services.driver.DriverService;
import com.callazo.salamander.renderer.services.logic.LogicService;
import com.callazo.salamander.renderer.services.schematic.SchematicService;
import com.callazo.salamander.renderer.services.spec.SpecService;
import com.callazo.salamander.renderer.services.view.BacviewService;
import com.callazo.salamander.renderer.services.view.TouchviewService;
import com.callazo.salamander.renderer.services.view.ViewFileRenderer;
import com.callazo.salamander.renderer.services.view.ViewService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A queue of render requests and the services that run them. Requests are queued with addRequest
 * and run, in the order queued, by render; each keeps its result. bundle packs the files the
 * successful requests wrote into one zip. A service is started the first time a request of its
 * type is rendered, and only if the preferences allow it; shutdown stops the started services.
 */
public class Renderer {

    /**
     * The kinds of logic file; toString gives the file extension.
     */
    public static enum LogicFileType {
        LOGIC(".equipment");

        private final String extension;

        LogicFileType(String extension) {
            this.extension = extension;
        }

        @Override
        public String toString() {
            return extension;
        }
    }

    /**
     * The kinds of bundle; toString gives the file extension.
     */
    public static enum BundleExtension {
        ZIP(".zip");

        private final String extension;

        BundleExtension(String extension) {
            this.extension = extension;
        }

        @Override
        public String toString() {
            return extension;
        }
    }

    private final RendererPreferences rendererPreferences;
    private final RendererObserver rendererObserver;
    private final List<BaseRequest> requests = new ArrayList<BaseRequest>();
    private final Map<Service.Type, Service> services = new EnumMap<Service.Type, Service>(Service.Type.class);
    private ViewFileRenderer viewFileRenderer;

    public Renderer(RendererPreferences rendererPreferences, RendererObserver rendererObserver) {
        this.rendererPreferences = rendererPreferences;
        this.rendererObserver = rendererObserver;
    }

    public RendererPreferences getRendererPreferences() {
        return rendererPreferences;
    }

    public RendererObserver getRendererObserver() {
        return rendererObserver;
    }

    public synchronized void addRequest(BaseRequest request) {
        requests.add(request);
    }

    /**
     * The queued requests, in queue order (a copy).
     */
    public synchronized List<BaseRequest> getRequests() {
        return new ArrayList<BaseRequest>(requests);
    }

    public synchronized void clearAllRequests() {
        requests.clear();
    }

    /**
     * Runs every queued request that has no result yet, after making the folder of its
     * destination file. A request whose service may not start gets a failed result, and so does
     * one whose service throws; the others still run.
     */
    public synchronized void render() {
        int count = requests.size();
        for (int i = 0; i < count; i++) {
            BaseRequest request = requests.get(i);
            if (request.getResult() != null) {
                continue;
            }
            Service.Type type = request.getType();
            Service service = getService(type);
            if (service == null) {
                ServiceResult result = new ServiceResult(type, "The " + type + " service is not available", null);
                request.setResult(result);
                request.getObserver().serviceError(type, result);
                continue;
            }
            File destinationFile = request.getDestinationFile();
            if (destinationFile != null && destinationFile.getAbsoluteFile().getParentFile() != null) {
                destinationFile.getAbsoluteFile().getParentFile().mkdirs();
            }
            try {
                service.run(request, new ServiceProgress(i, count));
            } catch (RuntimeException e) {
                e.printStackTrace();
                ServiceResult result = new ServiceResult(type, "The " + type + " service failed", e);
                request.setResult(result);
                request.getObserver().serviceError(type, result);
            }
        }
    }

    /**
     * Zips the files written by the successful requests. A file inside the zip's folder keeps its
     * path below that folder (for example "schematics/AHU.vdx"); any other file is stored under
     * its name alone. Writes nothing when no request produced a file.
     */
    public synchronized void bundle(File zipFile) {
        List<File> files = new ArrayList<File>();
        for (BaseRequest request : requests) {
            RendererResult result = request.getResult();
            if (result != null && result.wasSuccessful()) {
                File file = result.getActualDestinationFile();
                if (file != null && file.isFile() && !files.contains(file)) {
                    files.add(file);
                }
            }
        }
        if (files.isEmpty()) {
            return;
        }
        File baseFolder = zipFile.getAbsoluteFile().getParentFile();
        Set<String> names = new HashSet<String>();
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                String name = getEntryName(baseFolder, file.getAbsoluteFile());
                if (!names.add(name)) {
                    continue;
                }
                zipStream.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zipStream);
                }
                zipStream.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
        }
    }

    private static String getEntryName(File baseFolder, File file) {
        String basePath = baseFolder.getPath() + File.separator;
        String path = file.getPath();
        if (path.startsWith(basePath)) {
            return path.substring(basePath.length()).replace(File.separatorChar, '/');
        }
        return file.getName();
    }

    /**
     * Stops every started service.
     */
    public synchronized void shutdown() {
        for (Service service : services.values()) {
            service.stop(rendererObserver);
        }
        services.clear();
        viewFileRenderer = null;
    }

    /**
     * The started service of the type, starting it first if needed; null when the preferences
     * don't allow it or the engine it needs is missing.
     */
    private Service getService(Service.Type type) {
        Service service = services.get(type);
        if (service == null) {
            if (rendererPreferences == null || !rendererPreferences.shouldStartService(type)) {
                return null;
            }
            service = createService(type);
            if (service == null) {
                return null;
            }
            service.startup(rendererObserver);
            services.put(type, service);
        }
        return service;
    }

    private Service createService(Service.Type type) {
        switch (type) {
            case LOGIC: {
                LogicRendererAPI logicRenderer = rendererPreferences.getLogicRenderer();
                return logicRenderer == null ? null : new LogicService(logicRenderer);
            }
            case VIEW: {
                ViewFileRenderer fileRenderer = getViewFileRenderer();
                return fileRenderer == null ? null : new ViewService(fileRenderer);
            }
            case BACVIEW: {
                ViewFileRenderer fileRenderer = getViewFileRenderer();
                Service logicService = services.get(Service.Type.LOGIC);
                if (logicService == null && rendererPreferences.getLogicRenderer() != null) {
                    logicService = new LogicService(rendererPreferences.getLogicRenderer());
                }
                return fileRenderer == null ? null : new BacviewService(fileRenderer, (LogicService) logicService);
            }
            case TOUCHVIEW: {
                ViewFileRenderer fileRenderer = getViewFileRenderer();
                return fileRenderer == null ? null : new TouchviewService(fileRenderer);
            }
            case SCHEMATIC:
                return new SchematicService();
            case SPEC:
                return new SpecService();
            case CCN:
                return new CcnPicDefService();
            case ATTACHMENT:
                return new AttachmentService();
            case DRIVER:
                return new DriverService();
            default:
                return null;
        }
    }

    /**
     * One view file renderer serves the view, BACview and touch view services.
     */
    private ViewFileRenderer getViewFileRenderer() {
        if (viewFileRenderer == null) {
            ViewRendererAPI viewRenderer = rendererPreferences.getViewRenderer();
            if (viewRenderer == null) {
                return null;
            }
            viewFileRenderer = new ViewFileRenderer(viewRenderer);
        }
        return viewFileRenderer;
    }
}
