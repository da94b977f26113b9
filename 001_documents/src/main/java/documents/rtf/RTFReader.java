package documents.rtf;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Simple parser of rtf files that does just enough to read and copy rtf streams.
 */
public class RTFReader {

    /** Internal reader */
    private Reader reader;
    private int level = 0;
    /**
     * This holds one character of lookahead; read() returns it and fetches the next one, and
     * peek() shows the new value.
     */
    private int c;
    /**
     * The debug flag is static, so it applies to every reader at once.
     */
    private static boolean debug = false;
    private String fileName;

    public RTFReader(File aFile) throws Exception {
	reader = new FileReader(aFile);
	fileName = aFile.getName();
	// This primes the lookahead, so c is -1 for an empty file.
	c = reader.read();
    }

    public RTFReader(String aFileName) throws Exception {
	this(new File(aFileName));
    }

    public void close() throws IOException {
	reader.close();
    }

    /**
     * Read the rtf from the cursor to the end of the section.
     */
    public void copy(RTFWriter w) throws IOException {
	int levelCount = level;
	int ch;

	while ((ch = read()) != -1) {
	    w.write(ch);

	    // The copy stops before the '}' that closes the group open at the start. At level 1,
	    // "ab{c}d}" copies "ab{c}d" and leaves the cursor on '}'.
	    if (level == levelCount && peek() == '}')
		break;
	}
	debug(w, "copy");
    }

    private void debug(RTFWriter w, String msg) throws IOException {
	if (!debug)
	    return;
	// When debug is on, markers are written into the RTF output itself.
	w.write("<" + fileName + ":" + msg + ">");
    }

    public int getLevel() {
	return level;
    }

    public String getName() {
	return fileName;
    }

    /**
     * Read the file until a section, '{' is found. The cursor is left on the
     * curly brace.
     */
    public void indent() throws Exception {
	int levelCount = level;
	int ch;

	while ((ch = read()) != -1) {
	    // A '}' before any '{' means there is no inner group to enter.
	    if (ch == '}') {
		throw new Exception("No indention element");
	    }

	    // The outer '{' is consumed along with the header, and the inner '{' stays unread.
	    if (peek() == '{')
		break;
	}
    }

    /**
     * Read the file until a section, '{' is found. The cursor is left on the
     * curly brace.
     */
    public void indent(RTFWriter w) throws Exception {
	int levelCount = level;
	int ch;

	while ((ch = read()) != -1) {
	    if (ch == '}') {
		throw new Exception("No indention element");
	    }
	    w.write(ch);

	    if (peek() == '{')
		break;
	}
	debug(w, "indent");
    }

    public int peek() {
	return c;
    }

    /**
     * Read a char from the stream
     * 
     * @return the char read
     */
    private int read() throws IOException {
	int last = c;

	c = reader.read();
	// The level follows the character being returned, so it counts braces already consumed.
	switch (last) {
	case '{':
	    level++;
	    break;

	case '}':
	    level--;
	    break;
	}
	return last;
    }

    public static void setDebug(boolean set) {
	debug = set;
    }

    /**
     * Skip a section.
     */
    public void skip() throws IOException {
	int levelCount = level;
	int ch;

	while ((ch = read()) != -1) {
	    if (level == levelCount && peek() == '}')
		break;
	}
    }

    /**
     * Fast forward to the end of a section.
     */
    public void unindent() throws IOException {
	int levelCount = level;
	int ch;

	while ((ch = read()) != -1) {
	    // This consumes up to and including the next '}', whatever the nesting; after copy, that
	    // is the brace closing the group.
	    if (ch == '}')
		break;
	}
    }

    /**
     * Fast forward to the end of a section
     */
    public void unindent(RTFWriter w) throws IOException {
	int levelCount = level;
	int ch;

	while ((ch = read()) != -1) {
	    if (ch == '}') {
		// Only the closing brace is written; nothing before it is.
		w.write(ch);
		break;
	    }
	}
	debug(w, "unindent");
    }
}
