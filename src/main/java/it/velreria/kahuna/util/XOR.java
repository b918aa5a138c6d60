/*
 * Turns hexadecimal text into bytes, each pair of digits giving one byte.
 */
package it.velreria.kahuna.util;

import java.text.ParseException;

public class XOR {

	/**
	 * Converte una stringa esadecimale in byte, due cifre per byte: "41" diventa 0x41.
	 */
	public static byte[] hex2byte(String valore) throws ParseException {
		// Checked first, so a trailing lone digit is never read.
		if (valore.length() % 2 != 0)
			throw new ParseException("Lunghezza dispari: " + valore, valore.length());

		byte[] b = new byte[valore.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int alta = Character.digit(valore.charAt(2 * i), 16);
			int bassa = Character.digit(valore.charAt(2 * i + 1), 16);
			// Character.digit gives -1 for a non-hex character, upper or lower case alike.
			if (alta < 0 || bassa < 0)
				throw new ParseException("Cifra non esadecimale: " + valore, 2 * i);
			// For A5: alta 10, bassa 5, (10 << 4) + 5 = 165, stored as the byte -91.
			b[i] = (byte) ((alta << 4) + bassa);
		}
		return b;
	}
}
