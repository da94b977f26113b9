/*
 * Supplies PDF header or footer text by running a named UDF of the current page once, at
 * construction, and returning that captured output for every page. The page number and page count
 * passed to getContent are not used.
 */
package coldfusion.document.webkit;

import coldfusion.document.webkit.core.PDFgHFContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class PDfgHFStaticContentProvider implements PDFgHFContentProvider{
	
	private String content;
	private PageContext pageContext;
	
	public PDfgHFStaticContentProvider(PageContext pageContext, String func, Map attrs) throws Throwable
	{
		this.pageContext = pageContext;
		content = invokeFunction(func,attrs);
	}

	@Override
	public String getContent(int currPageNo,int totalPageCount) throws Throwable {
		return content;
	}

	
	//** Invokes the UDF with the caller's attributes merged into args and returns its captured output
	private String invokeFunction(String funcName,Map args)throws Throwable
	{
		CFPage cfpage = (CFPage)pageContext.getPage();

		if (args == null) {
			args = new HashMap();
		}
		LocalScope funcScope = cfpage.pageContext.getActiveFunctionLocalScope();

		if(funcScope != null)
		{
			Object obj = funcScope.get(Key.ATTRIBUTE);
			if(obj != null && obj instanceof Map)
			{
				Map attributes = (Map)obj;
				// Copying and then calling putAll lets the explicit args win on duplicate keys and
				// leaves the scope's own attribute map unchanged.
				Map tmp =  new HashMap(attributes);
				tmp.putAll(args);
				args = tmp;
			}
		}
		UDFMethod meth = (UDFMethod)cfpage._get(funcName);
		try{
				// pushBody redirects the UDF's output into bodyContent; popBody in finally
				// restores the writer even when the UDF throws.
				BodyContent bodyContent = pageContext.pushBody();
				CFPage._invokeUDF(meth,funcName,cfpage,new Object[]{args});
				return bodyContent.getString();
		}
		finally
		{
			pageContext.popBody();
		}
	}
}
