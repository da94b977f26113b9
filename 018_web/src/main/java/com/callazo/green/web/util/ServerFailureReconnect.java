package com.callazo.green.web.util;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.PlatformUserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Lets a browser log in again after the server failed (restarted, or a standby with the same data
 * took over), while session failover is enabled (node
 * /trees/config/system/uisettings/enablesessionfailover). The login of an HTTP session is kept in
 * its failover file (data/failover/ID.properties): the operator's login name encrypted with the
 * system key (fail-over-user), the operator's encrypted password (fail-over) and the time
 * (fail-over-key, kept fresh while the session is used). A request that reconnects under the old
 * session id gets them back as session attributes, which its page sends as the fail-over login
 * (see WebUIOperatorProvider).
 */
public class ServerFailureReconnect {
    private static final CJTrace trace = new CJTrace(ServerFailureReconnect.class);

    static final String USER = "fail-over-user";
    static final String PASSWORD = "fail-over";
    static final String KEY = "fail-over-key";
    /** the time is refreshed once it is this old */
    static final long REFRESH_MILLIS = 5 * 60 * 1000L;

    private final String httpSessionId;

    public ServerFailureReconnect(String httpSessionId) {
        this.httpSessionId = httpSessionId;
    }

    File getFailoverFile() {
        return new File(new File(CJProductDirectories.getDataDir(), "failover"), httpSessionId + ".properties");
    }

    private static boolean failoverEnabled() {
        try {
            return PlatformUserSession.doesAllowSessionFailover();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Keeps the login of the request's session, when failover is enabled.
     */
    public void saveFailover(HttpServletRequest request) {
        if (httpSessionId == null || !failoverEnabled()) {
            return;
        }
        try {
            Operator operator = PlatformUserSession.findCurrentSession(request).getOperator();
            Properties failover = new Properties();
            failover.setProperty(USER, PolicyUtils.AESencrypt(operator.getLoginName(), PolicyUtils.KeyType.SYSTEM));
            failover.setProperty(PASSWORD, operator.getEncryptedPassword());
            failover.setProperty(KEY, Long.toString(System.currentTimeMillis()));
            write(failover);
        } catch (Exception e) {
            if (trace.general) trace.error("Could not keep the failover login of session " + httpSessionId, e);
        }
    }

    /**
     * Refreshes the time of the kept login when it is old.
     */
    public void updateFailoverFileIfNeeded() {
        File file = getFailoverFile();
        if (!file.isFile()) {
            return;
        }
        try {
            Properties failover = read(file);
            long then = Long.parseLong(failover.getProperty(KEY, "0"));
            if (System.currentTimeMillis() - then >= REFRESH_MILLIS) {
                failover.setProperty(KEY, Long.toString(System.currentTimeMillis()));
                write(failover);
            }
        } catch (IOException | NumberFormatException e) {
            if (trace.general) trace.error("Could not refresh the failover login of session " + httpSessionId, e);
        }
    }

    /**
     * Gives the request's session the kept login of this (old) session, for its page to send.
     */
    public void loadFailover(HttpServletRequest request) {
        File file = getFailoverFile();
        if (!file.isFile()) {
            return;
        }
        try {
            Properties failover = read(file);
            HttpSession session = request.getSession(true);
            for (String name : new String[]{USER, PASSWORD, KEY}) {
                session.setAttribute(name, failover.getProperty(name));
            }
        } catch (IOException e) {
            if (trace.general) trace.error("Could not read the failover login of session " + httpSessionId, e);
        }
    }

    private static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private void write(Properties failover) throws IOException {
        File file = getFailoverFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            failover.store(out, null);
        }
    }
}
