// Stand-in for the host runtime's settings bean of one HTML-to-PDF conversion (or one section of it).
package coldfusion.document.webkit.core;

public class DocumentSettingsWebkit {

    private String pageURL;
    private String baseURL;
    private String outputFile;
    private boolean overwrite;
    private String mimeType = "text/html";
    private HtmlToPdfPageLayout pageLayout = new HtmlToPdfPageLayout();
    private int scale = 100;
    private boolean fontEmbed = true;
    private boolean bookmark;
    private boolean addDevWatermark;
    private boolean showHeader;
    private String authUser;
    private String authPassword;

    public String getPageURL() {
        return pageURL;
    }

    public void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public HtmlToPdfPageLayout getPageLayout() {
        return pageLayout;
    }

    public void setPageLayout(HtmlToPdfPageLayout pageLayout) {
        this.pageLayout = pageLayout;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isFontEmbed() {
        return fontEmbed;
    }

    public void setFontEmbed(boolean fontEmbed) {
        this.fontEmbed = fontEmbed;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public boolean isAddDevWatermark() {
        return addDevWatermark;
    }

    public void setAddDevWatermark(boolean addDevWatermark) {
        this.addDevWatermark = addDevWatermark;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }
}
