/*
 * Renders the enhanced report defined at the session's current location, in the format named by
 * the "type" parameter: xhtml, pdf, excel or csv. A per-session results cache (ResultsCacher,
 * keyed by the session id) links the formats. An xhtml request clears the cache and fills it while
 * rendering. A pdf, excel or csv request rebuilds its report from the cache when one exists;
 * otherwise it runs the report and writes the cache itself. A single static lock serializes every
 * report run. Errors go to the user through notifyUserOfError with code 3042, not as an HTTP
 * error.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.query.CoreNodeReportMetaData;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.util.ResultsCacher;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EnhancedReportingServlet extends ServletBase {

	private static final CJTrace trace = new CJTrace(EnhancedReportingServlet.class);

	/**
	 * The lock is static, so it is shared by every servlet instance and every user session, not
	 * just by one user's threads.
	 */
	private static Object mutex = new Object();

	/**
	 * handle a doGet() request
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (trace.general) {
			trace.info("doGet() - path:" + req.getServletPath() + "  query:"
					+ req.getQueryString());
		}

		WebBrowserSession wbs = null;
		try {
			wbs = WebBrowserSession.verifySession(req);
		} catch (CJInvalidSessionException e) {
			trace.error("no user session found", e);
			// An invalid session ends the request with nothing written to the response.
			return;
		}

		String docType = req.getParameter("type");
		OutputStream out = null;
		try {
			out = resp.getOutputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			CoreNode reportLocation = wbs.getCurrentLocation();
			CoreDataSession monitorSession = wbs.getBinder().getCoreDataSession();

			ReportDefinition reportBean = new ReportDefinition(reportLocation);
			ReportLayoutDefinition layoutDefinition = reportBean.getLayoutDefinition();
			ReportMetadata reportMetadata = new CoreNodeReportMetaData(layoutDefinition, wbs.getCurrentTreeLocation());
        ReportContext rptCtx = null;

			// Because the cache is keyed by the session id, each browser session reuses only its
			// own earlier results.
			ResultsCacher reportsResultsCache = new ResultsCacher(wbs.getId());

			// Matching ignores case, so "PDF" also works. An unrecognised type leaves rptCtx null,
			// so no report runs, but the cache is still closed below.
			if (docType.equalsIgnoreCase("xhtml")) {
				// Clearing first discards results from an earlier report, so the exports that
				// follow read this run's output.
				reportsResultsCache.clear();
				resp.setContentType("text/html");
				rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation());
				rptCtx.setOperator(wbs.getOperator());
				rptCtx.setXhtmlDocumentOStream(out);
				rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
			} else if (docType.equalsIgnoreCase("pdf")) {
				// The no-cache header and the expiration header make the browser fetch the PDF
				// again instead of showing a stale copy.
				resp.setHeader("Cache-Control", "no-cache");
				addExpiration(resp);
				resp.setContentType("application/pdf");

				// if the reports results cache exists, run the report from the cache
				if (!reportsResultsCache.exists()) {
					rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation());
					rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
				} else {
					// This constructor rebuilds the report from the cached stream and the
					// operator's locale, without the layout definition or the metadata used for a
					// fresh run.
					rptCtx = new ReportContext(reportsResultsCache.getIStream(), monitorSession.getOperator().getUserLocale());
				}
				rptCtx.setOperator(wbs.getOperator());
				rptCtx.setItextPdfDocumentOStream(out);
			} else if (docType.equalsIgnoreCase("excel")) {

				resp.setContentType("application/ms-excel");
				resp.setHeader("content-disposition", "inline");

				// if the reports results cache exists, run the report from the cache
				if (!reportsResultsCache.exists()) {
					rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation());
					rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
				} else {
					rptCtx = new ReportContext(reportsResultsCache.getIStream(), monitorSession.getOperator().getUserLocale());
				}
				rptCtx.setOperator(wbs.getOperator());
				rptCtx.setExcelDocumentOStream(out);
			} else if (docType.equalsIgnoreCase("csv")) {
				resp.setContentType("text/csv");
				resp.setHeader("content-disposition", "inline");
				// if the reports results cache exists, run the report from the cache

				if (!reportsResultsCache.exists()) {
					rptCtx = new ReportContext(layoutDefinition, reportMetadata, monitorSession, wbs.getCurrentTreeLocation());
					rptCtx.setXhtmlDocumentOStream(reportsResultsCache.getOStream());
				} else {
					rptCtx = new ReportContext(reportsResultsCache.getIStream(), monitorSession.getOperator().getUserLocale());
				}
				rptCtx.setOperator(wbs.getOperator());
				rptCtx.setCSVDocumentOStream(out, wbs.getOperator());
			}

			try {
			if (rptCtx != null)
				/*
						 * synchronize the actual report logic to ensure coming from different threads from
						 * the same user doesn't get mixed up
						 */
			{
				// Since mutex is static, a slow report blocks report runs from all sessions, not
				// only from the same user.
				synchronized (mutex) {
					rptCtx.run();
				}
			}

			} finally {
				// The cache streams are closed whether the run succeeds or throws.
				reportsResultsCache.close();
			}

		} catch (Throwable ex) {

			if (trace.general) {
				trace.error("Unexpected error running EnhancedReportingServlet", ex);
			}
			wbs.notifyUserOfError(
					Integer.parseInt("3042"),
					CJIO.traceToString(ex));

		} // catch
	}

	/**
	 * same as doGet(), except it handles a doPost
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

}
