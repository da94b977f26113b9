/*
 * A two-step request for the SCHEMATIC service. The constructor fixes the connection and the
 * observer. initialize then sets the equipment, the destination, the format and the two drawing
 * flags, which SchematicService reads through the getters.
 */
package com.callazo.salamander.renderer.requests.schematic;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.schematic.SchematicService;

import java.io.File;

/**
 * Request for the SCHEMATIC service: one schematic of one equipment in the given format.
 */
public class SchematicServiceRequest extends ServiceRequest implements SchematicService.Request {

    /**
     * The output format; null until initialize runs.
     */
    private SchematicType schematicType;
    /**
     * Both flags are false until initialize sets them; this class only passes them on to the
     * service.
     */
    private boolean shouldRemoveJobBuilderShapes;
    private boolean makeForSpecification;

    public SchematicServiceRequest(SalConnection connection, RendererObserver observer) {
        super(connection, observer);
    }

    public void initialize(Equipment equipment, File destinationFile, SchematicType schematicType,
                           boolean shouldRemoveJobBuilderShapes, boolean makeForSpecification) {
        setEquipment(equipment);
        // No renderer folder is set, so getRendererFolder falls back to the folder of this
        // destination file.
        setDestinationFile(destinationFile);
        this.schematicType = schematicType;
        this.shouldRemoveJobBuilderShapes = shouldRemoveJobBuilderShapes;
        this.makeForSpecification = makeForSpecification;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.SCHEMATIC;
    }

    @Override
    public SchematicType getSchematicType() {
        return schematicType;
    }

    @Override
    public boolean shouldRemoveJobBuilderShapes() {
        return shouldRemoveJobBuilderShapes;
    }

    @Override
    public boolean makeForSpecification() {
        return makeForSpecification;
    }
}
