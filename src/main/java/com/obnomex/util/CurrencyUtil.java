/*
 * Parses price strings of the form "amount sign" into a Price, mapping the sign to a three-letter
 * currency code through a fixed lookup table. Unknown signs map to UNKNOWN_CURRENCY.
 */
package com.obnomex.util;

public class CurrencyUtil {

	public static class Price {

		public double value = 0.0;
		public String currencyCode = UNKNOWN_CURRENCY;

		public String currencySign;
	}


	public static final String UNKNOWN_CURRENCY = "---";

	/**
	 * Each row holds the code first, followed by its signs; rows are searched in order, so a sign
	 * shared by several rows, such as "kr", resolves to the first one (DKK).
	 */
	private static final String[][] currencySymbols = new String[][]{
			{"BGN", "Lv", "лв."},
			{"CHF" },
			{"CZK", "Kč", "Кч"},
			{"DKK", "Dkr", "kr"},
			{"EUR", "€"},
			{"GBP", "£", "GB£", "£UK"},
			{"HUF", "Ft"},
			{"NOK", "kr", "NKr"},
			{"PLN", "zł", "zl", "зл"},
			{"RON", "L"},
			{"RUB", "руб.", "Руб.", "рас. руб."},
			{"SEK", "kr"},
			{"USD", "$US", "US$", "$"}
	};

	/**
	 * The code itself also matches, since it is part of its row; a null or unlisted symbol returns
	 * "---".
	 */
	public static String getCurrencyCodeBySymbol(String symbol) {

		for (int i = 0; i < currencySymbols.length; i++) {
			for (int j = 0; j < currencySymbols[i].length; j++) {
				if(currencySymbols[i][j].equals(symbol)) {
					return currencySymbols[i][0];
				}
			}
		}

		return UNKNOWN_CURRENCY;
	}

	// e.g. "0.85 GB£" -> "GBP"
	public static Price parsePriceWithSymbol(String priceWithSymbol) {
		try {
			// Splits on single whitespace characters, takes the first token as the amount (a
			// decimal comma is accepted) and the last as the sign: "1,99 €" gives 1.99, "€" and
			// "EUR"; any parse error returns null.
			String[] parts = priceWithSymbol.split("\\s");

			Price p = new Price();
			p.value = Double.parseDouble(parts[0].replace(',', '.'));
			p.currencySign = parts[parts.length - 1];
			p.currencyCode = getCurrencyCodeBySymbol(p.currencySign);
			return p;

		} catch (Throwable t) {
			return null;
		}
	}


}
