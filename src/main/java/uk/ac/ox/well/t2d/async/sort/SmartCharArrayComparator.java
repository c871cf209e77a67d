package uk.ac.ox.well.t2d.async.sort;

/**
 * The <code>SmartCharArrayComparator</code> indicates how char[] 
 * SmartArrays should compare to one another. 
 */
public class SmartCharArrayComparator implements SmartArrayComparator<char[]> {

	/**
	 * Implements the <code>java.util.Comparator.compare</code> method 
	 * so char[] SmartArrays can be sorted. 
	 */
	public final int compare(char[] s1, char[] s2) {
		// Arrays shorter than 2 cannot hold the two index slots, so they are rejected here instead
		// of failing later on a bad array read.
		if (2 > s1.length) 
			throw new RuntimeException(
					"SmartArrays must have at least length 2. Array 1 has "
					+ "length "
					+ s1.length);
		if (2 > s2.length) 
			throw new RuntimeException(
					"SmartArrays must have at least length 2. Array 2 has "
					+ "length "
					+ s2.length);
		int maxLen = s1.length;
		if (maxLen < s2.length)
			maxLen = s2.length;
		// Data starts at offset 2, after the index slots. When one data part is a prefix of the
		// other, the shorter sorts first, so data "ab" comes before "abc".
		for (int i=2; i<maxLen; i++) {
			if (s1.length <= i)
				return -1;
			if (s2.length <= i)
				return 1;
			if (s1[i] < s2[i])
				return -1;
			if (s2[i] < s1[i])
				return 1;
		}
		
		// The index only decides the order when the data parts are equal in length and content, so
		// duplicate data values are ordered by their index.
		int index1 = getSmartArrayIndex(s1);
		int index2 = getSmartArrayIndex(s2);

		if (index1 < index2) return -1;
		if (index2 < index1) return 1;

		return 0;
	}

	/**
	 * Implements the <code>SmartArrayComparator.newSmartArray</code> 
	 * method so char[] SmartArrays can be instantiated. 
	 * 
	 * Here we copy the input <code>cs</code> into a char array, after two 
	 * leading characters that hold the encoded index. 
	 */
	public char[] newSmartArray(CharSequence cs, int index) {
		// Empty input gives a length-2 array holding only the index, which compare still accepts.
		char[] chars = new char[cs.length()+2];
		for (int i = 0; i < cs.length(); i++) {
			chars[2+i] = cs.charAt(i);
		}
		// Build our prepended indexes
		chars[0] = BinaryUtilities.intToChar(0,index);
		chars[1] = BinaryUtilities.intToChar(1,index);
		return chars;
	}

	/**
	 * Implements the <code>SmartArrayComparator.getSmartArrayIndex</code> 
	 * method so char[] SmartArrays can be file-bucketed. 
	 */
	public int getSmartArrayIndex(char[] val) {
		return BinaryUtilities.charArrayToInt(val);
	}
	
	/**
	 * Implements the <code>SmartArrayComparator.getSmartArrayData</code> method, returning 
	 * the data portion of the passed array as a <code>String</code>. 
	 */
	public String getSmartArrayData(char[] val) {
		// Skips the two index slots, so a length-2 array yields the empty string.
		return new String(val, 2, val.length - 2);
	}

	/**
	 * Implements the <code>SmartArrayComparator.appendSmartArrayData</code> 
	 * method appending the data portion of the passed array. 
	 */
	public void appendSmartArrayData(StringBuilder sb, char[] val) {
		sb.append(val, 2, val.length-2);
	}
}
