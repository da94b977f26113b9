// Stand-in for the host runtime's page margins bean (inches; -1 means unset).
package coldfusion.document.webkit.core;

public class HtmlToPdfMargin {

    private double left = -1;
    private double right = -1;
    private double top = -1;
    private double bottom = -1;

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }
}
