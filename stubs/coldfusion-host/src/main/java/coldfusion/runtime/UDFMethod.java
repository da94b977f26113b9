// Stand-in for the host runtime's user-defined function of a page.
package coldfusion.runtime;

public abstract class UDFMethod {

    /** Runs the function body on the page; output goes to the page's current writer. */
    public abstract Object runFunction(CFPage page, Object[] args) throws Throwable;
}
