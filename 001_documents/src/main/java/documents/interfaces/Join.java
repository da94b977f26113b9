package documents.interfaces;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

public abstract class Join {


	/**
	 * see {@link Join#findBasicFile(File)}
	 * @param aFile the file to search
	 * @return the basics file, null if nothing found
	 */
	public static String findBasicFile(String aFile) {
		if (aFile == null)
			return null;

		// An existing path is returned unchanged, before any suffix is stripped.
		if (new File(aFile).exists())
			return aFile;

		// Find the join number base
		if (aFile.length() < 5)
			return null;
		// The last four characters are taken as the extension, e.g. "/d/bla1-0001.pdf" gives rest
		// ".pdf" and start "/d/bla1-0001", then "/d/bla1.pdf".
		String rest = aFile.substring(aFile.length() - 4, aFile.length());
		String start = aFile.substring(0, aFile.length() - 4);
		
		// The search runs on the full path, so a '-' in a directory name also counts. It stops
		// when no '-' is left past index 0.
		if (start.lastIndexOf("-") <= 0)
			return null;
		
		String startnew = start.substring(0, start.lastIndexOf("-"));
		start = startnew + rest;
		
		if (new File(start).exists())
			return start;
		else
			return findBasicFile(start);		
	}
	
	/**
	 * Check the existence of a file. If the file does not exist, the last
	 * "-" suffix before the four character extension is removed repeatedly
	 * until an existing file is found.
     * <pre>
     * e.g.
     *  bla1-0001.pdf is missing, return bla1.pdf
     * </pre>
	 * @param aFile the file to search
	 * @return the basics file, null if nothing found
	 */
	public static File findBasicFile(File aFile) {
		if (aFile == null)
			return null;
		String x = findBasicFile(aFile.getAbsolutePath());
		if (x == null)
			return null;
		return new File(x);
	}
	
	
	/**
     * Join the files into one large file.
     * @param pdfFiles the files to join
     * @param aJoinedFile is the final joined file
     * @throws Exception for any error
     */
    public abstract void join(File aJoinedFile, File[] pdfFiles) throws Exception;

	/**
	 * Join rtf or pdf files
	 * @param type the document type e.g. pdf
	 * @param aJoinedFile the final joined file
	 * @param pdf the files to join
	 * @throws Exception for any error
	 */
	@SuppressWarnings("unchecked")
	public static void join(String type, File aJoinedFile, File[] pdf)
			throws Exception {
		// "pdf" resolves to documents.pdf.PDFJoin. The implementing class must have a public
		// static getInstance(), hence the null target.
		Class joinImpl = Class.forName("documents."+type.toLowerCase()+"." + type.toUpperCase() + "Join");
		Method m = joinImpl.getMethod("getInstance");
		Join doc = (Join) m.invoke(null);
		doc.join(aJoinedFile, pdf);
	}

	public static void main(String[] args) throws Exception {
		// Arguments are the type, the output and at least one input.
		if (args.length < 3) {
			System.err.println("Usage: join rtf/pdf output input1 [input2 ...]");
			return;
		}
		File aJoinedFile = new File(args[1]);
		File pdf[] = new File[args.length - 2];
		// Every input is checked before joining, so a missing file stops the run before the output
		// is opened.
		for (int i = 0; i < args.length - 2; i++) {
			pdf[i] = new File(args[i + 2]);
			if (!pdf[i].exists()) {
				throw new FileNotFoundException(args[i + 2]);
			}
		}
		Join.join(args[0],aJoinedFile, pdf);
	}
}
