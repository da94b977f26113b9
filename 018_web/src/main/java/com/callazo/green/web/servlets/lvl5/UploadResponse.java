package com.callazo.green.web.servlets.lvl5;

import java.io.File;

/**
 * What an {@link UploadHandler} answers to an upload: either a page to forward to (the page reads this
 * response from the request attribute "upload_response") or content written straight back.
 */
public class UploadResponse {
    private String url;
    private String content;
    private String message;
    private boolean error;
    private boolean confirm;
    private File uploadedFile;

    public UploadResponse() {
    }

    /** A response that forwards to the page. */
    public UploadResponse(String url) {
        this.url = url;
    }

    /** Whether the response forwards to a page (no content of its own was given). */
    public boolean isRedirect() {
        return content == null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    /** Whether the operator must confirm the upload before it goes on. */
    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(File uploadedFile) {
        this.uploadedFile = uploadedFile;
    }
}
