/*
 * Screens request parameter values for <, >, &, double quote, single quote and percent, returning
 * the value when none occur and throwing XSSValueExpection otherwise.
 */
package com.dalleria.transkey;

import javax.servlet.http.HttpServletRequest;

public class XSSValidater {
	// Rejects input containing characters usable for markup or script injection
	public static boolean isValide(String input) {
		String[] exclusiveStr = { "<", ">", "&", "\"", "'", "%" };

		for (int i = 0; i < exclusiveStr.length; i++) {
			// One match rejects the whole input; a null input throws NullPointerException here.
			if (input.indexOf(exclusiveStr[i]) != -1) {
				return false;
			}
		}
		return true;
	}

	public static String getValideRequstParam(HttpServletRequest request,
			String paramName) throws XSSValueExpection {
		String value = request.getParameter(paramName);

		// A missing parameter returns null instead of being checked.
		if (value != null) {
			boolean result = isValide(value);
			if (result)
				return value;
			// For example "a<b" is rejected here.
			throw new XSSValueExpection("XSS invalid param: " + value);
		}

		return null;
	}
}
