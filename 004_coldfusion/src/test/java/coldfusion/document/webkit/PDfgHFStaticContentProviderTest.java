/*
 * Tests that PDfgHFStaticContentProvider runs a page function once and reuses its captured output
 * for every page number. The function receives the given attributes merged over the caller's
 * attributes, which are taken from the active function local scope. The function's printed output
 * must not reach the page writer, and the caller's map must stay unchanged.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFPageContext;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PDfgHFStaticContentProviderTest {

	@Test
	void pageFunctionOutputIsTheContentOfEveryPage() throws Throwable {
		CFPage page = new CFPage();
		StringWriter pageOut = new StringWriter();
		CFPageContext pc = new CFPageContext(page, pageOut);
		// A one-element array lets the anonymous function count its calls, because a captured
		// local variable cannot be reassigned.
		int[] calls = {0};
		page._set("footer", new UDFMethod() {
			public Object runFunction(CFPage p, Object[] args) throws Throwable {
				calls[0]++;
				Map<?, ?> a = (Map<?, ?>) args[0];
				// The function prints through p.pageContext.getOut(); the provider has to redirect
				// that writer for the text to be captured.
				p.pageContext.getOut().print(a.get("title") + " by " + a.get("author"));
				return null;
			}
		});
		Map<String, Object> callerAttrs = new HashMap<String, Object>();
		callerAttrs.put("title", "Draft");
		callerAttrs.put("author", "Ann");
		LocalScope caller = new LocalScope();
		caller.put(Key.ATTRIBUTE, callerAttrs);
		// The provider looks up the caller's Key.ATTRIBUTE map in the active function local scope.
		pc.setActiveFunctionLocalScope(caller);

		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("title", "Report");
		PDfgHFStaticContentProvider provider = new PDfgHFStaticContentProvider(pc, "footer", attrs);
		// "Report by Ann" takes title from the provider's own attributes, overriding the caller's
		// "Draft", and author from the caller's map.
		assertEquals("Report by Ann", provider.getContent(1, 3));
		assertEquals("Report by Ann", provider.getContent(3, 3));
		// Two pages were asked for but the function ran once, so the content is computed once and
		// reused.
		assertEquals(1, calls[0]);
		assertEquals("", pageOut.toString(), "the output is captured, not written to the page");
		assertEquals("Draft", callerAttrs.get("title"), "the caller's attributes are left as they were");
	}
}
