package documents.rtf;

import documents.interfaces.Join;

import java.io.File;

/**
 * Join RTF files into a single rtf stream.
 */
public class RTFJoin extends Join {

	/** The singleton instance for this implementation **/
	private static RTFJoin instance = new RTFJoin();

	/**
	 * Return an instance of the RTF implementation
	 * 
	 * @return an implementation of the RTF Join.
	 */
	public static Join getInstance() {
		return instance;
	}

	
	public void join(File out, File[] in) throws Exception {
		RTFWriter writer = new RTFWriter(out);
		RTFReader first = null;
		try {
		for (int i = 0; i < in.length; i++) {
			if (in[i] != null) {
				// The first non-null input supplies the outer group and the header up to its first
				// inner group.
				if (first == null) {
					first = new RTFReader(in[i]);
					first.indent(writer);
					first.copy(writer);
				} else {
					RTFReader r = new RTFReader(in[i]);
					try {
					// Later inputs lose their outer brace and header; only their body is copied.
					r.indent();
					r.copy(writer);
					r.unindent();
					
					// After unindent the outer group must be closed, i.e. the braces were balanced
					// up to there.
					if (r.getLevel() != 0) {
						throw new Exception("Problem with " + r.getName());
					}
					} finally {
						r.close();
					}
				}
			}
		}
		if (first == null) {
			writer.close();
			return;
		}
			

		// The first file's closing brace is written last, so it wraps all the joined bodies.
		first.unindent(writer);
		
		if (first.getLevel() != 0) {
			throw new Exception("Problem with " + first.getName());
		}

		writer.close();
		first.close();
		} catch (Exception e) {
			writer.close();
			if (first != null) {
				first.close();
			}
			throw e;
		}
	}
}
