package com.callazo.green.web.cjx.xml;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The logins of a controller appliance's management pages (resources/properties/cvumgt_auth.properties:
 * login name = encrypted password), made from the operators when the appliance is set up and
 * none exist yet.
 */
public class CvuMgtAuthHandler {
    private static final CJTrace trace = new CJTrace(CvuMgtAuthHandler.class);

    static final String AUTH_FILE = "cvumgt_auth.properties";

    private CvuMgtAuthHandler() {
    }

    static File getAuthFile() {
        return new File(CJProductDirectories.getPropertiesDir(), AUTH_FILE);
    }

    /**
     * @param operatorsNode the operators node (its operatorlist child holds the operators)
     */
    public static void checkAndCreateCvuAuthFile(CoreNode operatorsNode) {
        File file = getAuthFile();
        if (file.exists()) {
            return;
        }
        Properties logins = new Properties();
        try {
            for (CoreNode operator : operatorsNode.getExpectedChild("operatorlist").getChildren()) {
                String login = operator.getAttribute(CoreNode.KEY);
                if (login != null && operator.hasChild("password")) {
                    String password = operator.getExpectedChild("password").getValueString();
                    logins.setProperty(login, password == null ? "" : password);
                }
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                logins.store(out, "logins of the management pages");
            }
        } catch (IOException e) {
            if (trace.general) trace.error("Could not make the logins of the management pages", e);
        }
    }
}
