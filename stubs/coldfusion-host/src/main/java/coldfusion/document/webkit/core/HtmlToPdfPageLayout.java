// Stand-in for the host runtime's page layout bean (sizes in inches; US letter portrait by default).
package coldfusion.document.webkit.core;

public class HtmlToPdfPageLayout {

    private String orientation = "portrait";
    private double pagewidth = 8.5;
    private double pageheight = 11;
    private HtmlToPdfMargin margin = new HtmlToPdfMargin();

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public double getPagewidth() {
        return pagewidth;
    }

    public void setPagewidth(double pagewidth) {
        this.pagewidth = pagewidth;
    }

    public double getPageheight() {
        return pageheight;
    }

    public void setPageheight(double pageheight) {
        this.pageheight = pageheight;
    }

    public HtmlToPdfMargin getMargin() {
        return margin;
    }

    public void setMargin(HtmlToPdfMargin margin) {
        this.margin = margin;
    }
}
