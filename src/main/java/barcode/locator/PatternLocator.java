/*
 * Searches a binary image for two bar-and-space width patterns and returns the corner points of
 * the region each spans. findRunBounds walks one row, counting alternating dark and light runs,
 * and scores the window with patternDeviation. scanPatternPoints samples rows until a match,
 * climbs to the topmost matching row, then follows the match downwards to its bottom.
 * locatePatterns runs this for firstPattern, then for secondPattern starting from the first one's
 * top-right corner, and packs both into one eight-point array.
 */
package barcode.locator;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.zxing.ResultPoint;

public abstract class PatternLocator
{
	/**
	 * Slots for the four scanned points (top start, top end, bottom start, bottom end): first
	 * pattern fills 0, 4, 1, 5 and second fills 6, 2, 7, 3.
	 */
	public static final int[] firstIndices = new int[] { 0, 4, 1, 5 };
	public static final int[] secondIndices = new int[] { 6, 2, 7, 3 };
	/**
	 * Run widths in modules, starting with a dark run; they sum to 17 and 18.
	 */
	public static final int[] firstPattern = new int[] { 8, 1, 1, 1, 1, 1, 1, 3 };
	public static final int[] secondPattern = new int[] { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

	/**
	 * Scales expected widths by the observed length per module. Observed {17,2,2,2,2,2,2,5}
	 * against firstPattern has 34 pixels, unit 2, and misses of 1 and 1, giving 2/34 ≈ 0.059. Any
	 * run off by more than 0.8 units, or fewer pixels than modules, gives infinity.
	 */
	public static float patternDeviation(int[] observed, int[] expected)
	{
		final float worstVariance = 0.8f;
		int sum1 = 0, sum2 = 0;
		int iMax = observed.length;
		for (int i = 0; i < iMax; i++)
		{
			sum1 += observed[i];
			sum2 += expected[i];
		}
		if (sum1 < sum2)
			return Float.POSITIVE_INFINITY;

		float pathLength = (float)sum1;
		float unitBarWidth = pathLength / sum2;
		float totalVariance = 0.0f;

		float maxIndividualVariance = worstVariance * unitBarWidth;
		for (int i = 0; i < iMax; i++)
		{
			int counterSize = observed[i];
			float scaledCounterSize = expected[i] * unitBarWidth;
			float variance = (counterSize > scaledCounterSize)
				? counterSize - scaledCounterSize
				: scaledCounterSize - counterSize;
			if (variance > maxIndividualVariance)
				return Float.POSITIVE_INFINITY;
			totalVariance += variance;
		}

		return totalVariance / pathLength;
	}

	/**
	 * counters is a caller-owned buffer sized to the pattern and cleared here. The method returns
	 * the start and end columns of the first window scoring under 0.42, or null.
	 */
	public static int[] findRunBounds(
		BitMatrix mat, int col, int row, int width,
		int[] matchPattern, int[] counters)
	{
		Arrays.fill(counters, 0, counters.length, 0);

		int bound = width;

		// Step back over up to three dark pixels
		int initialCount = 0;
		while (mat.get(col, row) && (col > 0) && (initialCount < 3))
		{
			initialCount++;
			col--;
		}
		int counterCount = matchPattern.length;
		int counterOutput = 0;

		int patternStart = col;
		boolean isWhite = false;
		while (col < bound)
		{
			// A pixel of the current run's colour extends it; isWhite false means the current run
			// is dark.
			if (mat.get(col, row) != isWhite)
			{
				counters[counterOutput]++;
			}
			else
			{
				if (counterOutput == counterCount - 1)
				{
					if (patternDeviation(counters, matchPattern) < 0.42f)
					{
						return new int[] { patternStart, col };
					}
					// On a failed match the window slides by one dark-light pair so it still
					// begins on dark. With 8 runs, counts 2..7 move to 0..5, 6 and 7 are zeroed,
					// and the new run goes into slot 6.
					patternStart += counters[0] + counters[1];

					// Drop the first two counts and shift the remaining ones to the front
					System.arraycopy(counters, 2, counters, 0, counterOutput - 1);

					counters[counterOutput - 1] = 0;
					counters[counterOutput] = 0;
					counterOutput--;
				}
				else
				{
					counterOutput++;
				}

				counters[counterOutput] = 1;
				isWhite = !isWhite;
			}
			col++;
		}

		// At the row end the last run is still open; it only counts if it is the pattern's final
		// run, and its end is reported as width - 1.
		if (counterOutput != counterCount - 1)
			return null;

		return (patternDeviation(counters, matchPattern) < 0.42f)
			? new int[] { patternStart, bound - 1 }
			: null;
	}

	// Finds the topmost row holding the pattern, then follows it downwards for the bottom pair of points.
	public static ResultPoint[] scanPatternPoints(
		BitMatrix matrix, int barcodeColCends, int fisbones, int regionTop,
		int minDistance, int[] matchPattern)
	{
		ResultPoint[] patternPoint = new ResultPoint[4];
		int[] counters = new int[matchPattern.length];

		int row;
		// barcodeColCends bounds the rows and fisbones bounds the columns; rows are sampled every
		// 5, and the upward walk then pins the exact top row.
		for (row = regionTop; row < barcodeColCends; row += 5)
		{
			int[] boundaries = findRunBounds(matrix, minDistance, row, fisbones, matchPattern, counters);

			if (boundaries != null)
			{
				int[] xCoordinates = boundaries;

				while (row > 0)
				{
					boundaries = findRunBounds(matrix, minDistance, row - 1, fisbones, matchPattern, counters);

					if (boundaries == null)
					{
						break;
					}

					row--;
					xCoordinates = boundaries;
				}

				patternPoint[0] = new ResultPoint(xCoordinates[0], row);
				patternPoint[1] = new ResultPoint(xCoordinates[1], row);
				break;
			}
		}
		// If nothing matched, row equals barcodeColCends here, so the span check below nulls every
		// point.
		int top = row;
		row++;

		if (null != patternPoint[0])
		{
			int[] xCoordinates = new int[] { (int)patternPoint[0].getX(), (int)patternPoint[1].getX() };

			final int skipDistance = 5;
			final int boundVariance = 25;

			int emptyLines = 0;
			for (; row < barcodeColCends; row++)
			{
				int[] boundaries = findRunBounds(matrix, xCoordinates[0], row, fisbones, matchPattern, counters);

				// A row continues the pattern only when both ends stay within 4 pixels of the last
				// match, which lets a slanted pattern drift gradually.
				if ((null != boundaries) && (Math.abs(xCoordinates[0] - boundaries[0]) < skipDistance)
					&& (Math.abs(xCoordinates[1] - boundaries[1]) < skipDistance))
				{
					xCoordinates = boundaries;
					emptyLines = 0;
					continue;
				}

				// Up to 26 consecutive misses are tolerated and the 27th stops the walk;
				// subtracting emptyLines + 1 then lands on the last matching row in both exit
				// cases.
				if (emptyLines > boundVariance)
					break;
				emptyLines++;
			}

			row -= emptyLines + 1;

			patternPoint[2] = new ResultPoint(xCoordinates[0], row);
			patternPoint[3] = new ResultPoint(xCoordinates[1], row);
		}

		// Patterns spanning fewer than 10 rows are discarded.
		if (row - top < 10)
			Arrays.fill(patternPoint, null);

		return patternPoint;
	}

	/**
	 * The list holds at most one array and is empty when the image has no rows or neither slot 0
	 * nor slot 3 was found.
	 */
	public static ArrayList<ResultPoint[]> locatePatterns(BitMatrix mat)
	{
		ArrayList<ResultPoint[]> patterns = new ArrayList<>();
		int barcodeColCends = mat.getHeight();
		if (barcodeColCends > 0)
		{
			int fisbones = mat.getWidth();
			ResultPoint[] patternPoint = new ResultPoint[8];
			int row;
			int minDistance;

			int[] matchPattern = firstPattern;
			ResultPoint[] scanned = scanPatternPoints(mat, barcodeColCends, fisbones, row = 0, minDistance = 0, matchPattern);
			for (int i = 0; i < 4; i++)
				patternPoint[firstIndices[i]] = scanned[i];
			// The second search starts at the first pattern's top-right column and top row; if no
			// first pattern was found it starts at column 0, row 0.
			if (null != patternPoint[4])
			{
				minDistance = (int)patternPoint[4].getX();
				row = (int)patternPoint[4].getY();
			}

			matchPattern = secondPattern;
			scanned = scanPatternPoints(mat, barcodeColCends, fisbones, row, minDistance, matchPattern);
			for (int i = 0; i < 4; i++)
				patternPoint[secondIndices[i]] = scanned[i];

			if ((null != patternPoint[0]) || (null != patternPoint[3]))
			{
				patterns.add(patternPoint);
			}
		}

		return patterns;
	}


}
