package com.taltevex.libgraph;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

/**
 * A basic linear implementation of a GraphScale.
 */
public class LinearGraphScale extends ColoredGraphScale {
	/**
	 * Increments are in scale units. A mid or minor increment of 0 turns that tick level off.
	 */
	private NumberFormat _format;
	private double _offset;
	private double _incrMajor;
	private double _incrMid;
	private double _incrMinor;

	/**
	 * Created a default LinearGraphScale with a default format and an 
	 * offset and major increment of 0 and 1 units, respectively.
	 */
	public LinearGraphScale() {
		_format = NumberFormat.getInstance();
		_offset = 0;
		_incrMajor = 1;
		_incrMid = 0;
		_incrMinor = 0;
	}

	/**
	 * Created a default LinearGraphScale with a given NumberFormat and an 
	 * offset and major increment of 0 and 1 units, respectively.
	 */
	public LinearGraphScale(NumberFormat fmt) {
		this();
		_format = fmt;
	}

	/**
	 * Get the number of units from the beginning of the axis at which the origin
	 * of the corresponding graph should be placed.  Note that the offset will be,
	 * in general, a negative number representing the origin located a few elements
	 * before the measurement labels begin.  For example, if the smallest 
	 * measurement label were 7, then the offset might be -3.4 as the measurement
	 * labels ideally begin a little bit after the origin of the graph.
	 */
	public double getOffset() {
		return _offset;
	}

	/**
	 * Set the number of units from the beginning of the axis at which the origin
	 * of the corresponding graph should be placed.
	 * @see #getOffset
	 */
	public void setOffset(double units) {
		_offset = units;
		fireRepaint();
	}
	
	/**
	 * Set the units between major marks of measurement.  Major measurements are
	 * the ones that are labeled. A value of 0 indicates that no such units should
	 * be displayed.  Negative indicates an error.
	 * @see #getMajorIncrement
	 */
	public void setMajorIncrement(double units) {
		_incrMajor = units;
		fireRepaint();
	}
	
	/**
	 * Get the units between major marks of measurement.  Major measurements are
	 * the ones that are labeled. A value of 0 indicates that no such units should
	 * be displayed.  Negative indicates an error.
	 * @see #setMajorIncrement
	 */
	public double getMajorIncrement() {
		return _incrMajor;
	}

	/**
	 * Set the units between mid-length marks.  Mid-length marks only have tick marks
	 * rather than labels.  A value of zero indicates that no such units should
	 * be displayed.  Negative indicates an error.
	 * @see #getMidIncrement
	 */
	public void setMidIncrement(double units) {
		_incrMid = units;
		fireRepaint();
	}
	
	/**
	 * Get the units between mid-length marks.  Mid-length marks only have tick marks
	 * rather than labels.  A value of zero indicates that no such units should
	 * be displayed.  Negative indicates an error.
	 * @see #setMidIncrement
	 */
	public double getMidIncrement() {
		return _incrMid;
	}
	
	/**
	 * Set the units between minor marks. minor marks or the smallest incremental 
	 * tick marks.  The measurement labels are based on the major increment setting.  
	 * A value of 0 indicates that no minor tick marks should be displayed.  Negative 
	 * indicates an error.
	 * @see #getMinorIncrement
	 */
	public void setMinorIncrement(double units) {
		_incrMinor = units;
		fireRepaint();
	}

	/**
	 * Get the units between minor marks. minor marks or the smallest incremental 
	 * tick marks.  The measurement labels are based on the major increment setting.  
	 * A value of 0 indicates that no minor tick marks should be displayed.  Negative 
	 * indicates an error.
	 * @see #setMinorIncrement
	 */
	public double getMinorIncrement() {
		return _incrMinor;
	}
	
	/** Get the NumberFormat used to create marker labels */
	public NumberFormat getFormat() {
		return _format;
	}

	/** Set the NumberFormat used to create marker labels */
	public void setFormat(NumberFormat fmt) {
		_format = fmt;
	}

