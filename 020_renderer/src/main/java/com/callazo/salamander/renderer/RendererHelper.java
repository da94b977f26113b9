/*
 * Builds renderer requests for a project or a piece of equipment, runs them through one shared
 * Renderer and turns the output files into absolute paths or URLs. Preview methods send a single
 * request through doRendering and cache the resulting path, either on the project's PreviewManager
 * or on the Equipment, until a cache flag, a modified flag or an empty path forces a new render.
 * Download methods queue several requests, render them in one pass, bundle the output into a zip
 * and then clear the queue. Requests are built with the same SalConnection and the renderer's
 * observer.
 */
package com.callazo.salamander.renderer;

import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.common.FileUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.ViewSize;
import com.callazo.salamander.common.renderer.ViewType;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PreviewManager;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.attachment.AttachmentServiceRequest;
import com.callazo.salamander.renderer.requests.driver.DriverServiceRequest;
import com.callazo.salamander.renderer.requests.logic.LogicServiceRequest;
import com.callazo.salamander.renderer.requests.schematic.SchematicServiceRequest;
import com.callazo.salamander.renderer.requests.spec.SpecServiceRequest;
import com.callazo.salamander.renderer.requests.view.BacviewServiceRequest;
import com.callazo.salamander.renderer.requests.view.TouchviewServiceRequest;
import com.callazo.salamander.renderer.requests.view.ViewServiceRequest;
import com.callazo.salamander.renderer.services.logic.LogicServiceResult;
import com.callazo.salamander.renderer.services.spec.SpecService;

import java.io.File;
import java.util.List;

public class RendererHelper {

  /**
   * Passed to every service request built here except attachment and driver requests, which are
   * built from the equipment instead.
   */
  private SalConnection connection;
  /**
   * Its request queue is used by every method in this class; each rendering path adds requests,
   * calls render and then clearAllRequests, so the queue is empty again when the method returns
   * normally.
   */
  private Renderer renderer;

  /**
   * Base names, before makeSafeFilename and lowercasing, of the files that spec sections are
   * rendered into; the full specification uses the project name instead of a constant.
   */
  public static final String TABLE_OF_CONTENTS_NAME = "toc";
  public static final String CONSISTENCY_NAME = "consistency";
  public static final String COMPLIANCE_NAME = "compliance";
  public static final String POINT_SUMMARY_NAME = "point_summary";
  public static final String GLOSSARY_NAME = "glossary";
  public static final String SEQUENCE_POINTS_NAME = "sequence_points";

  public RendererHelper(SalConnection connection, Renderer renderer) {
    this.connection = connection;
    this.renderer = renderer;
  }

  /**
   * Renders the specification as HTML only while the PreviewManager's cache flag is off, then
   * stores the path and sets the flag, so later calls return the stored path without rendering.
   * The flag is set even when doRendering returned null, so a failed render keeps returning null
   * until something clears the flag.
   */
  public String getSpecForPreview(Project project, boolean returnWebPath) throws Exception {
    PreviewManager previewManager = project.getPreviewManager();
    if (!previewManager.isUseCachedSpecification()) {
      String specFilePath = getSpecSectionForPreview(project, SpecService.Section.SPECIFICATION, getProjectName(project), returnWebPath);
      previewManager.setSpecificationPreviewFilePath(specFilePath);
      previewManager.setUseCachedSpecification(true);
    }
    return previewManager.getSpecificationPreviewFilePath();
  }

  /**
   * Same caching pattern as getSpecForPreview, using the TOC section, the toc base name and its
   * own flag and path on the PreviewManager.
   */
  public String getTableOfContentsPreview(Project project, boolean returnWebPath) throws Exception {
    PreviewManager previewManager = project.getPreviewManager();
    if (!previewManager.isUseCachedTableOfContents()) {
      String tocFilePath = getSpecSectionForPreview(project, SpecService.Section.TOC, TABLE_OF_CONTENTS_NAME, returnWebPath);
      previewManager.setTableOfContentsPreviewFilePath(tocFilePath);
      previewManager.setUseCachedTableOfContents(true);
    }
    return previewManager.getTableOfContentsPreviewFilePath();
  }

