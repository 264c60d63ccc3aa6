/*
 * Expands a compressed code into twelve characters, made of a leading digit, six body digits and
 * an optional check digit. The last body digit picks where the zeros are inserted.
 */
package barcode;

public final class UpcE extends BarcodeChecks {
	public static final int[][] PARITY_TABLES = {
			{ 0x38, 0x34, 0x32, 0x31, 0x2C, 0x26, 0x23, 0x2A, 0x29, 0x25 },
			{ 0x07, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A }
	};

	public static String expandUpcE(String s) {
		char[] ce = new char[6];
		// getChars needs at least seven characters, so shorter input throws an index exception.
		s.getChars(1, 7, ce, 0);

		StringBuilder result = new StringBuilder(12);
		result.append(s.charAt(0));

		char lastChar = ce[5];
		// Example: "01234565" has body 123456 and last digit 6, so it takes the default case,
		// 0+12345+0000+6, and then the check digit 5 is appended, giving "012345000065".
		switch (lastChar) {
			case '0':
			case '1':
			case '2':
				result.append(ce, 0, 2);
				result.append(lastChar);
				result.append("0000");
				result.append(ce, 2, 3);
				break;
			case '3':
				result.append(ce, 0, 3);
				result.append("00000");
				result.append(ce, 3, 2);
				break;
			case '4':
				result.append(ce, 0, 4);
				result.append("00000");
				result.append(ce[4]);
				break;
			default:
				result.append(ce, 0, 5);
				result.append("0000");
				result.append(lastChar);
				break;
		}

		// Append the check digit, if present:
		if (s.length() >= 8) {
			result.append(s.charAt(7));
		}
		return result.toString();
	}

}
