/*
 * Orders PDFBox text positions into reading order. Positions on different lines sort by adjusted
 * top Y, and positions on the same line sort by adjusted X.
 */
package app.sentences;

import org.apache.pdfbox.text.TextPosition;

import java.util.Comparator;

public class TextPositionComparator implements Comparator<TextPosition> {

	@Override
	public int compare(TextPosition lhs, TextPosition rhs) {
		float lhsTop = lhs.getYDirAdj();
		float rhsTop = rhs.getYDirAdj();

		if (isOnDifferentLine(lhsTop, lhs.getHeightDir(), rhsTop, rhs.getHeightDir())) {
			if (lhsTop < rhsTop) {
				return -1;
			}
		} else {
			float lhsStart = lhs.getXDirAdj();
			float rhsStart = rhs.getXDirAdj();
			if (lhsStart < rhsStart) {
				return -1;
			}

			if (lhsStart == rhsStart) {
				return 0;
			}
		}

		return 1;
	}

	/**
	 * Example: tops 100 and 95 with heights 10: 90 is not above 95, and 100 is not below 85, so
	 * both are on one line.
	 */
	static boolean isOnDifferentLine(float topA, float heightA, float topB, float heightB) {
		return topA - heightA > topB || topA < topB - heightB;
	}
}