  /**
   * Same caching pattern, using the consistency checklist section with its own flag and stored
   * path.
   */
  public String getConsistencyChecklistPreview(Project project, boolean returnWebPath) throws Exception {
    PreviewManager previewManager = project.getPreviewManager();
    if (!previewManager.isUseCachedConsitencyChecklist()) {
      String checklistFilePath = getSpecSectionForPreview(project, SpecService.Section.CONSISTENCY_CHECKLIST, CONSISTENCY_NAME, returnWebPath);
      previewManager.setConsistencyChecklistPreviewFilePath(checklistFilePath);
      previewManager.setUseCachedConsitencyChecklist(true);
    }
    return previewManager.getConsistencyChecklistPreviewFilePath();
  }

  /**
   * Same caching pattern, using the compliance checklist section with its own flag and stored
   * path.
   */
  public String getComplianceChecklistPreview(Project project, boolean returnWebPath) throws Exception {
    PreviewManager previewManager = project.getPreviewManager();
    if (!previewManager.isUseCachedComplianceChecklist()) {
      String checklistFilePath = getSpecSectionForPreview(project, SpecService.Section.COMPLIANCE_CHECKLIST, COMPLIANCE_NAME, returnWebPath);
      previewManager.setComplianceChecklistPreviewFilePath(checklistFilePath);
      previewManager.setUseCachedComplianceChecklist(true);
    }
    return previewManager.getComplianceChecklistPreviewFilePath();
  }

  /**
   * Not cached: every call renders the point summary again, into the same lowercased temp file
   * name each time.
   */
  public String getPointSummaryPreview(Project project, boolean returnWebPath) {
    return getSpecSectionForPreview(project, SpecService.Section.POINT_SUMMARY, POINT_SUMMARY_NAME, returnWebPath);
  }

  /**
   * Not cached either; the glossary is rendered on every call.
   */
  public String getGlossary(Project project, boolean returnWebPath) {
    return getSpecSectionForPreview(project, SpecService.Section.GLOSSARY, GLOSSARY_NAME, returnWebPath);
  }

  /**
   * Renders only when the selections changed since the last schematic render or no URL is stored
   * yet; otherwise the stored URL is returned unchanged. A failed render stores null, so the next
   * call retries because the null check passes. The modified flag is cleared even after a failure.
   */
  public String getSchematicImage(Equipment equipment,
                                  File destinationFolder,
                                  SchematicType schematicType,
                                  boolean shouldRemoveJobBuilderShapes,
                                  boolean makeForSpecification,
                                  boolean returnWebPath) throws Exception {

    // Computed before the check but used only when a render is needed; previews take their name
    // from getFileForRenderingPreview, while schematic downloads use getUniqueEquipmentFile under
    // a schematics subfolder.
    File destinationFile = FileUtility.getFileForRenderingPreview(equipment, destinationFolder, schematicType.getFileExtension());

    if (equipment.isSelectionsModifiedForSchematic() || equipment.getSchematicImageUrl() == null || equipment.getSchematicImageUrl().length() == 0) {
      SchematicServiceRequest request = new SchematicServiceRequest(connection, renderer.getRendererObserver());
      request.initialize(equipment, destinationFile, schematicType, shouldRemoveJobBuilderShapes, makeForSpecification);
      equipment.setSchematicImageUrl(doRendering(request, returnWebPath));
      equipment.setSelectionsModifiedForSchematic(false);
    }
    return equipment.getSchematicImageUrl();
  }

  /**
   * Follows the same re-render rule as getSchematicImage, driven by the graphic modified flag and
   * the stored graphic URL; the request is built with makePreview set to true.
   */
  public String getViewImage(Equipment equipment,
                             File destinationFolder,
                             boolean returnWebPath,
                             GraphicIdentifier identifier) throws Exception {
    if (equipment.isSelectionsModifiedForGraphic() || equipment.getGraphicImageUrl() == null || equipment.getGraphicImageUrl().length() == 0) {
      BaseRequest request = makeViewRequest(equipment, destinationFolder, true, identifier);
      equipment.setGraphicImageUrl(doRendering(request, returnWebPath));
      equipment.setSelectionsModifiedForGraphic(false);
    }
    return equipment.getGraphicImageUrl();
  }

