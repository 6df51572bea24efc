/*
 * Renders a print job as styled text for display instead of sending it to a device. Plain lines go
 * straight into ssb with bold, underline and double-size spans, while column text is assembled per
 * line in ssc at character offsets and merged into ssb when the line number changes, a plain line
 * arrives, or endPrint runs. Images are attached as spans on the last character, and text width is
 * measured at 18 characters per inch, or 9 when fontBig is set.
 */
package com.elveRel.Print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.io.IOException;

public class Console extends Printer {

	/**
	 * Whole output returned by getDisplayInfo; null until startPrint runs.
	 */
	private SpannableStringBuilder ssb;
	/**
	 * Pending column line; startPrint must run before any column or line is sent.
	 */
	private SpannableStringBuilder ssc;
	/**
	 * colLine that ssc is collecting, or -1 when no column line is pending.
	 */
	private int lastColumnline = -1;

	public Console(Context a_ctx) {
		super(a_ctx);

	}

	public CharSequence getDisplayInfo() {
		return ssb;

	}

	@Override
	public void startPrint() {

		ssb = new SpannableStringBuilder();
		ssc = new SpannableStringBuilder();

	}

	/**
	 * Places pc.colText at pc.charPos in the pending line: a short line is padded with spaces, a
	 * line ending at charPos is appended to, and a longer line is overwritten in place. For
	 * example ssc "AB" with charPos 5 and "CD" becomes "AB   CD" with spans over 5 to 7, and ssc
	 * "ABCD" with charPos 1 and "XYZ" becomes "AXYZ".
	 */
	@Override
	public void sendColumn(printColumn pc) {
		// A new colLine first moves the finished line into ssb with a line break; the first column
		// of a job (-1) has nothing to flush.
		if (lastColumnline != pc.colLine) {
			if (lastColumnline != -1) {
				ssb.append(ssc);
				advance(1);
				ssc = new SpannableStringBuilder();
			}
			lastColumnline = pc.colLine;
		}
		if (ssc.length() < pc.charPos) {
			while (ssc.length() < pc.charPos) {

				ssc.append(" ");
			}
			ssc.append(pc.colText);
			if (pc.colBold) {
				ssc.setSpan(new StyleSpan(Typeface.BOLD), pc.charPos,
						pc.charPos + pc.colText.length(), 0);
			}
			if (pc.colUnderLine) {
				ssc.setSpan(new UnderlineSpan(), pc.charPos, pc.charPos
						+ pc.colText.length(), 0);
			}
		} else	if (ssc.length() == pc.charPos) {

			ssc.append(pc.colText);
			if (pc.colBold) {
				ssc.setSpan(new StyleSpan(Typeface.BOLD), pc.charPos,
						pc.charPos + pc.colText.length(), 0);
			}
			if (pc.colUnderLine) {
				ssc.setSpan(new UnderlineSpan(), pc.charPos, pc.charPos
						+ pc.colText.length(), 0);
			}
		} else {

			// The replaced range is clipped to the end of ssc, so text running past it extends the
			// line: "AB" with charPos 1 and "XYZ" gives "AXYZ".
			ssc.replace(pc.charPos, Math.min(pc.charPos + pc.colText.length(), ssc.length()),
					pc.colText);
			if (pc.colBold) {
				ssc.setSpan(new StyleSpan(Typeface.BOLD), pc.charPos,
						pc.charPos + pc.colText.length(), 0);
			}
			if (pc.colUnderLine) {
				ssc.setSpan(new UnderlineSpan(), pc.charPos, pc.charPos
						+ pc.colText.length(), 0);
			}

		}
	}

	@Override
	public void sendLine(String value) {
		// Flushes any pending column line, with its break, before the plain line so column text
		// stays above it.
		if (lastColumnline != -1) {
			lastColumnline = -1;
			ssb.append(ssc);
			advance(1);

			ssc = new SpannableStringBuilder();

		}
		sendChars(value);
		advance(1);

	}

	/**
	 * Horizontal rules draw nothing in this rendering.
	 */
	@Override
	public void printDashHorizontalLine() {
	}

	@Override
	public void printHorizontalLine() {
	}

	@Override
	public void printDotHorizontalLine() {
	}

	/**
	 * Spans cover the last value.length() characters of ssb, which is exactly the text just
	 * appended.
	 */
	protected void sendChars(String value) {

		ssb.append(value);
		if (fontBold) {
			ssb.setSpan(new StyleSpan(Typeface.BOLD), ssb.length()
					- value.length(), ssb.length(), 0);
		}
		if (fontUnderline) {
			ssb.setSpan(new UnderlineSpan(), ssb.length() - value.length(),
					ssb.length(), 0);
		}
		if (fontBig) {
			ssb.setSpan(new RelativeSizeSpan(2f), ssb.length() - value.length(),
					ssb.length(), 0);
		}
	}

	/**
	 * Lets the base class update its line state, then appends one CRLF per line through sendChars,
	 * so each break also carries the current font spans.
	 */
	@Override
	public void advance(int lineCount) {

		super.advance(lineCount);

		while (lineCount-- > 0) {

			sendChars("\r\n");
		}

	}

	/**
	 * 18 characters per inch normally, 9 when fontBig doubles the text size.
	 */
	@Override
	public double getLineCPI() {
		return fontBig ? 9d : 18d;

	}

	@Override
	public void graphic(Bitmap Global_Bitmap) throws IOException,
			InterruptedException {
		// The width passed, half of getPageWidth(), is not used by graphicRow.
		graphicRow(Global_Bitmap, getPageWidth() / 2);
	}

	@Override
	public void graphicRow(Bitmap Global_Bitmap, double BMPwidth)
			throws IOException, InterruptedException {

		Drawable d = new BitmapDrawable(Global_Bitmap);

		// attach the image to the last character
		int pos = ssb.length();
		// Covers the last character; when ssb has length 0 or 1 the span range is empty (0 to 0,
		// or 1 to 1).
		pos = pos > 1 ? pos - 1 : pos;
		ssb.setSpan(new ImageSpan(d), pos, ssb.length(), 0);
		// The inherited vertical position advances by the image's intrinsic pixel height.
		vertPos += d.getIntrinsicHeight();
		hasData = true;

	}

	/**
	 * Moves a pending column line into ssb without a trailing break.
	 */
	@Override
	public boolean endPrint() {
		if (lastColumnline != -1) {
			lastColumnline = -1;
			ssb.append(ssc);
			ssc = new SpannableStringBuilder();
		}

		return true;
	}

	private static final int pixelCount = 0;

	@Override
	public double measureString(String value) {
		return value.length() / getLineCPI();
	}

	@Override
	public double getDPI() {
		return 0;
	}

}
