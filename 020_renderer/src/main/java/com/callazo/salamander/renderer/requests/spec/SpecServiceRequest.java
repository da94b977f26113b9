package com.callazo.salamander.renderer.requests.spec;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.spec.SpecService;

import java.io.File;

/**
 * Request for the SPEC service: one section of the specification, for the whole project or, when
 * initialized with an equipment, for that equipment alone.
 */
public class SpecServiceRequest extends ServiceRequest implements SpecService.Request {

    private Project project;
    private SpecService.Section section;
    private SpecService.FileType fileType;

    public SpecServiceRequest(SalConnection connection, RendererObserver observer) {
        super(connection, observer);
    }

    /**
     * For the whole project; the request has no equipment.
     */
    public void initialize(Project project, SpecService.Section section, SpecService.FileType fileType, File destinationFile) {
        this.project = project;
        setEquipment(null);
        this.section = section;
        this.fileType = fileType;
        setDestinationFile(destinationFile);
    }

    /**
     * For one equipment; the project is the equipment's own.
     */
    public void initialize(Equipment equipment, SpecService.Section section, SpecService.FileType fileType, File destinationFile) {
        this.project = equipment.getProject();
        setEquipment(equipment);
        this.section = section;
        this.fileType = fileType;
        setDestinationFile(destinationFile);
    }

    @Override
    public Service.Type getType() {
        return Service.Type.SPEC;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public SpecService.Section getSectionToGenerate() {
        return section;
    }

    @Override
    public SpecService.FileType getFileType() {
        return fileType;
    }
}
