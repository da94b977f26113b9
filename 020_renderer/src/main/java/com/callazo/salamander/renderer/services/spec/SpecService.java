/*
 * Renderer service that turns a spec request into one output file for a project or a single piece
 * of equipment. run checks the request type, marks the service busy and dispatches through
 * createSpec on the requested Section to one generator. It then reports the resulting
 * ServiceResult to the request's observer, turning failures into error results instead of letting
 * them escape run. The Section and FileType enums map reference names and file extensions to
 * values. Each generator writes to the request's destination file, and where the file type matters
 * it chooses between HTML, ODT and DOC output.
 */
package com.callazo.salamander.renderer.services.spec;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.spec.odt.builder.SequencePointsBuilder;
import com.callazo.salamander.renderer.spec.odt.builder.SpecificationBuilder;
import com.callazo.salamander.renderer.spec.word.Checklist;
import com.callazo.salamander.renderer.spec.word.EquipmentSummary;
import com.callazo.salamander.renderer.spec.word.Preview;
import com.callazo.salamander.renderer.spec.word.ProgramSpecDocument;
import com.callazo.salamander.renderer.spec.word.TableOfContents;
import com.callazo.salamander.renderer.spec.xhtml.ComplianceChecklist;
import com.callazo.salamander.renderer.spec.xhtml.EquipmentWriter;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

public class SpecService implements Service
{
    /**
     * Each constant carries the reference name used in requests, and toString returns that name,
     * so SEQUENCE_POINTS prints as sequence_points.
     */
    public static enum Section
    {
        SPECIFICATION ("specification"),
        TOC ("toc"),
        SEQUENCE_POINTS ("sequence_points"),
        POINT_SUMMARY ("point_summary"),
        GLOSSARY ("glossary"),
        COMPLIANCE_CHECKLIST ("compliance_checklist"),
        CONSISTENCY_CHECKLIST ("consistency_checklist"),
        PROGRAM_SPEC ("program_spec");


        private String referenceName;
        Section (String referenceName)
        {
            this.referenceName = referenceName;
        }

        @Override
        public String toString()
        {
            return referenceName;
        }

        /**
         * Linear search by exact, case-sensitive reference name; an unknown or null name gives
         * null.
         */
        public static Section getSection (String referenceName)
        {
            for (Section section : Section.values())
            {
                if (section.referenceName.equals(referenceName))
                {
                    return section;
                }
            }

            return null;
        }
    }


    /**
     * toString returns the extension with its dot, so DOC prints as .doc.
     */
    public static enum FileType
    {
        HTML(".htm"),
        ODT(".odt"),
        DOC(".doc");

        private String extension;

        FileType (String extension)
        {
            this.extension = extension;
        }

        public String getExtension()
        {
            return extension;
        }

        @Override
        public String toString()
        {
            return extension;
        }

        /**
         * The extension must include its leading dot: ".odt" finds ODT, but "odt" returns null.
         */
        public static FileType getFileType (String extension)
        {
            for (FileType fileType : FileType.values())
            {
                if (fileType.extension.equals(extension))
                {
                    return fileType;
                }
            }

            return null;
        }
    }

    public static interface Request extends BaseRequest
    {
        public Project getProject();

        public Section getSectionToGenerate();

        public FileType getFileType();
    }

    /**
     * busy and myRequest are plain fields written by run, so isBusy and getRequest reflect the
     * latest call; myRequest is replaced only when the request is of the supported type.
     */
    private Type myType = Type.SPEC;
    private Request myRequest;
    private boolean busy;

    public void startup(RendererObserver observer)
    {
        observer.startingService(myType);
    }

    public void stop(RendererObserver observer)
    {
    }