	/*
	 * Marker labels are calculated by simply creating a String
	 * using an internally-held format, and deferring to that.
	 * @see GraphScale#label
	 */
	public String label(double position) {
		return _format.format(position);
	}

	/**
	 * Paint markers along the scale.  This method considers
	 * the position of the markers and will thin-out the display to avoid an
	 * uninformatively-dense display.
	 * @param g         the Graphics under which to paint.
	 * @param start     the position of the beginning of the axis, in scale units.
	 * @param end       the position of the end of the axis, in scale units.
	 */
	protected void paintMarkers(Graphics g, double start, double end) {
		// Pixel widths of one increment, used to decide how dense the markers can be.
		double majorWidthPx = lengthUserToDev(_incrMajor);
		double midWidthPx = lengthUserToDev(_incrMid);
		double minMajorWidthPx = _minMajorWidth(g);
		
		//test number of midsteps per major step, and number of minsteps per major step
		int midPtsPerMajor = ((_incrMid > 0) ? 
				(int)Math.round(_incrMajor / _incrMid) : 0);
		int minorPtsPerMajor = ((_incrMinor > 0) ? 
				(int)Math.round(_incrMajor / _incrMinor) : 0);
		int minorPtsPerMid = (midWidthPx > 0) ? 
				(int)Math.round(_incrMid / _incrMinor) : 0;
		//count in double; assumption is that we'll need to multiply by the width, which is double
		double majorCount = Math.floor((start - _offset) / _incrMajor);
		double midCount = majorCount*midPtsPerMajor;
		// Minor counter aligned so multiples of minorPtsPerMajor fall exactly on major marks.
		double count = majorCount*minorPtsPerMajor;
		double p = _offset + majorCount*_incrMajor;
		
		// Minor ticks need at least 4 px each, and a major step must fit two label widths.
		if ((minorPtsPerMajor > 0)
				&& (minorPtsPerMajor*4 <= majorWidthPx)
				// leave room for two labels between major markers
				&& (majorWidthPx >= 2*minMajorWidthPx)) {
			while (p <= end) {
				if (count % minorPtsPerMajor == 0) { //it's big
					paintMajorMarker(g, label(p), p);
				} else if ((minorPtsPerMid != 0)
						&& (count % minorPtsPerMid == 0)) { //it's half-size
					paintMidMarker(g, p);
				} else { /*it's the smallest*/ 
					paintMinorMarker(g, p);
				}
				
				count++;
				// p is recomputed from the counter rather than accumulated, so floating-point
				// error does not build up across many ticks.
				p = _offset + count*_incrMinor;
			}
		} else if ((midPtsPerMajor > 0)
				&& (midPtsPerMajor*4 <= majorWidthPx)
				// leave room for two labels between major markers
				&& (majorWidthPx >= 2*minMajorWidthPx)) {
			while (p <= end) {
				if (midCount % midPtsPerMajor == 0) {
					paintMajorMarker(g, label(p), p);
				} else {
					paintMidMarker(g, p);
				}
				
				midCount++;
				p = _offset + midCount*_incrMid;
			}
		} else {
			double majorMultiple = 1;
			
			if (bounds().getWidth() > majorWidthPx) {
				// Labels only every majorMultiple-th major step. For example, a 45 px label width
				// and 20 px steps give ceil(2.25)=3.
				majorMultiple = Math.ceil((minWidth(g)) / majorWidthPx);
			}
			
			// Align the first mark to a multiple of majorMultiple so that
			// marks start on zero where possible.
			majorCount = majorCount - (majorCount % majorMultiple);
			p = _offset + majorCount*_incrMajor;
			while (p <= end) {
				paintMajorMarker(g, label(p), p);
				majorCount += majorMultiple;
				p = _offset + majorCount*_incrMajor;
			}
		}
	}
	
