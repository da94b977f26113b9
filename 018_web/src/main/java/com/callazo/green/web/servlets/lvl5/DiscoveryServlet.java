/*
 * Runs a gsh command from the "command" parameter at the session's current location and streams
 * its output into the parent frame as appendPopupText script calls. The command "discovery delete
 * unused" with privilege 251 is handled in-process instead. Discovered category-32 children of the
 * current location are pruned and the session committed. For other commands, missing privilege 251
 * gets a message. Otherwise the child's output goes through a CoreWriter into a CorePipedWriter,
 * and a pump thread turns each line into a script element. "discover sites here" starts no pump,
 * first checks that a discovery connection exists, and afterwards jumps the tree to the discovered
 * network node.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CorePipedWriter;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiscoveryServlet extends ServletBase
{
	private static final CJTrace trace = new CJTrace(DiscoveryServlet.class);
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (trace.general)
			trace.info("doGet given path:" + req.getServletPath() + "  query " + req.getQueryString());


		WebBrowserSession wbs = null;
		try {
			// Without a valid user session the request ends with an empty response after logging.
			wbs = WebBrowserSession.verifySession(req);
		}
		catch(CJInvalidSessionException e) {
			trace.error("no user session found", e);
			return;
		}

		String shellCommand = req.getParameter("command");
		if(shellCommand == null)
		{
			System.out.println("The command was not specified, doing nothing");
			return;
		}

		// Without privilege 251 this command falls through to the general path, which prints the
		// missing-privilege message.
		if ("discovery delete unused".equalsIgnoreCase(shellCommand) && wbs.hasFunctionalPrivilege(251))
		{
			List<CoreNode> deleteThese = wbs.getCurrentLocation().getChildrenByCategory(32);
			for (CoreNode node : deleteThese)
			{
				try
				{
					// Discovered nodes with no category-32 children are deleted outright; others
					// are deleted only when they are category 4096 devices whose driver has at
					// most one category-32 child.
					if (node.isDiscovered())
					{
						if (!node.hasChildrenOfCategory(32))
						{
							node.delete();
							continue;
						}

						if (node.isInCategory(4096))
						{
							CoreHWDevice device = (CoreHWDevice)node;
							// A driver child count of 1 deletes the node; a count of 2 keeps it.
							if (device.getDriver().getChildrenByCategory(32).size() <= 1)
								node.delete();

						}
					}
				}
				catch (CoreDatabaseException e)
				{
					// Ignore and continue with the next node
				}
			}
			// One commit covers all deletions; nodes that threw CoreDatabaseException were
			// skipped.
			wbs.getCurrentLocation().getSession().commit();
			return;
		}

		try
		{
			resp.setContentType("text/html");
			resp.setHeader("Cache-Control", "no-cache");
			// A buffer size of 1 plus the auto-flushing PrintWriter pushes each script line to the
			// browser immediately.
			resp.setBufferSize(1);

			OutputStream os = resp.getOutputStream();
			final PrintWriter out = new PrintWriter(os, true);

			if (!wbs.hasFunctionalPrivilege(251)) {
				out.print("<SCRIPT>parent.main.appendPopupText(\"");
				out.print(CJIO.html("You must have the privilege: " + PrivilegeSet.getPrivilegeDisplayName(251)));
				out.println("\")</SCRIPT>");
				out.close();
	    		return;
			}

			final CorePipedWriter pipe = new CorePipedWriter();
			final CoreWriter writer = new CoreWriter(pipe, "discoveryservlet", CoreWriter.Type.HTML);
			Thread pump = null;
			if(!isDiscoverSites(shellCommand)){
				pump = 	new Thread()
				{
					public void run()
					{
						StringBuffer line = new StringBuffer();

						while(true)
						{
							// The int from read is cast to char, so -1 becomes 0xffff, which the
							// loop treats as end of stream.
							char ch = (char)pipe.read();

							// Dropping carriage returns makes CRLF and LF output produce the same
							// single line.
							if(ch=='\r')
								continue;

							if(ch==0xffff || ch=='\n')
							{
								out.println("<SCRIPT>parent.main.appendPopupText(\""+ CJIO.html(line.toString()) +"\")</SCRIPT>");
								// Thirty writes of ten spaces add 300 bytes after each line.
								for(int i=0; i<30; i++)	// padding so the browser renders the output right away
									out.write("          ");
								out.flush();
								if(ch==0xffff)
									break;
								line = new StringBuffer();
							}
							else
								line.append(ch);
						}
					}
				};
				pump.start();				
			}else{
				try{
					// With no connected connection the message is shown and the process is never
					// started.
					DiscoveryUtility.findConnectedConnection();
				}catch (CJException e)
				{
					out.print("<SCRIPT>parent.main.appendPopupText(\"");
					out.print(CJIO.html("No connection available for discovery: " + e.getMessage()));
					out.println("\")</SCRIPT>");
					out.close();
		    		return;
				}
				
			}
			
			try
			{
				// gsh runs with -n set to the current location's full path and -c set to the raw
				// command.
				final CoreProcess child = CoreProcess.init.exec("gsh",
				new String[] {"gsh", "-n", wbs.getCurrentLocation().getFullPath(), "-c", shellCommand}, null, 1);

                child.stderr = writer;
                child.stdout = writer;

                // The child runs as the browser session's user, so its privileges apply inside
                // gsh.
                child.setUser(wbs);
                child.start();
				// Blocks until gsh ends; the catch blocks write their error text to the same
				// writer, so it reaches the popup through the pump.
				child.waitFor();
			} catch (InterruptedException e)
			{
				writer.println("ERROR: servlet interrupted waited for \"" + shellCommand + "\" to return");
			} catch (CoreProcessCreationException e)
			{
				writer.println("ERROR: could not create process for command line \"" + shellCommand + "\", error=" + e);
			} catch (CoreProcessNotFoundException e)
			{
				writer.println("ERROR: could not find executable for command line \"" + shellCommand + "\", error=" + e);
			}

			// Closing the pipe ends the pump loop, and join waits at most 10000 ms for the last
			// lines to be written.
			pipe.close();
			if (pump != null)
				pump.join(10000);
			if(isDiscoverSites(shellCommand))
				out.println("<SCRIPT>window.parent.main.jumpToTreeLocation('/trees/network/discovered');</SCRIPT>");
			out.close();
		}
		catch (Exception e)
		{
			// Any failure here is only printed to standard output; the popup may show partial
			// output.
			System.out.println("Error occured while discovering objects" + e.toString());
		}
	}
	private boolean isDiscoverSites(String command){
		// Case-insensitive exact match, so extra words or spaces select the normal pump path.
		return "discover sites here".equalsIgnoreCase(command);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}
}