    /**
     * Progress is reported as 0 for this request before any work starts. A supported request
     * always ends with setResult and requestComplete, even on failure, because createSpec errors
     * are wrapped here. An unsupported request gets only a serviceError, and no result is set on
     * it.
     */
    public void run(BaseRequest request, ServiceProgress progress)
    {
        final RendererObserver observer = request.getObserver();

        observer.reportProgress(request, 0, progress.getOverallComplete());

        RendererResult result;

        busy = true;

        if (request instanceof Request)
        {
            myRequest = (Request) request;

            try
            {
                result = createSpec(myRequest);
            }
            catch (Exception e)
            {
                result = new ServiceResult(Type.SPEC, "Failed to create Spec", e);
            }

            request.setResult(result);
            observer.requestComplete(request);
        }
        else
        {
            Exception exception = new Exception("Class not supported " + request);
            String message = "incorrect request is being made to the SpecService";
            result = new ServiceResult(Type.SPEC, message, exception);
            observer.serviceError(myType, result);

        }

        busy = false;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public BaseRequest getRequest()
    {
        return myRequest;
    }

    public Type getType()
    {
        return myType;
    }


    /**
     * Dispatches on the section of myRequest, which run has just set to the same object as
     * request. On failure the observer is sent serviceError and the exception is rethrown for run
     * to wrap, so the observer then sees both an error and a completed request. A null section
     * makes the switch throw, which takes the same path.
     */
    private RendererResult createSpec (Request request) throws Exception
    {
        RendererResult result = null;

        try
        {
            switch (myRequest.getSectionToGenerate())
            {
                case SPECIFICATION:
                    result = getSpecification(request);
                    break;
                case COMPLIANCE_CHECKLIST:
                    result = getComplianceChecklist(request);
                    break;
                case CONSISTENCY_CHECKLIST:
                    result = getConsistencyChecklist(request);
                    break;
                case GLOSSARY:
                    result = getGlossary(request);
                    break;
                case POINT_SUMMARY:
                    result = getPointSummary(request);
                    break;
                case SEQUENCE_POINTS:
                    result = getSequenceAndPoints(request);
                    break;
                case TOC:
                    result = getTableOfContents(request);
                    break;
                case PROGRAM_SPEC:
                    result = getProgramSpec(request);
                    break;
                default:
                    throw new Exception("Unsupported Spec section Type " + myRequest.getSectionToGenerate());
            }
        }
        catch (Exception e)
        {
             result = new ServiceResult(Type.SPEC, "Unable to create specification.", e);
            myRequest.getObserver().serviceError(Type.SPEC, result);
            throw e;
        }

        return result;
    }

    private RendererResult getSpecification(Request request) throws Exception
    {
        File file;

        // Only HTML and ODT are accepted; a DOC request reaches the default branch and throws.
        switch (request.getFileType())
        {
            case HTML:
                file = getSpecForPreview(request);
                break;
            case ODT:
                file = getSpecForDownload(request);
                break;
            default:
                throw new Exception("Unsupported spec file type " + request.getFileType());
        }

        return new ServiceResult (Type.SPEC, file);
    }


    /**
     * The result carries whatever file the builder returns, not the destination file directly.
     */
    private File getSpecForDownload (Request request)
    {
        SpecificationBuilder specificationBuilder = new SpecificationBuilder (request.getProject(), request.getDestinationFile());
        return specificationBuilder.build();
    }

    private File getSpecForPreview(Request request) throws Exception
    {
        String html = Preview.getPreviewHtml (request.getProject(), true);

        // The preview HTML is written to the destination file, which is then returned as the
        // result file.
        StringUtility.saveString(html, request.getDestinationFile());

        return request.getDestinationFile();
    }

    private RendererResult getTableOfContents(Request request) throws Exception
    {
        TableOfContents toc = new TableOfContents(request.getProject());
        Element navigationToc = toc.getNavigationTOC();
        String navigationString = navigationToc.asXML();
        // Escaped ampersands are turned back into raw ones so entity text survives in the HTML.
        // For example, "&amp;nbsp;" becomes "&nbsp;".
        String html = navigationString.replaceAll("&amp;", "&");

        StringUtility.saveString(html, request.getDestinationFile());

        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }

    /**
     * Generates the sequences and points document for the request's equipment, or for the whole project when
     * the request has no equipment.
     * @param request
     * @return
     * @throws Exception
     */
    private RendererResult getSequenceAndPoints(Request request) throws Exception
    {
        RendererResult result;
        if (request.getEquipment() != null)
        {
            // The file type is used only on this per-equipment path; the whole-project path always
            // uses SequencePointsBuilder.
            getSequenceAndPoints(request.getEquipment(), request.getDestinationFile(), request.getFileType());
        }
        else
        {
            getSequenceAndPoints(request.getProject(), request.getDestinationFile());
        }

        // Success is judged by whether the destination file exists afterwards, and the helpers'
        // returned results are discarded; a missing file gives an error result without an
        // exception.
        if (request.getDestinationFile().exists())
        {
            result = new ServiceResult(Type.SPEC, request.getDestinationFile());
        }
        else
        {
            result = new ServiceResult(Type.SPEC, "Unable to create sequence and points document.", null);
        }

        return result;
    }

    /**
     * Generates the sequence and points document for all equipment in the project.
     * @param project
     * @param destinationFile
     * @return
     * @throws Exception
     */
    public RendererResult getSequenceAndPoints(Project project, File destinationFile) throws Exception
    {
            SequencePointsBuilder sequencePointsBuilder = new SequencePointsBuilder();
            sequencePointsBuilder.build(project.getEquipmentList(), destinationFile);

        return new ServiceResult(Type.SPEC, destinationFile);

    }


    private RendererResult getSequenceAndPoints (Equipment equipment, File destinationFile, FileType fileType) throws Exception
    {
        // DOC goes through the XHTML writer and filter; every other file type, HTML included, goes
        // through SequencePointsBuilder.
        if (fileType == FileType.DOC)
        {
            getSequenceAndPointsAsDoc (equipment, destinationFile);
        }
        else
        {
            SequencePointsBuilder sequencePointsBuilder = new SequencePointsBuilder();
            sequencePointsBuilder.build(equipment, destinationFile);
        }

        return new ServiceResult(Type.SPEC, destinationFile);
    }

    private RendererResult getSequenceAndPointsAsDoc (Equipment equipment, File destinationFile) throws Exception
{
    EquipmentWriter writer = new EquipmentWriter();
    Element xhtmlElement = writer.write(equipment, false);
    String filteredString = filterSequenceAndPoints(xhtmlElement);
    // The meta tag declares the JVM's file.encoding value as the charset, for example UTF-8 when
    // that is the platform default.
    String htmlString = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" +
            System.getProperty("file.encoding") + "\"></head>" + filteredString + "</html>";
    StringUtility.saveString(htmlString, destinationFile);

    return new ServiceResult(Type.SPEC, destinationFile);
}

    private String filterSequenceAndPoints(Element xhtmlElement) throws Exception
    {
        // The lookup must find a link; the link is made bold and serialised first, so it leads the
        // output.
        String xpath = "/li/a";
        Element aElement = (Element) xhtmlElement.selectSingleNode(xpath);
        aElement.addAttribute("style", "font-weight:bold");

        xpath = "/li/div";
        List divList = xhtmlElement.selectNodes(xpath);
        String sequenceAndPointsAsString = aElement.asXML();

        for (Object divItem : divList)
        {
            Element divElement = (Element) divItem;
            // Each div is detached before it is serialised and appended after the link, so the
            // output is the link followed by the divs in document order.
            Element filteredElement = (Element) divElement.detach();
            sequenceAndPointsAsString = sequenceAndPointsAsString + filteredElement.asXML();
        }
        // Unescapes ampersands and strips the output-escaping processing instructions so they do
        // not appear in the .doc HTML. For example, "&amp;deg;" becomes "&deg;".
        sequenceAndPointsAsString = sequenceAndPointsAsString.replaceAll("&amp;", "&");
        sequenceAndPointsAsString = sequenceAndPointsAsString.replaceAll("<\\?javax.xml.transform.enable-output-escaping \\?>", "");
        sequenceAndPointsAsString = sequenceAndPointsAsString.replaceAll("<\\?javax.xml.transform.disable-output-escaping \\?>", "");
        return sequenceAndPointsAsString;
    }


    private RendererResult getProgramSpec(Request request) throws Exception
    {
        // Only the request's equipment is used here; the project is not consulted.
        Equipment equipment = request.getEquipment();
        ProgramSpecDocument programSpecDocument = new ProgramSpecDocument();
        String html = programSpecDocument.getDocumentAsString(equipment);
        StringUtility.saveString(html, request.getDestinationFile());

        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }


    private RendererResult getPointSummary(Request request) throws Exception
    {
        // Every piece of equipment in the project is summarised; when the summary is null no file
        // is written, but a result naming the destination file is still returned.
        List equipmentList = request.getProject().getEquipmentList();
        EquipmentSummary summary = new EquipmentSummary();
        Element html = summary.getSummary(equipmentList);

        if (html != null)
            StringUtility.saveString(html.asXML(), request.getDestinationFile());

        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }

    private RendererResult getGlossary(Request request) throws Exception
    {
        // The connection supplies the XML template named glossary, and only its children are
        // serialised, without the wrapping element.
        Element glossary = request.getConnection().getXmlTemplate("glossary");
        String html = Dom4JUtility.getChildrenAsString(glossary);

        if (html != null)
            StringUtility.saveString(html, request.getDestinationFile());

        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }

    private RendererResult getConsistencyChecklist(Request request) throws Exception
    {
        String path;
        Checklist checklist = new Checklist();
        switch (request.getFileType())
        {
            case HTML:
                // For HTML the checklist writes the file itself and returns its path, with false
                // passed as the boolean argument.
                path = checklist.getAsHtml(request.getProject(), false, request.getDestinationFile());
                break;
            case ODT:
                path = checklist.getAsFile(request.getProject(), request.getDestinationFile());
                break;
            default:
                throw new Exception("Unsupported spec file type " + request.getFileType());
        }

        // The result file is built from the path returned by whichever branch ran, not from the
        // destination file.
        return new ServiceResult (Type.SPEC, new File (path));
    }

    private RendererResult getComplianceChecklist(Request request) throws Exception
    {
        String path;
        ComplianceChecklist checklist = new ComplianceChecklist();
        switch (request.getFileType())
        {
            case HTML:
                // Unlike the consistency checklist, the HTML here comes back as a string and is
                // saved by StringUtility, whose returned path becomes the result.
                String html = checklist.getAsHTML(request.getProject());
                path = StringUtility.saveString(html, request.getDestinationFile());
                break;
            case ODT:
                path = checklist.getAsFile(request.getProject(), request.getDestinationFile());
                break;
            default:
                throw new Exception("Unsupported spec file type " + request.getFileType());
        }

        return new ServiceResult(Type.SPEC, new File(path));
    }
}
