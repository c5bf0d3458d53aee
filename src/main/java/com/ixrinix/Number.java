package com.ixrinix;

/**
 * Phone number helpers: parse() normalises user input to E.164, and format() turns E.164 into
 * display form.
 */
public final class Number {

    private Number() {}

    // Parse number and convert to E.164 international format (rules specfic for USA and UK)
    public static String parse(String number) {
        // Strip spaces, dots, hyphens, etc (DON'T strip parentheses and any other letters used as placeholders)
        number = number.trim().replaceAll("[ .-]", "");
        
        //Rule 1 - return if zero length
        String digits = number.trim().replaceAll("[^+\\d]", "");
        // digits keeps only '+' and 0-9. When nothing is left, the stripped input is returned
        // rather than an empty string.
        int len = digits.length();
        if (len < 1) {
            return number;
        }

        //Rule 2 - return unchanged if already in international format
        char first = digits.charAt(0);
        if (first == '+') {
            return digits;
        }
        
        //Rule 3 - prepend +1 to 10-digit USA if doesn't begin with 1 (but for 11-digit that begin with 1)
        if ((first == '1' && len == 11)
            || (first != '1' && first != '0' && len == 10)) {
            // For example, both "15551234567" and "555-123-4567" become "+15551234567".
            if (digits.charAt(0)=='1'){
                return "+1" + digits.substring(1);
            }
            return "+1" + digits;
        }

        //Rule 4 - prepend +44 to 11-digit UK numbers, dropping the leading zero (anything else, an international 00 prefix among them, is left alone)
        if (digits.startsWith("00") || first != '0' || len != 11) {
        	return number;
        }
        if (first=='0'){
            // For example, "02071234567" becomes "+442071234567".
            return "+44" + digits.substring(1);
        } else {
            return "+44" + digits;
        }
    }

    /**
     * Converts the phone number to a format for display and dialing.
     *
     * @param number Phone number (E.164 format) - required format
     * @return Formatted Phone number to dial.
     */
    public static String format(String number) {
        // Lengths are not checked. An input shorter than the slices taken, such as "+1555", throws
        // StringIndexOutOfBoundsException.
        int len = number.length();

        //Rule 1 - return number if zero length
        if (len < 1) {
            return number;
        }

        //Rule 2 - return number as is if doesn't start with correct string
        char first = number.charAt(0);
        if (first != '+') {
            return number;
        }

        // Rule 3 - detect country code and format accordingly
        if (number.startsWith("+1")) { // US & Canada
            // For example, "+15551234567" gives "1 (555) 123-4567". Digits past the twelfth
            // character are dropped.
            return String.format("1 (%s) %s-%s", number.substring(2, 5), number.substring(5, 8), number.substring(8, 12));
        }

        if (number.startsWith("+44")) { // UK
            // For example, "+442071234567" gives "020 7123 4567".
            if (number.charAt(3) == '2') { // UK 3 digit area code
                return String.format("%s%s %s %s", "0", number.substring(3, 5), number.substring(5, 9), number.substring(9));
            }

            // Must come before the plain '1' check below, or these numbers would take the 4-digit
            // area code layout. For example, "+441134960000" gives "0113 496 0000".
            if (number.startsWith("+4411") || (number.charAt(3) == '1' && number.charAt(5) == '1')) { // UK special 3 digit area code
                return String.format("%s%s %s %s", "0", number.substring(3, 6), number.substring(6, 9), number.substring(9));
            }

            // For example, "+441632960000" gives "01632 960000".
            if (number.charAt(3) == '1') { // UK 4 digit area code
                return String.format("%s%s %s", "0", number.substring(3, 7), number.substring(7));
            }

            if (number.charAt(3) == '5' || number.charAt(3) == '7') { // UK special 4 digit mobile
                return String.format("%s%s %s", "0", number.substring(3, 7), number.substring(7));
            }

            if (number.charAt(3) == '3' || number.charAt(3) == '8' || number.charAt(3) == '9') { // UK other special 
                return String.format("%s%s %s %s", "0", number.substring(3, 6), number.substring(6, 9), number.substring(9));
            }

            return String.format("%s%s %s", "0", number.substring(3, 8), number.substring(8));
        }

        if (number.startsWith("+52")) { // Mexico
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 5), number.substring(5));
        }

        if (number.startsWith("+883")) {
            // Groups 4/4/4. Characters past the twelfth are dropped.
            return String.format("%s %s %s", number.substring(0, 4), number.substring(4, 8), number.substring(8, 12));
        }

        return number; 
    }

}