	/**
	 * Paint gridlines at the major marker positions.
	 * @param g         the Graphics under which to paint.
	 * @param start     the start position of the section to be painted.
	 * @param end       the end position of the section to be painted.
	 */
	protected void paintGridlines(Graphics g, double start, double end) {
		double majorWidthPx = lengthUserToDev(_incrMajor);
		
		double majorCount = Math.floor((start - _offset) / _incrMajor);
		double majorMultiple = 1;
		
		if (bounds().getWidth() > majorWidthPx) {
			// Same thinning as the marker labels, so gridlines line up with labelled marks.
			majorMultiple = Math.ceil((minWidth(g)) / majorWidthPx);
		}
		
		// Align the first gridline to a multiple of majorMultiple so that
		// gridlines start on zero where possible.
		majorCount = majorCount - (majorCount % majorMultiple);
		double p = _offset + majorCount*_incrMajor;
		
		while (p <= end) {
			paintGridline(g, p);
			majorCount += majorMultiple;
			p = _offset + majorCount*_incrMajor;
		}
	}
	
	/**
	 * Smallest height required to display labels and markers.
	 *
	 * This function is designed for a horizontal scale.  It might be useful
	 * to implement a version for a vertical scale in the future.
	 * @see GraphScale#minHeight
	 */
	public int minHeight(Graphics g) {
		//TODO should inspect sides
		return (int)_minLabelSize(g, 1, 10);
	}

	/**
	 * Smallest width required to display labels and markers.
	 * 
	 * This function is designed for a horizontal scale.  It might be useful
	 * to implement a version for a vertical scale in the future.
	 * @see GraphScale#minWidth
	 */
	public int minWidth(Graphics g) {
		// TODO should inspect sides
		return (int)_minLabelSize(g, 2, 10);
	}

	/**
	 * Smallest height OR width required to display a major marker and its label,
	 * depending on the side the scale is painted on.
	 */
	private double _minMajorWidth(Graphics g) {
		return _minLabelSize(g, side(), 4);
	}

	/**
	 * Smallest size required to display labels and markers. This is used as
	 * the implementation for minMajorWidth, minHeight and minWidth.
	 *
	 * This function is designed for a horizontal scale.  It might be useful
	 * to implement a version for a vertical scale in the future.
	 */
	private double _minLabelSize(Graphics g, int side, int margin) {
		// Estimates the largest label by measuring the first mark, then marks at count 1, 2, 4, 8
		// and so on, and finally the last mark before end. Doubling the count keeps the number of
		// measurements logarithmic in the axis length.
		FontMetrics m = g.getFontMetrics(LABEL_FONT);
		boolean breakNext = false;
		double minSz = 0;
		long majorCount = (long)Math.floor((getOrigin() - _offset) / _incrMajor);
		double end = getOrigin() + getLength();
		double v = majorCount*_incrMajor + _offset;

		do {
			Rectangle2D bounds = m.getStringBounds(label(v), g);
			double sz = 0;
			
			// LEFT and RIGHT measure label height, TOP and BOTTOM label width
			switch (side) {
				case LEFT:
				case RIGHT:
					sz = bounds.getHeight();
					break;
					
				case TOP:
				case BOTTOM:
					sz = bounds.getWidth();
					break;
			}
			
			if (sz > minSz) {
				minSz = sz;
			}
			
			//check several elements, not just the first one
			if (breakNext) {
				break;
			} else {
				// Counts of zero or below jump to 1 so that doubling makes progress.
				if (majorCount < 1) {
					majorCount = 1;
				} else {
					majorCount *= 2;
				}

				// Past the end, the count is clamped to the last mark inside the axis, and the
				// loop stops after measuring it.
				if (majorCount * _incrMajor + _offset > end) {
					majorCount = (long)Math.floor((end - _offset) / _incrMajor);
					breakNext = true;
				}

				v = majorCount*_incrMajor + _offset;

				// A non-finite end or a zero major increment never triggers the clamp, so the loop
				// is stopped after one more label.
				if (Double.isNaN(end) || Double.isInfinite(end) || _incrMajor == 0) {
					breakNext = true;
				}
			}
		} while (true);

		// For sides other than 1, 2, 5 or 6, sz stays 0, so only the margin is returned.
		return minSz + margin;
	}
}
