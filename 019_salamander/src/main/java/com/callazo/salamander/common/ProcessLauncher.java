/*
 * Runs an external command and streams its standard output to a callback while it runs. run blocks
 * the calling thread: it starts the process with stderr inherited, reads output chunks until the
 * process exits, drains what is left, then closes both streams. sendString writes to the child's
 * stdin only while the child is alive, so during run any input has to come from the callbacks or
 * from another thread.
 */
package com.callazo.salamander.common;

import com.callazo.green.common.CJFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProcessLauncher
{
  private Process childProcess;
  private DataInputStream childProcessInputStream;
  private DataOutputStream childProcessOutputStream;
  private static final int INPUT_BUFFER_SIZE = 1000;
  /**
   * May be null; every call to it is guarded.
   */
  private ProcessIOStreamInterface processOutputHandler;

  public class ReportChildProcessException extends Exception
  {
    public ReportChildProcessException()
    {
    }

    public ReportChildProcessException(String msg)
    {
      super(msg);
    }
  }
  /**
   * Receives trimmed output chunks and the status messages from sendString; processIsStillAlive is
   * called once before each blocking read.
   */
  public interface ProcessIOStreamInterface
  {
    public void handleStandardInputFromProcess(String message);
    public void processIsStillAlive();
  }
  public ProcessLauncher(ProcessIOStreamInterface processOutputHandler)
  {
    this.processOutputHandler = processOutputHandler;
  }
  public void run(String[] callAndArgs)
  {
    int maxTime = 3;

    GregorianCalendar endTime = (GregorianCalendar) Calendar.getInstance();
    endTime.add(Calendar.MINUTE, maxTime);
    GregorianCalendar showUsers = (GregorianCalendar) Calendar.getInstance();
    showUsers.add(Calendar.MINUTE, maxTime - 1);

    try
    {
      // If starting throws, childProcess stays null on a first run, so both the read loop and the
      // drain below are skipped.
      childProcess = new ProcessBuilder(callAndArgs)
          .redirectError(ProcessBuilder.Redirect.INHERIT).start();
      childProcessInputStream =
          new DataInputStream(new BufferedInputStream(childProcess.getInputStream()));
      childProcessOutputStream =
          new DataOutputStream(new BufferedOutputStream(childProcess.getOutputStream()));
    }
    catch (IOException e)
    {
      e.printStackTrace();
      System.err.println("IOException starting process!");
    }
    int byteCount = -1;
    while (isChildProcessStillRunning())
    {
      if(processOutputHandler != null)
        processOutputHandler.processIsStillAlive();
      // read blocks until data or end of stream and returns at most 1000 bytes. A chunk can split
      // a line, and its bytes are decoded with the platform default charset before trimming.
      byte[] resultBuffer = new byte[INPUT_BUFFER_SIZE];
      try
      {
        byteCount = childProcessInputStream.read(resultBuffer);
      }
      catch (IOException io)
      {
        io.printStackTrace();
        byteCount = -1;
      }
      if (byteCount != -1)
      {
        String result = new String(resultBuffer, 0, byteCount).trim();
        if(processOutputHandler != null)
          processOutputHandler.handleStandardInputFromProcess(result);
      }
    }
    // Output written just before exit can still be unread, so the stream is read here until end of
    // stream.
    try
    {
      if (childProcessInputStream != null)
      {
        byte[] resultBuffer = new byte[INPUT_BUFFER_SIZE];
        while ((byteCount = childProcessInputStream.read(resultBuffer)) != -1)
        {
          String result = new String(resultBuffer, 0, byteCount).trim();
          if(processOutputHandler != null)
            processOutputHandler.handleStandardInputFromProcess(result);
        }
      }
    }
    catch (IOException io)
    {
      io.printStackTrace();
    }
    finally
    {
      CJFileUtils.closeQuiet(childProcessInputStream);
      CJFileUtils.closeQuiet(childProcessOutputStream);
    }
  }
  /**
   * Returns false both before a successful start and after the process exits.
   */
  public boolean isChildProcessStillRunning()
  {
    if (childProcess != null)
    {
      try
      {
        // exitValue() throws while the process is still running
        childProcess.exitValue();
        return false;
      }
      catch (IllegalThreadStateException e)
      {
        return true;
      }
    }
    return false;
  }
  /**
   * writeBytes sends only the low byte of each char, and the flush is needed because the stream is
   * buffered. Nothing is sent or reported when the process is not running.
   */
  public void sendString(String sendThis)
  {
    if (isChildProcessStillRunning())
    {
      try
      {
        childProcessOutputStream.writeBytes(sendThis);
        childProcessOutputStream.flush();
        if(processOutputHandler != null)
          processOutputHandler.handleStandardInputFromProcess("sent " + sendThis + " to process\n");
      }
      catch (IOException e)
      {
        if(processOutputHandler != null)
          processOutputHandler.handleStandardInputFromProcess("Can't send " + sendThis + " to process");
      }
    }
  }

}
