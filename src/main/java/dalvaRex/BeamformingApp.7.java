package dalvaRex;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GUI;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.process.Blitter;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class BeamformingApp implements KeyListener {
	double version = 5.005;
	ImageSource acquisitionThread = null;
	DataInputStream inputStream = null;
	volatile int layoutMode = 0;
	float calibrationOffset = -21.5f; 
	ImagePlus annotationImage = null;
	ImageCanvas canvas;
	JCheckBox checkBox;
	boolean logging = false;
	volatile boolean showQb = true;
	volatile boolean bandwidthThree = false;
	int width = 640;
	int height = 480;
	ImageProcessor imageProcessor = null;
	long currentTime = 0L;
	long referenceTime = 0L;
	volatile double peakValue = -99f;
	float logScale = (float)(10.0/ln10);
	volatile double bias=0;
	volatile boolean circularView = false;
	volatile boolean enableFilter = true;
	volatile double centerFrequency=4000;
	volatile double eoValue=1;

	volatile boolean showDate = true;
	volatile boolean showElapsedTime = true;
	volatile boolean showIntegral = true;
	volatile boolean showMedian = true;
	volatile boolean showIntegralPercent = true;
	volatile boolean useAWeight = false;
	volatile boolean hideIndicator = false;
	volatile boolean hasCenter = true;
	volatile boolean showMicLevels = false;
	volatile boolean showMicOaspl = false;
	IndexColorModel colorModel=null;

	volatile double displayMax = 0;
	volatile double displayMin = 0;

	volatile double distance=3;
	volatile int arrayMicCount = 0;
	float oasplPower = 0;
	float dbaPower = 0;
	double median = 0;
	double[] constraintPowers = null;
	volatile JLabel timeLabel;
	SimpleDateFormat dateFormat = null;

	boolean isStoplight = false;
	boolean isDrone = false;
	volatile int indicatorLevel = 0;
	Color amber = new Color(252, 209, 22);
	volatile boolean triggered=false;
	String peakLabel="Peak";
	String dBLabel="dB";
	Translator tr=null;
		
    /**
     * Redraws the whole overlay on each call and does nothing until annotationImage exists. tr
     * must be set, and timeLabel and dateFormat once currentTime is positive.
     */
    final void drawOverlay() {
        if (annotationImage == null) return;
        ImageProcessor ip = annotationImage.getProcessor();

        int fontSize = 18;
        int fontSize2 = fontSize/2;
        Font font = new Font("Monospaced", Font.BOLD, fontSize);
        ip.resetRoi();
        ip.setFont(font);
        ip.setColor(Color.white);

        // The roi was reset above, so this clears the entire image to white.
        ip.fill();
        if (circularView && enableFilter) {
            Object originalGraphicsContext = null;
            ip.setColor(Color.green);
            ip.setFont(font);

            double[] polar = projectPoint(85., 0.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 180.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            polar = projectPoint(85., -90.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 90.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            polar = projectPoint(85., -45.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 135.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            polar = projectPoint(85., 45.);
            if (polar != null) ip.moveTo((int) polar[0], (int) polar[1]);
            polar = projectPoint(85., 225.);
            ip.lineTo((int) polar[0], (int) polar[1]);

            drawCircle(15., ip);
            polar = projectPoint(15., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("15");
            }
            drawCircle(30., ip);
            polar = projectPoint(30., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("30");
            }
            drawCircle(45., ip);
            polar = projectPoint(45., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("45");
            }
            drawCircle(60., ip);
            polar = projectPoint(60., -90.);
            if (polar != null) {
                ip.moveTo((int) polar[0], (int) polar[1]);
                ip.drawString("60");
            }
            drawCircle(90., ip);
        }

        int xyMargin = fontSize/4;
        Graphics fontMetricsSource = GUI.createBlankImage(128, 64).getGraphics();
        FontMetrics fontMetrics = fontMetricsSource.getFontMetrics(font);
        int border = 2;
        ImageProcessor colorBar = createColorBar(colorModel, fontSize, border, Color.black);
        String maxText = Integer.toString((int) (displayMax + .5));
        String minText = Integer.toString((int) (displayMin + .5));
        // Only reserves width for the legend's number column.
        String labelText = "-19";
        int maxWidth = fontMetrics.stringWidth(maxText);
        int minWidth = fontMetrics.stringWidth(minText);
        int labelWidth = fontMetrics.stringWidth(labelText);
        int colorBarWidth = colorBar.getWidth();
        int colorBarHeight = colorBar.getHeight();

        // With fontSize 18 (margin 4) the legend is 116 pixels tall and, on a 640 by 480 image,
        // starts at y = 360.
        int legendHeight = colorBarHeight + 2*border + 3*xyMargin;
        int legendWidth = colorBarWidth + labelWidth + 2*xyMargin;

        int xPosition = width - legendWidth - xyMargin;
        int yPosition = height - legendHeight - xyMargin;
        // Layout 1 moves the legend to the left edge and raises it 1.1 rows to clear the
        // elapsed-time line.
        if (layoutMode==1) {
            xPosition = xyMargin;
            if (showElapsedTime) yPosition = (int)(yPosition - 1.1*fontSize);
        }
		// Keeps the legend on the image when it is larger than the space left.
		if (xPosition < xyMargin) xPosition = xyMargin;
		if (yPosition < xyMargin) yPosition = xyMargin;
		// Modes 2 and above draw no legend, but yPosition still places the indicators.
		if (layoutMode<2) {
			ip.setRoi(xPosition, yPosition, legendWidth, legendHeight);
			ip.setColor(Color.lightGray);
			ip.fill();
			ip.resetRoi();
			ip.setColor(Color.black);
			int labelX = xPosition+2*xyMargin+colorBarWidth;
			ip.moveTo(labelX, (yPosition+2*xyMargin+fontSize2+xyMargin/2));
            ip.drawString(maxText);
            ip.moveTo(labelX, yPosition + 2*xyMargin + fontSize2 + colorBarHeight+xyMargin/2);
            ip.drawString(minText);

            ip.moveTo(labelX, yPosition + 2*xyMargin + (colorBarHeight+fontSize)/2+xyMargin/2);
            ip.drawString("dB");
			ip.copyBits(colorBar, xPosition+xyMargin+border, yPosition+xyMargin+border+xyMargin/2, Blitter.COPY);
		}

        ip.setColor(Color.red);
		if (!isDrone) {
            ip.moveTo(0, (int) (1* fontSize +  xyMargin * 1));
            String centerInfo = IJ.d2s(centerFrequency,1)+" Hz";
            if (bandwidthThree) centerInfo += " EO "+IJ.d2s(eoValue,2);
            ip.drawString(" "+centerInfo);
            ip.moveTo(0, (int) (2* (1.1*fontSize) +  xyMargin * 1));
            ip.drawString(" "+ IJ.d2s(distance,1)+" m");
            if (showQb) {
				ip.moveTo(0, (int) ((3 * (1.2* fontSize))));
				ip.drawString(" QB " + IJ.d2s(version,3));
			}
		}
        int overlayRow = 0;
		if (currentTime > 0L) {
            Object printWriter = null;
            double elapsedSeconds = ((currentTime - referenceTime) / 1000.0);
            String elapsedText;
            // Fewer decimals as time grows, e.g. 0.123, 4.56, 12.3.
            if (elapsedSeconds < 1.0) elapsedText = IJ.d2s(elapsedSeconds, 3);
			else if (elapsedSeconds < 10.0)
				elapsedText = IJ.d2s(elapsedSeconds, 2);
			else elapsedText = IJ.d2s(elapsedSeconds, 1);
            timeLabel.setText(elapsedText);
            if (showElapsedTime) {
                ip.moveTo(0, height);
                ip.drawString(" " + elapsedText + " s");
                // Only the elapsed time claims a bottom row; the date shares that baseline,
                // centred.
                overlayRow++;
            }
            if (showDate) {
                String dateText = dateFormat.format(new Date(currentTime));
                int dateWidth = fontMetrics.stringWidth(dateText);
                ip.moveTo((width - dateWidth) / 2, height);
                ip.drawString(dateText);
            }
        }
		if (logging) {
			ip.moveTo(0, height-(xyMargin+fontSize)*overlayRow);
            if (!showMicLevels) {
                // triggered is cleared on every draw, so the triggered message shows for one frame
                // only.
                triggered = false;
                ip.drawString(tr.r("Recording binary data"));
            } else {
                if (triggered) {
                    ip.drawString(tr.r("Recording triggered binary data"));
                    triggered = false;
                } else
                    ip.drawString(tr.r("Binary recording trigger armed"));

            }
        }
		int rightRow = 0;
		dBLabel = tr.r("dB");
		if (useAWeight) dBLabel = tr.r("dBA");
		else
			dBLabel = tr.r("dB");
		if (useAWeight) {
			// 1e-99 keeps the log finite at zero power; results are floored at -99. A power of 1
			// reads as the calibration offset, -21.5.
			float db = calibrationOffset + logScale*(float)Math.log(1e-99+dbaPower);
			if (db<-99f) db = -99f;
			String dbs = IJ.d2s(db, 1);
			while (dbs.length()<5) dbs = " "+dbs;
			String s = "20 Hz - 20 kHz: " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width-sWidth- xyMargin, fontSize+ xyMargin+fontSize*rightRow++);
            ip.drawString(s);
        }
        if (showMedian) {
            String dbs = IJ.d2s(median,1);
            while (dbs.length() < 5) dbs = " " + dbs;
            String s = "Median: " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width - sWidth - xyMargin, fontSize + xyMargin + fontSize * rightRow++);
            ip.drawString(s);
        }
        // constraintPowers must hold at least one value whenever arrayMicCount is positive.
        if (showIntegral && arrayMicCount > 0) {
            String dbs = IJ.d2s(constraintPowers[0],1);
            while (dbs.length() < 5) dbs = " " + dbs;
            String s = "Integral: " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width - sWidth - xyMargin, fontSize + xyMargin + fontSize * rightRow++);
            ip.drawString(s);
        }
        if (showIntegralPercent && arrayMicCount>0 ) {
			// An integral 3 dB below the median gives about 50 %; values above the median cap at
			// 100.
			double percent = 100.0 * Math.pow(10.0, ((constraintPowers[0] - median) / 10.0));
			if (percent > 100) percent = 100;
			String dbs = IJ.d2s(percent, 2);
			while (dbs.length()<5) dbs = " "+dbs;
			String s = "Integral: "+dbs+" % ";
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width-sWidth- xyMargin, fontSize+ xyMargin+fontSize*rightRow++);
            ip.drawString(s);
        }
        if (hasCenter) {
            String dbs = IJ.d2s(peakValue,1);
            while (dbs.length() < 5) dbs = " " + dbs;
            String s = peakLabel+": " + dbs + " " + dBLabel;
            int sWidth = fontMetrics.stringWidth(s);
            ip.moveTo(width - sWidth - xyMargin, fontSize + xyMargin + fontSize * rightRow++);
            ip.drawString(s);
        }
        if (showMicOaspl) {

			float db = calibrationOffset + logScale*(float) Math.log(1e-99+oasplPower);
			if (db<-99f) db = -99f;
			String dbs = IJ.d2s(db,0);
			int unit = 4;
			int indicatorHeight = unit * 13;
			int indicatorLeft = width - unit*4-3* xyMargin -1;

			// Leaves one font row above the housing for the OASPL label, all above the legend.
			int indicatorTop = yPosition - indicatorHeight - xyMargin- 1-1*fontSize;
			String s="OASPL";
			int sWidth = fontMetrics.stringWidth(s);
			ip.moveTo(width-sWidth-xyMargin, indicatorTop);
			ip.drawString(s);
			indicatorTop = (int)(indicatorTop+fontSize);

			s = dbs+" "+tr.r("dB");
			sWidth = fontMetrics.stringWidth(s);
			ip.moveTo(width-sWidth-xyMargin, indicatorTop);
			ip.drawString(s);

			// draw black housing
			ip.setColor(Color.black);
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop+12*unit, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft, indicatorTop+unit, 5*unit, 11*unit));
			ip.fillOval(indicatorLeft, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft, indicatorTop+11*unit, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop+11*unit, 2*unit, 2*unit);
			// Above 102 dB lights the top lamp red, above 96 the middle amber, otherwise the
			// bottom green.
			if (db>102f) {
				ip.setColor(Color.red);
				ip.fillOval(indicatorLeft + unit, indicatorTop + 1 * unit, 3 * unit, 3 * unit);
			} else if (db>96) {
				ip.setColor(amber);
				ip.fillOval(indicatorLeft + unit, indicatorTop + 5 * unit, 3 * unit, 3 * unit);
			} else {
				ip.setColor(Color.green);
				ip.fillOval(indicatorLeft + unit, indicatorTop + 9 * unit, 3 * unit, 3 * unit);
			}
		}
		// Same housing at unit 10, 130 pixels tall. Only levels 0, 1 and 2 light a lamp; any other
		// value leaves it dark.
		if (isStoplight && !hideIndicator) {
			int unit = 10;
			int indicatorHeight = unit*13;
			int indicatorLeft = width - unit*4-3*xyMargin-1;
			int indicatorTop = yPosition - indicatorHeight - xyMargin - 1;
			// draw black housing
			ip.setColor(Color.black);
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft+unit, indicatorTop+12*unit, 3*unit, 1*unit));
			ip.fill(new Roi(indicatorLeft, indicatorTop+unit, 5*unit, 11*unit));
			ip.fillOval(indicatorLeft, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft, indicatorTop+11*unit, 2*unit, 2*unit);
			ip.fillOval(indicatorLeft+3*unit, indicatorTop+11*unit, 2*unit, 2*unit);
			if (indicatorLevel==0) {
				ip.setColor(Color.red);
				ip.fillOval(indicatorLeft+unit, indicatorTop+1*unit, 3*unit, 3*unit);
			}
			if (indicatorLevel==1) {
				ip.setColor(amber);
				ip.fillOval(indicatorLeft+unit, indicatorTop+5*unit, 3*unit, 3*unit);
			}
			if (indicatorLevel==2) {
				ip.setColor(Color.green);
				ip.fillOval(indicatorLeft+unit, indicatorTop+9*unit, 3*unit, 3*unit);
			}
		}
	}
	
	/**
	 * With fontSize 18 and border 2 the bar is 9 by 96 pixels inside a 13 by 100 image. m must
	 * have a nonzero map size.
	 */
	private ImageProcessor createColorBar(IndexColorModel m, int fontSize, int border, Color color) {
		int barWidth = fontSize/2;
		int barHeight = 128*fontSize/24;
		int width = barWidth + 2*border;
		int height = barHeight + 2*border;
		ImageProcessor ip = new ColorProcessor(width, height);
		int mapSize = m.getMapSize();
		byte[] rr = new byte[mapSize];
		byte[] gg = new byte[mapSize];
		byte[] bb = new byte[mapSize];
		m.getReds(rr);
		m.getGreens(gg);
		m.getBlues(bb);
		ip.setLineWidth(1);
		for (int i=0; i<barHeight; i++) {
			// Spreads the map over the rows; with 256 entries and 96 rows, row 95 uses entry 253.
			// Rows count up from the bottom, so high entries sit at the top.
			int index = (int)Math.round((double)i*mapSize/barHeight);
			if (index<0) index = 0;
			ip.setColor(new Color(rr[index]&255,gg[index]&255,bb[index]&255));
			int y=height-2*border-i-2;
			ip.moveTo(border, y);
			ip.lineTo(barWidth+border, y);
		}
		ip.setColor(color);
		// The frame is stroked border pixels wide on lines inset by border/2, so it covers the
		// margin around the bar.
		ip.setLineWidth(border);
		ip.moveTo(border/2, border/2);
		ip.lineTo(width-border/2, border/2);
		ip.lineTo(width-border/2, height-border/2);
		ip.lineTo(border/2, height-border/2);
		ip.lineTo(border/2, border/2);
		return ip;
	}

	/**
	 * x2 must be at least as long as x1; extra entries of x2 are ignored.
	 */
	void multiply(float[] x1, float[] x2) {        // element-wise multiplication, in place into x1
		int n = x1.length;
		for (int j=0; j<n; j++) {
			x1[j] *= x2[j];
		}
	}

	/**
	 * Fills only the first n/4 entries of s and c, so both arrays need at least that length.
	 * Angles step by 2π/n; for n = 16 they are 0, 22.5, 45 and 67.5 degrees.
	 */
	static void computeTwiddleFactors(int n, float[] s, float[] c) {
		int n2 = n/4;
		double theta = 0.0, dtheta = 2.0*Math.PI/n;
		for (int i=0; i<n2; i++) {
			c[i] = (float)Math.cos(theta);
			s[i] = (float)Math.sin(theta);
			theta += dtheta;
		}
	}
	
	/**
	 * Transforms n real values in place from offset; no imaginary parts are stored. n must be a
	 * power of two, at least 4 for any butterfly to run, and no larger than 32768, since
	 * highestBit scans only bits 15 down to 0. s and c must come from computeTwiddleFactors with
	 * this same n.
	 */
	static void fastFourierTransform(float[] x, int offset, int n, float[] s, float[] c) {
		int m = highestBit(n);
		bitReversePermute(x, offset, m, n);

		int i1, i2, i3, i4, il, il2;
		float x1r,x1i,x2r,x2i;
		int level, dilation, j;
		
		//  radix 4 butterflies without mult
		i2 = 2;
		int nby4 = n/4;
		// After the permutation each group of four is combined with additions only.
		for (j=0; j<nby4; j++) {
			i1 = j*4;
			i2 = i1+1;
			i3 = i2+1;
			i4 = i3+1;
			x1r = x[offset+i1]+x[offset+i2];
			x1i = x[offset+i1]-x[offset+i2];
			x2r = x[offset+i3]+x[offset+i4];
			x2i = x[offset+i3]-x[offset+i4];
			x[offset+i1] = x1r+x2r;
			x[offset+i2] = x1i+x2i;  
			x[offset+i3] = x1r-x2r;
			x[offset+i4] = x1i-x2i;
		}

		//  more levels, using table lookups for values of cosine and sine

		if (m>2) {
			level = 4;
			dilation = 2;
			j = nby4/2;							
			for (int q=2; q<m; q++) {
				for (int p=0; p<j; p++) {		// p index the twiddle factors for level
					i1 = p*(level*2);
					i2 = i1+level;
					i3 = i1+(level/2);
					i4 = i3+level;
					// Offsets 0 and level/2 in each block take angle zero and a quarter turn, so
					// they need plain sums and differences and no table lookup.
					x2r = x[offset+i1];
					x[offset+i1]= x2r+x[offset+i2];
					x[offset+i2]= x2r-x[offset+i2];
					x2r = x[offset+i3];
					x[offset+i3]= x2r+x[offset+i4];
					x[offset+i4]= x2r-x[offset+i4];
					for (int q2=1; q2<dilation; q2++) {
						int q3 = level - q2;
						// j halves as dilation doubles, so q2*j stays below dilation*j = n/4, the
						// table size. For n = 16 the first pass reads only index 2 and the second
						// reads 1 to 3.
						int tq2 = q2*j;        // twiddles index
						il = q2+i1;
						il2 = q3+i1;
						// Both slots of the mirrored pair (il, il2) in the upper half are read
						// into x1r and x1i before any of the four slots is written; reordering
						// these lines would mix new and old values.
						x1r = x[offset+il+level]*c[tq2] + x[offset+il2+level]*s[tq2];
						x1i = x[offset+il2+level]*c[tq2] - x[offset+il+level]*s[tq2];
						// x[il+level] is written before x[il] because it needs the old x[il].
						x[offset+il+level] = x[offset+il] - x1r;
						x[offset+il] = x[offset+il] + x1r;	
						x[offset+il2+level] = x[offset+il2] + x1i;
						x[offset+il2] = x[offset+il2] - x1i;
					}
				}
				j /= 2;
				level *=2;
				dilation *= 2;
			}
		}
	}
	
	/**
	 * x must be nonzero: with no set bit the loop never ends. Only bits 15 down to 0 are tested,
	 * so x is expected below 65536. Example: 1024 gives 10.
	 */
	static int highestBit(int x) {
		int p = 15;
		while(!testBit(x, p)) p--;
		return p;
	}

	static boolean testBit (int bits, int b) {
		return (bits & 1<<b) != 0;
	}
	
	/**
	 * Every source slot is read into temp before any is written back, so no swaps need tracking;
	 * allocates n floats per call.
	 */
	static void bitReversePermute(float[] x, int offset, int m, int n) {
		float[] temp = new float[n];
		for(int i=0; i<n; i++)  
			temp[i] = x[offset+reverseBits(i, m)];
		for(int i=0; i<n; i++)  
			x[offset+i] = temp[i];
	}
	
	/**
	 * Mirrors the low m bits: with m = 3, 1 (001) becomes 4 (100) and 6 (110) becomes 3 (011).
	 * value must be below 2^m, so the extra pass at bit m finds nothing.
	 */
	static int reverseBits(int value, int m ) {
		int b, rev=0;
		for(int i=0; i<=m; i++) {
			b = value & (1<<i);
			if(b!=0) rev = rev | (1<<(m-i-1));
		}
		return rev & 0xFFFF;
	}

}
