/*
 * Lays out report text, lines and boxes on a PDF page. All positions and sizes are in inches from
 * the top-left margin corner and are scaled by 72 into points for the drawing library. Callers set
 * a page and a font before drawing. A text cursor (horzPos, vertPos) moves down one font-size line
 * for each line drawn. lineVert keeps the lowest cursor position reached, so later content can be
 * placed below the deepest text.
 */
package com.elveRel.sales;

import com.elveRel.PdfWriter.Font;
import com.elveRel.PdfWriter.Page;
import com.elveRel.PdfWriter.PageObjects.Box;
import com.elveRel.PdfWriter.PageObjects.Line;
import com.elveRel.PdfWriter.PageObjects.RGB;
import com.elveRel.PdfWriter.PageObjects.TextLine;

public class PDFReport {

	public enum HorizontalAlign {
		Left, Right, Center;
	}

	private Page page;
	private Font font;
	/**
	 * Margins in inches, added to every coordinate before it is scaled to points.
	 */
	private double leftMarg = 0.5;
	private double topMarg = 0.5;
	private HorizontalAlign hAlign;

	public PDFReport() {
		// 36/72 starts the cursor half an inch in; with the half-inch margin added, the first text
		// lands 72 points (one inch) from the edge.
		vertPos = 36d / 72D;
		horzPos = 36d / 72D;
		hAlign = HorizontalAlign.Left;
		lineVert = vertPos;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public void setAlign(HorizontalAlign align) {
		hAlign = align;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	private double vertPos;

	public double getVertPos() {
		return vertPos;
	}

	private double horzPos;

	public void drawBox(double xPos, double yPos, double width, double height, boolean drawBorder, boolean fillBox,
			double[] color, double drawWidth) {

		try {
			// Example: xPos 1 with the 0.5 margin gives (1 + 0.5) × 72 = 108 points.
			Box box = new Box((xPos + leftMarg) * 72D, (yPos + topMarg) * 72D, width * 72D, height * 72D);
			// The fill is drawn first so the black outline stays on top of it; a drawWidth of 0
			// gives the border the one-point default.
			if (fillBox) {
				box.setFillShape(true);
				box.setColor(color);
				box.setLineWidth(0);
				box.drawOn(page);
			}
			if (drawBorder) {
				box.setFillShape(false);
				box.setColor(RGB.BLACK);
				box.setLineWidth(drawWidth != 0 ? drawWidth : 1);
				box.drawOn(page);
			}
		} catch (Exception ex) {
		}
	}

	public void drawLine(double startHorz, double startVert, double endHorz, double endVert, double drawWidth) {
		try {
			Line line = new Line((startHorz + leftMarg) * 72D, (startVert + topMarg) * 72D,
					(endHorz + leftMarg) * 72D, (endVert + topMarg) * 72D);
			line.setWidth(drawWidth != 0 ? drawWidth : 1);
			line.drawOn(page);
		} catch (Exception ex) {
		}
	}

	public void drawText(String text) {
		drawText(text, horzPos, vertPos, 0);
	}

	public void drawText(String text, double horzPos, double vertPos) {
		drawText(text, horzPos, vertPos, 0);
	}

	// Characters at which long text may be wrapped
	private static final char[] wrapChars = { ' ', '.', ',', ';', ':', '!' };

	/**
	 * maxLength is in inches; 0 draws the text as one unwrapped line, and any other value splits
	 * it on newlines and wraps each part to fit. Any exception, such as one from a null font or
	 * page, silently stops the drawing.
	 */
	public void drawText(String text, double horzPos, double vertPos, double maxLength) {

		double curPos = 0;
		double fontSize = 0;
		TextLine textLine;

		try {
			if (maxLength == 0) {
				curPos = (horzPos + leftMarg) * 72D;
				// Baseline example: vertPos 0.5 with a 12-point font gives (0.5 + 0.5) × 72 + 12 −
				// 3 = 81 points down.
				fontSize = (vertPos + topMarg) * 72D + font.getSize() - 3;

				double w = font.stringWidth(text);
				// Center halves the width and then falls through to Right, so centered text moves
				// left by half its width and right-aligned text by all of it; Left has no case and
				// keeps its start.
				switch (hAlign) {
				case Center:
					w = w / 2d;
				case Right:
					curPos -= w;
				}

				textLine = new TextLine(font, text);
				textLine.setPosition(curPos, fontSize);
				textLine.drawOn(page);

				this.horzPos = horzPos;
				// Moves the cursor down one line: a 12-point font moves it 12/72 = 1/6 inch.
				this.vertPos = vertPos + font.getSize() / 72D;

			} else {

				String[] lines = text.split("\n");

				for (int i = 0; i < lines.length; i++) {

					String line = lines[i].trim();
					if (line.length() == 0) {
						// A blank line draws nothing; it moves both the local position and the
						// cursor down one line.
						this.vertPos = vertPos += font.getSize() / 72D;
						continue;
					}

					String nextLine;
					while (line.length() > 0) {

						nextLine = line;
						// Cuts nextLine back to its last wrap character, again and again, until it
						// fits. nextLine is always a prefix of line, so its indexes apply to line.
						// The wrap character itself starts the remainder.
						while (font.stringWidth(nextLine) > maxLength * 72D) {
							int spacePos = 0;
							for (char ch : wrapChars) {
								int p = nextLine.lastIndexOf(ch);
								if (p > spacePos) {
									spacePos = p;
								}
							}
							// If no wrap character appears past index 0, the cutting stops and the
							// too-wide piece is drawn as it is.
							if (spacePos > 0) {
								nextLine = line.substring(0, spacePos);
							} else {
								break;
							}
						}

						curPos = (horzPos + leftMarg) * 72D;
						fontSize = (vertPos + topMarg) * 72D + font.getSize() - 3;

						double w = font.stringWidth(nextLine);
						switch (hAlign) {
						case Center:
							w = w / 2D;
						case Right:
							curPos -= w;
						}

						textLine = new TextLine(font, nextLine);
						textLine.setPosition(curPos, fontSize);
						textLine.drawOn(page);

						this.horzPos = horzPos;
						this.vertPos = vertPos = vertPos + font.getSize() / 72D;

						// Trimming the remainder drops a leading space, so the next piece starts
						// at a word.
						line = line.substring(nextLine.length()).trim();
					}
				}
			}

			// lineVert only ever grows here.
			if (this.vertPos > lineVert) {
				lineVert = this.vertPos;
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the first piece of text that fits in maxLength inches, cut by the same rule drawText
	 * uses; the outer loop returns on its first pass, so later pieces are never produced. Blank
	 * text returns the caller's original, untrimmed string.
	 */
	public String measureLength(String text, double maxLength) {

		String retval = text;
		text = text.trim();
		if (text.length() == 0) {
			return retval;
		}

		while (text.length() > 0) {

			retval = text;
			while (font.stringWidth(retval) > maxLength * 72D) {
				int spacePos = 0;
				for (char ch : wrapChars) {
					int p = retval.lastIndexOf(ch);
					if (p > spacePos) {
						spacePos = p;
					}
				}
				if (spacePos > 0) {
					retval = text.substring(0, spacePos);
				} else {
					break;
				}
			}
			return retval;
		}
		return retval;
	}

	/**
	 * Gives the height in inches that drawText would use for the same maxLength: one font-size
	 * line for each wrapped piece and each blank line. Example: 12-point text that wraps into
	 * three pieces measures 3 × 12/72 = 0.5 inch.
	 */
	public double measureHeight(String text, double maxLength) {

		double height = 0;
		String[] lines = text.split("\n");

		for (int i = 0; i < lines.length; i++) {

			String line = lines[i].trim();
			if (line.length() == 0) {
				height += font.getSize() / 72D;
			}

			String nextLine;
			while (line.length() > 0) {

				nextLine = line;
				while (font.stringWidth(nextLine) > maxLength * 72D) {
					int spacePos = 0;
					for (char ch : wrapChars) {
						int p = nextLine.lastIndexOf(ch);
						if (p > spacePos) {
							spacePos = p;
						}
					}
					if (spacePos > 0) {
						nextLine = line.substring(0, spacePos);
					} else {
						break;
					}
				}
				height += font.getSize() / 72D;
				line = line.substring(nextLine.length()).trim();
			}
		}
		return height;
	}

	private double lineVert;

	public double getLineVert() {
		return lineVert;
	}

	/**
	 * Sets both values, so the next text starts at value and depth tracking restarts from there.
	 */
	public void resetLineVert(double value) {
		lineVert = value;
		vertPos = value;
	}
}
