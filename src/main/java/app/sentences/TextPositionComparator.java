package app.sentences;

import layout.PositionedText;

import java.util.Comparator;

/**
 * Orders text top to bottom, then left to right on one line. Two items share a line when their
 * vertical ranges overlap.
 */
public class TextPositionComparator implements Comparator<PositionedText> {

	@Override
	public int compare(PositionedText lhs, PositionedText rhs) {
		float lhsTop = lhs.getTop();
		float rhsTop = rhs.getTop();

		if (isOnDifferentLine(lhsTop, lhs.getBoxHeight(), rhsTop, rhs.getBoxHeight())) {
			if (lhsTop < rhsTop) {
				return -1;
			}
		} else {
			float lhsStart = lhs.getLeft();
			float rhsStart = rhs.getLeft();
			if (lhsStart < rhsStart) {
				return -1;
			}

			if (lhsStart == rhsStart) {
				return 0;
			}
		}

		return 1;
	}

	static boolean isOnDifferentLine(float topA, float heightA, float topB, float heightB) {
		return topA - heightA > topB || topA < topB - heightB;
	}
}