  /**
   * Assembles a view request from the equipment connection's settings: preferred view type,
   * supported vendors, permissions, shouldSaveAsPreFiveZeroVersion, background-based sizing and
   * view locking. The view size is looked up for the given graphic identifier, and the file gets
   * the .view suffix through FileUtility.getFileForRendering.
   */
  private BaseRequest makeViewRequest(Equipment equipment,
                                      File destinationFolder,
                                      boolean makePreview,
                                      GraphicIdentifier identifier) throws Exception {
    ViewSize viewSize = equipment.getViewSize(identifier);
    ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();
    ViewType viewType = ViewType.getViewType(connectionInfo.getPreferredViewType());
    ViewServiceRequest request = new ViewServiceRequest(connection,
                                                        renderer.getRendererObserver(),
                                                        "EquipmentBuilder",
                                                        viewType,
                                                        connectionInfo.getSupportedVendors(),
                                                        connectionInfo.getPermissionsId(),
                                                        connectionInfo.shouldSaveAsPreFiveZeroVersion(),
                                                        false);
    File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, ".view");
    request.initialize(equipment, destinationFile, viewSize, makePreview, identifier, connectionInfo.sizeGraphicBasedOnBackground());
    request.setViewIsLockedFromUser(connectionInfo.lockView());

    return request;
  }

  /**
   * Follows the same re-render rule as the other equipment images, driven by the logic modified
   * flag and the stored logic URL; it builds a preview request that does not ask for the control
   * program.
   */
  public String getLogicImage(Equipment equipment,
                              File destinationFolder,
                              boolean returnWebPath) throws Exception {
    if (equipment.isSelectionsModifiedForLogic() || equipment.getLogicImageUrl() == null || equipment.getLogicImageUrl().length() == 0) {
      BaseRequest request = makeLogicRequest(equipment, destinationFolder, true, false);
      equipment.setLogicImageUrl(doRendering(request, returnWebPath));
      equipment.setSelectionsModifiedForLogic(false);
    }
    return equipment.getLogicImageUrl();
  }

  /**
   * Builds a logic request from the connection settings. makePreview and returnControlProgram are
   * passed straight through, and both callers in this class pass false for returnControlProgram.
   */
  private BaseRequest makeLogicRequest(Equipment equipment,
                                       File destinationFolder,
                                       boolean makePreview,
                                       boolean returnControlProgram) throws Exception {
    ConnectionInfo connectionInfo = equipment.getConnection().getConnectionInfo();
    boolean shouldEnableTrendHistorian = connectionInfo.shouldEnableTrendHistorian();
    boolean removeEquipmentPreview = connectionInfo.shouldRemoveEquipmentPreview();
    SupportedVendors supportedVendors = connectionInfo.getSupportedVendors();
    PermissionsId permissionsId = connectionInfo.getPermissionsId();
    boolean saveAsPreFiveZeroVersion = connectionInfo.shouldSaveAsPreFiveZeroVersion();
    // The output file's extension is the string form of Renderer.LogicFileType.LOGIC.
    File logicFile = FileUtility.getFileForRendering(equipment, destinationFolder, Renderer.LogicFileType.LOGIC.toString());
    BaseRequest request = new LogicServiceRequest(connection, renderer.getRendererObserver());
    LogicServiceRequest logicServiceRequest = (LogicServiceRequest) request;
    logicServiceRequest.initialize(equipment, logicFile, makePreview, "EquipmentBuilder",
                                   shouldEnableTrendHistorian,
                                   removeEquipmentPreview,
                                   supportedVendors,
                                   permissionsId,
                                   saveAsPreFiveZeroVersion);
    // Because && binds tighter than ||, ZN validation is turned on for a non-preview
    // AUTOMATED_LOGIC request or for any AUTOMATED_LOGIC_FDD request, preview or not; in every
    // other case the request keeps its own default.
    if (!makePreview && equipment.getSal() == Sal.AUTOMATED_LOGIC || equipment.getSal() == Sal.AUTOMATED_LOGIC_FDD) {
      logicServiceRequest.setValidateForZnErrors(true);
    }
    // Compile-error validation is switched off for every connection type except DATABASE; for
    // DATABASE it stays at the request's default.
    if (equipment.getConnection().getConnectionType() != SalConnection.Type.DATABASE) {
      logicServiceRequest.setValidateForCompileErrors(false);
    }
    logicServiceRequest.setReturnControlProgram(returnControlProgram);
    return request;
  }

  /**
   * Picks a file name that does not exist yet. For a display name that makeSafeFilename leaves as
   * AHU and an extension .x, it tries AHU.x, then AHU_0.x, AHU_1.x and so on, returning the first
   * one that is free. The name is only checked, so no file is created here.
   */
  private File getUniqueEquipmentFile(Equipment equipment,
                                      File destinationFolder,
                                      String extension) {
    String equipmentName = StringUtility.makeSafeFilename(equipment.getDisplayName());
    int index = 0;
    File equipmentFile = new File(destinationFolder, equipmentName + extension);
    while (equipmentFile.exists()) {
      String newEquipmentName = equipmentName + "_" + index;
      equipmentFile = new File(destinationFolder, newEquipmentName + extension);
      index++;
    }
    return equipmentFile;
  }


  /**
   * Queues one ODT spec request per selected section into the project temp folder, plus the
   * schematic requests, renders them in one pass and bundles all the output into a zip named after
   * the project. Returns null when no zip file exists after bundling.
   */
  public String getSpecForDownload(Project project,
                                   boolean makeSpec,
                                   boolean makeConsistencyChecklist,
                                   boolean makeComplianceChecklist,
                                   boolean makeSequenceAndPoints,
                                   boolean makeSchematics,
                                   SchematicType schematicType,
                                   List<String> equipmentReferenceNames,
                                   boolean returnWebPath) {
    // getProjectName strips encoded quotes and falls back to NewProject, so the zip and
    // specification names start from a non-blank project name.
    String projectName = getProjectName(project);
    String fileName = StringUtility.makeSafeFilename(projectName);
    if (makeSpec) {
      SpecServiceRequest request = makeSpecRequest(project, SpecService.Section.SPECIFICATION, fileName, SpecService.FileType.ODT);
      renderer.addRequest(request);
    }
    if (makeConsistencyChecklist) {
      SpecServiceRequest request = makeSpecRequest(project, SpecService.Section.CONSISTENCY_CHECKLIST, CONSISTENCY_NAME, SpecService.FileType.ODT);
      renderer.addRequest(request);
    }
    if (makeComplianceChecklist) {
      SpecServiceRequest request = makeSpecRequest(project, SpecService.Section.COMPLIANCE_CHECKLIST, COMPLIANCE_NAME, SpecService.FileType.ODT);
      renderer.addRequest(request);
    }
    if (makeSequenceAndPoints) {
      BaseRequest request = makeSpecRequest(project, SpecService.Section.SEQUENCE_POINTS, SEQUENCE_POINTS_NAME, SpecService.FileType.ODT);
      renderer.addRequest(request);
    }
    if (makeSchematics) {
      // Schematics are written to a schematics folder inside the project temp folder; equipment
      // that fails to build a request is skipped inside makeSchematicRequests.
      makeSchematicRequests(project, equipmentReferenceNames, schematicType, true);
    }
    renderer.render();
    File zipFile = new File(project.getTempFolder(), fileName + Renderer.BundleExtension.ZIP);
    renderer.bundle(zipFile);
    // Cleared only after bundling. Unlike the equipment download, this method reads no request
    // results.
    renderer.clearAllRequests();
    String path = null;
    if (zipFile.exists()) {
      path = zipFile.getAbsolutePath();
      if (returnWebPath) {
        path = StringUtility.getURLFromPath(path);
      }
    }
    return path;
  }

  /**
   * Queues one request per selected output, renders them together, zips them into a file named for
   * the equipment and reports the zip path or URL along with any ZN and compile errors from the
   * logic result.
   */
  public DownloadResult getEquipmentFileForDownload(Equipment equipment,
                                                    File destinationFolder,
                                                    boolean makeLogic,
                                                    boolean makeView,
                                                    boolean makeBacview,
                                                    boolean makeTouchview,
                                                    boolean makeSequencePoints,
                                                    boolean makeProgramSpec,
                                                    SpecService.FileType sequencePointsFileType,
                                                    boolean makeSchematics,
                                                    boolean makeDriver,
                                                    SchematicType schematicType,
                                                    boolean returnWebPath,
                                                    GraphicIdentifier graphicIdentifier,
                                                    String bacviewAdminPassword,
                                                    List<String> attachmentsToDownload) throws Exception {

    // If building any request throws, the queue is cleared before the exception is rethrown, so
    // requests that were already added are not left queued.
    try {
      if (makeLogic) {
        BaseRequest request = makeLogicRequest(equipment, destinationFolder, false, false);
        renderer.addRequest(request);
      }
      if (makeView) {
        BaseRequest request = makeViewRequest(equipment, destinationFolder, false, graphicIdentifier);
        renderer.addRequest(request);
      }
      if (makeBacview) {
        BaseRequest request = makeBacviewRequest(equipment, bacviewAdminPassword, destinationFolder);
        renderer.addRequest(request);
      }
      if (makeTouchview) {
        BaseRequest request = makeTouchviewRequest(equipment, destinationFolder);
        renderer.addRequest(request);
      }
      if (makeSequencePoints) {
        BaseRequest request = makeSpecRequest(equipment, destinationFolder, SpecService.Section.SEQUENCE_POINTS, sequencePointsFileType);
        renderer.addRequest(request);
      }
      if (makeSchematics) {
        BaseRequest request = makeSchematicRequest(equipment, destinationFolder, schematicType, false);
        renderer.addRequest(request);
      }
      if (makeProgramSpec) {
        BaseRequest request = makeSpecRequest(equipment, destinationFolder, SpecService.Section.PROGRAM_SPEC, SpecService.FileType.HTML);
        renderer.addRequest(request);
      }
      if (makeDriver) {
        BaseRequest request = makeDriverRequest(equipment, destinationFolder);
        renderer.addRequest(request);
      }
      // An empty list adds nothing; names that are not found on the equipment are skipped inside
      // makeAttachmentRequests.
      if (attachmentsToDownload.size() > 0) {
        makeAttachmentRequests(equipment, destinationFolder, attachmentsToDownload);
      }
    } catch (Exception e) {
      renderer.clearAllRequests();
      throw e;
    }
    renderer.render();
    File zipFile = FileUtility.getFileForRendering(equipment, destinationFolder, Renderer.BundleExtension.ZIP.toString());
    renderer.bundle(zipFile);
    // path holds the absolute path even when no zip was written; it is turned into a URL only when
    // the zip exists.
    String path = zipFile.getAbsolutePath();
    if (zipFile.exists()) {
      path = zipFile.getAbsolutePath();
      if (returnWebPath) {
        path = StringUtility.getURLFromPath(path);
      }
    }

    DownloadResult downloadResult = new DownloadResult();
    downloadResult.setEquipmentURL(path);
    // Results are read from the requests that are still queued, so this loop must run before
    // clearAllRequests below. If more than one result is a LogicServiceResult, the last one's
    // lists replace the earlier ones in the DownloadResult.
    List<BaseRequest> requests = renderer.getRequests();
    for (BaseRequest request : requests) {
      RendererResult result = request.getResult();
      if (result instanceof LogicServiceResult) {
        LogicServiceResult logicServiceResult = (LogicServiceResult) result;
        downloadResult.setZnErrors(logicServiceResult.getZnErrors());
        downloadResult.setCompileErrors(logicServiceResult.getCompileErrors());
      }
    }

    renderer.clearAllRequests();
    return downloadResult;
  }

  /**
   * Passes false and EquipmentBuilder to the request constructor, and takes the file extension
   * from FileType.BACVIEW; the admin password goes to initialize.
   */
  private BaseRequest makeBacviewRequest(Equipment equipment, String bacviewAdminPassword, File destinationFolder) throws Exception {
    BacviewServiceRequest request = new BacviewServiceRequest(connection,
                                                              renderer.getRendererObserver(),
                                                              false,
                                                              "EquipmentBuilder");
    File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, FileType.BACVIEW.extension());
    request.initialize(equipment, bacviewAdminPassword, destinationFile);
    return request;
  }

  /**
   * Built the same way as the bacview request, with the TOUCHVIEW extension and no password.
   */
  private BaseRequest makeTouchviewRequest(Equipment equipment, File destinationFolder) throws Exception {
    TouchviewServiceRequest request = new TouchviewServiceRequest(connection,
                                                                  renderer.getRendererObserver(),
                                                                  false,
                                                                  "EquipmentBuilder");
    File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, FileType.TOUCHVIEW.extension());
    request.initialize(equipment, destinationFile);
    return request;
  }

  /**
   * Renders one request through the shared queue and returns its output file as an absolute path,
   * or as a URL when returnWebPath is set. Returns null when there is no result or the result was
   * not successful.
   */
  private String doRendering(BaseRequest request, boolean returnWebPath) {
    renderer.addRequest(request);
    renderer.render();
    // The queue is cleared before the result is read; the result is taken from the request object
    // itself, not from the renderer.
    renderer.clearAllRequests();
    String path = null;
    RendererResult result = request.getResult();
    if (result != null && result.wasSuccessful()) {
      path = result.getActualDestinationFile().getAbsolutePath();
      if (returnWebPath) {
        path = StringUtility.getURLFromPath(path);
      }
    }
    return path;
  }

  /**
   * Every section preview is rendered as HTML into the project temp folder.
   */
  private String getSpecSectionForPreview(Project project, SpecService.Section section, String prefixName, boolean returnWebPath) {
    SpecServiceRequest request = makeSpecRequest(project, section, prefixName, SpecService.FileType.HTML);
    return doRendering(request, returnWebPath);
  }

  /**
   * The destination name is the safe prefix plus the FileType's string form, lowercased as a
   * whole, so repeated renders of one section reuse the same file name in the temp folder.
   */
  private SpecServiceRequest makeSpecRequest(Project project, SpecService.Section section, String prefixName, SpecService.FileType fileType) {
    SpecServiceRequest specRequest = new SpecServiceRequest(connection, renderer.getRendererObserver());
    String safeFilePrefix = StringUtility.makeSafeFilename(prefixName);
    String filename = safeFilePrefix + fileType;
    File destinationFile = new File(project.getTempFolder(), filename.toLowerCase());
    specRequest.initialize(project, section, fileType, destinationFile);
    return specRequest;
  }

  /**
   * Equipment sections are named through FileUtility.getFileForRendering in the given folder
   * rather than the project temp folder, and their names are not lowercased.
   */
  private SpecServiceRequest makeSpecRequest(Equipment equipment,
                                             File destinationFolder,
                                             SpecService.Section section,
                                             SpecService.FileType fileType) {
    SpecServiceRequest specRequest = new SpecServiceRequest(connection,
                                                            renderer.getRendererObserver());
    File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, fileType.toString());
    specRequest.initialize(equipment, section, fileType, destinationFile);
    return specRequest;
  }


  /**
   * Drops encoded quotes and apostrophes, then trims. For example, "  My &#0034;Plant&#0034; "
   * becomes "My Plant". A blank result falls back to "NewProject".
   */
  private String getProjectName(Project project) {
    String projectName = project.getSettings().getProjectName();
    projectName = projectName.replaceAll("&#0034;", ""); // 0034 is a quote
    projectName = projectName.replaceAll("&#0039;", ""); // 0039 is an apostrophe
    projectName = projectName.trim();
    if (projectName.length() == 0) {
      projectName = "NewProject";
    }
    return projectName;
  }

  /**
   * A reference that fails prints a stack trace and is skipped, so one bad name does not stop the
   * rest from being queued.
   */
  private void makeSchematicRequests(Project project,
                                     List<String> equipmentReferenceNames,
                                     SchematicType schematicType,
                                     boolean makeForSpecification) {
    for (String equipmentReferenceName : equipmentReferenceNames) {
      try {
        Equipment equipment = project.getEquipment(equipmentReferenceName);
        BaseRequest request = makeSchematicRequest(equipment, project.getTempFolder(), schematicType, makeForSpecification);
        renderer.addRequest(request);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Schematic downloads go into a schematics subfolder and always pass true for
   * shouldRemoveJobBuilderShapes. The unique-name check looks only at files already on disk in
   * that subfolder; the folder itself is not created here.
   */
  private BaseRequest makeSchematicRequest(Equipment equipment,
                                           File destinationFolder,
                                           SchematicType schematicType,
                                           boolean makeForSpecification) throws Exception {
    File schematicFolder = new File(destinationFolder, "schematics");
    SchematicServiceRequest schematicRequest = new SchematicServiceRequest(connection, renderer.getRendererObserver());
    File destinationFile = getUniqueEquipmentFile(equipment, schematicFolder, schematicType.getFileExtension());
    schematicRequest.initialize(equipment, destinationFile, schematicType, true, makeForSpecification);
    return schematicRequest;
  }

  /**
   * Attachment names that are not found on the equipment are skipped without notice. Each one that
   * is found is written to the equipment's rendering file name with "-" and the attachment name
   * appended.
   */
  private void makeAttachmentRequests(Equipment equipment, File destinationFolder, List<String> attachmentsToDownload) {
    for (String attachmentName : attachmentsToDownload) {
      Attachment attachment = equipment.findAttachment(attachmentName);
      if (attachment != null) {
        File destinationFile = FileUtility.getFileForRendering(equipment, destinationFolder, "-" + attachment.getName());
        AttachmentServiceRequest request = new AttachmentServiceRequest(equipment, renderer.getRendererObserver(), destinationFile, attachment);
        renderer.addRequest(request);
      }
    }
  }

  private BaseRequest makeDriverRequest(Equipment equipment,
                                        File destinationFolder) {
    // The driver file takes the selected driver name directly inside the folder, not a name built
    // through FileUtility.
    File destinationFile = new File(destinationFolder, equipment.getSelectedDriverName());
    return new DriverServiceRequest(equipment, renderer.getRendererObserver(), destinationFile);
  }

  /**
   * Exposes the shared renderer, whose queue the methods in this class add to and clear.
   */
  public Renderer getRenderer() {
    return renderer;
  }

}
