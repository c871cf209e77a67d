package uk.ac.ox.well.t2d.async.sort;

/**
 * The <code>SmartIntArrayComparator</code> indicates how int[] 
 * SmartArrays should compare to one another. 
 */
public class SmartIntArrayComparator implements SmartArrayComparator<int[]> {

	/**
	 * Implements the <code>java.util.Comparator.compare</code> method 
	 * so int[] SmartArrays can be sorted. 
	 * 
	 * Orders by the data value first and then by the index. 
	 */
	public final int compare(int[] s1, int[] s2) {
		// Slot 0 holds the index and slot 1 the data value, so any length other than 2 is
		// rejected.
		if (2 != s1.length) throw new RuntimeException("Integer SmartArrays must have length 2. Array 1 has length " + s1.length);
		if (2 != s2.length) throw new RuntimeException("Integer SmartArrays must have length 2. Array 2 has length " + s2.length);

		// Uses comparisons rather than subtraction, so values near Integer.MIN_VALUE and
		// Integer.MAX_VALUE cannot overflow the result.
		if (s1[1] < s2[1]) {
			return -1; // Data value
		} else if (s2[1] < s1[1]) {
			return 1;
		} else {
			// Equal values are ordered by their index
			if (s1[0] < s2[0]) {
				return -1;
			} else if (s2[0] < s1[0]) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Implements the <code>SmartArrayComparator.newSmartArray</code> 
	 * method so int[] SmartArrays can be instantiated. 
	 * 
	 * Here we take our input cs and an index and transform them into an array. 
	 * This array is two slots, the first being the passed index, and the second 
	 * being the integer value of the <code>CharSequence</code>. 
	 */
	public int[] newSmartArray(CharSequence str, int index) {
		int[] arr = new int[2];
		arr[0] = index;
		// Throws NumberFormatException for empty, decimal or out-of-range text. A leading sign is
		// accepted.
		arr[1] = Integer.parseInt(str.toString());
		return arr;
	}

	/**
	 * Implements the <code>SmartArrayComparator.getSmartArrayIndex</code> 
	 * method so int[] SmartArrays can be file-bucketed. 
	 */
	public int getSmartArrayIndex(int[] val) {
		return val[0];
	}
	
	/**
	 * Implements the <code>SmartArrayComparator.getSmartArrayData</code> method, returning 
	 * the data value of the passed array as a <code>String</code>. 
	 */
	public String getSmartArrayData(int[] val) {
		return Integer.toString(val[1]);
	}

	/**
	 * Implements the <code>SmartArrayComparator.appendSmartArrayData</code> 
	 * method appending the data value of the passed array. 
	 */
	public void appendSmartArrayData(StringBuilder sb, int[] val) {
		sb.append(val[1]);
	}
}
