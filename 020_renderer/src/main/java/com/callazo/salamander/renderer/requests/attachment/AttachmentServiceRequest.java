/*
 * The constructor completes the request in one step: it takes the connection from the equipment
 * and stores the equipment, destination and attachment. AttachmentService reads the attachment
 * back through getAttachment.
 */
package com.callazo.salamander.renderer.requests.attachment;

import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.attachment.AttachmentService;

import java.io.File;

/**
 * Request for the ATTACHMENT service: writes one attachment of the equipment to the destination
 * file. The connection is the equipment's own.
 */
public class AttachmentServiceRequest extends ServiceRequest implements AttachmentService.Request {

    private Attachment attachment;

    public AttachmentServiceRequest(Equipment equipment, RendererObserver observer, File destinationFile, Attachment attachment) {
        // The equipment is dereferenced here, so a null equipment fails in the constructor before
        // any state is set.
        super(equipment.getConnection(), observer);
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        // A null attachment is accepted here; AttachmentService turns it into an unsuccessful
        // result instead of writing a file.
        this.attachment = attachment;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.ATTACHMENT;
    }

    @Override
    public Attachment getAttachment() {
        return attachment;
    }
}
