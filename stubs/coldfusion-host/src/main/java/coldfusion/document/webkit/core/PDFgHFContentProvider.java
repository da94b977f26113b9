// Stand-in for the host runtime's interface of a PDF header/footer content source.
package coldfusion.document.webkit.core;

public interface PDFgHFContentProvider {

    String getContent(int currPageNo, int totalPageCount) throws Throwable;
}
