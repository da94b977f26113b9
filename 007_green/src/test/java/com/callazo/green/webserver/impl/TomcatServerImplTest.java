/*
 * Runs TomcatServerImpl on a wrapper whose contexts are plain StandardContext objects and whose
 * start and stop do nothing, so add-ons deploy without a running Tomcat. The test deploys an
 * add-on while iterating the collection getAddOns returned. For the loop to complete, that
 * collection must tolerate a deploy made during iteration.
 */
package com.callazo.green.webserver.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.AddOn;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;

import org.apache.catalina.Service;
import org.apache.catalina.core.StandardContext;
import org.junit.jupiter.api.Test;

/** The add-ons the web server keeps, on a wrapper that starts no Tomcat. */
class TomcatServerImplTest {
    private static class Wrapper implements TomcatWrapper {
        private final StandardContext root = new StandardContext();

        public StandardContext getRootContext() { return root; }
        public StandardContext getWebdavContext() { return null; }
        public StandardContext createAddOnContext(String contextName, Extension addOn) { return new StandardContext(); }
        public StandardContext createExtensionContext(String contextName, Extension extension) { return new StandardContext(); }
        public void addAddOnContext(StandardContext addOn, boolean usesFormAuthentication) { }
        public Service getServiceForTestingONLY() { return null; }
        public void start() { }
        public void stop() { }
    }

    /**
     * Creates name/webapp under the add-ons directory and returns the add-on directory above it,
     * which is the level deployAddOn is given.
     */
    private static File addOnDir(String name) {
        File dir = new File(ExtensionManager.addOnsDir, name + "/webapp");
        dir.mkdirs();
        return dir.getParentFile();
    }

    @Test
    void anAddOnDeployedWhileTheAddOnsAreListedDoesNotBreakTheListing() throws Exception {
        // The shipped web server files are installed below the base directory before the settings
        // are loaded.
        WebserverFiles.install(CJProductDirectories.getBaseDir());
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        TomcatServerImpl server = new TomcatServerImpl(new Wrapper(), settings, new File("webapps"), ExtensionManager.addOnsDir, false, false);
        server.deployAddOn(addOnDir("alpha"));
        server.deployAddOn(addOnDir("gamma"));

        for (AddOn addOn : server.getAddOns()) {
            if (addOn.getName().equals("alpha"))
                server.deployAddOn(addOnDir("beta"));
        }
        // alpha, gamma and beta: three add-ons once the loop has deployed beta.
        assertEquals(3, server.getAddOns().size());
    }
}
