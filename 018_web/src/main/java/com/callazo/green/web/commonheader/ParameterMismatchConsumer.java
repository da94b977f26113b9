/*
 * Collects the mismatches reported during a parameter upload for one equipment location into a
 * list of Mismatch rows, using localized text for the session's locale. Version stamp entries go
 * to the front, nodes that are both downloaded and uploaded are dropped, and the list is read back
 * through getMismatches.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;

public class ParameterMismatchConsumer implements ParameterUpload.ParameterMismatchConsumer {

        UserSession us;
        CoreEquipmentNode location;
        PropertyResource pr;

        List<Mismatch> mismatches = new ArrayList<>();

        public ParameterMismatchConsumer(UserSession us, CoreEquipmentNode location) {
            this.us = us;
            this.location = location;
            this.pr = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
        }


        @Override
        public void process(CoreNode node, String expression, String dbValue, String fieldValue) throws Exception {
            Mismatch mismatch = new Mismatch(expression, dbValue, fieldValue);
            boolean addToTop = false;
            // For a version entry the label is replaced. Unless the location is in category
            // 524288, both stamps are also turned into text using the user's date and time
            // formats.
            if ("_VERSION_".equals(expression) && location.isMyParStamp(node)) {
                mismatch.label = pr.lookup("Version");
                if (!location.isInCategory(524288)) {
                    int timeFormat = us.getTimeFormat();
                    int dateFormat = us.getDateFormat();
                    mismatch.server = CoreBACnetEquipmentNode.convertParStampToString(pr.getLocale(), dbValue, dateFormat, timeFormat);
                    mismatch.field = CoreBACnetEquipmentNode.convertParStampToString(pr.getLocale(), fieldValue, dateFormat, timeFormat);
                }
                addToTop = true;
            } else if (node.getIsDownloaded() && node.getIsUploaded()) {
                return;
            }
            // A node newly created from the field gets only_in_field as its database value; one
            // marked for delete gets only_in_database as its field value.
            if (node.getNewlyCreated())
                mismatch.server = pr.lookup("only_in_field");
            else if (node.getMarkedForDelete())
                mismatch.field = pr.lookup("only_in_database");

            // Each version entry goes to index 0, so the newest one heads the list ahead of all
            // earlier entries.
            if (addToTop) {
                mismatches.add(0, mismatch);
            } else
                mismatches.add(mismatch);
        }

        @Override
        public boolean doCommit() {
            return false;
        }

        @Override
        public void setError(Exception e) {
        }

        public List<Mismatch> getMismatches() {
            return mismatches;
        }

    }
