// Formatting functions that the report engine (JSinterpreter) calls for the columns of a report, and that
// column formulas may call. Loaded through the script element of reportsgenericinclude.xsl.

// A number with at most scale and at least minScale decimals; with groupNum the thousands are grouped,
// negFmt 1 and 3 show a negative number in brackets. What is no number is returned as given (orig).
function convertNumber(num, scale, minScale, orig, groupNum, negFmt) {
	var n = parseFloat(num);
	if (isNaN(n)) return orig;
	var s = Math.abs(n).toFixed(scale);
	if (minScale != null && s.indexOf('.') >= 0) {
		var cut = s.length;
		while (cut > s.indexOf('.') + 1 + minScale && s.charAt(cut - 1) == '0') cut--;
		s = s.substring(0, cut);
		if (s.charAt(s.length - 1) == '.') s = s.substring(0, s.length - 1);
	}
	if (groupNum) {
		var parts = s.split('.');
		parts[0] = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, ',');
		s = parts.join('.');
	}
	if (n < 0) s = (negFmt == 1 || negFmt == 3) ? '(' + s + ')' : '-' + s;
	return s;
}

// An amount with the currency symbol of the tenant in front.
function convertFormatToCurrency(num) {
	return currencySymbol + num;
}

// A decimal number with two decimals.
function convertDecimal(num) {
	return convertNumber(num, 2, 2, num);
}

// A date given as MM/dd/yyyy HH:mm:ss, with or without its time.
function convertDate(date, showTime, showSeconds) {
	if (!showTime) return date.substring(0, 10);
	return showSeconds ? date : date.substring(0, 16);
}
