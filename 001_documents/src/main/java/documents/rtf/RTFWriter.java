/*
 * Passes characters and strings unchanged to an underlying character writer aimed at standard
 * output or a named file; RTFReader's copy, indent and unindent methods feed it one character at a
 * time, and close must be called to flush and release the output.
 */
package documents.rtf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

    /**
     * Simple writer for RTF files
     * 
     * @see documents.rtf.RTFReader
     */
    public class RTFWriter {

	private int level;

	private Writer writer;

	public RTFWriter() throws IOException {
	    // Encodes with the platform default charset, as the FileWriter constructors below also do.
	    writer = new OutputStreamWriter(System.out);
	}

	public RTFWriter(File aFile) throws IOException {
	    writer = new FileWriter(aFile);
	}

	public RTFWriter(String aFile) throws IOException {
	    writer = new FileWriter(aFile);
	}

	public void close() throws IOException {
	    writer.close();
	}

	public void flush() throws IOException {
	    writer.flush();
	}

	public int getLevel() {
	    return level;
	}

	public void write(int ch) throws IOException {
	    writer.write(ch);
	}

	public void write(String s) throws IOException {
	    writer.write(s);
	}
    }
