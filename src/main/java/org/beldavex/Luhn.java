package org.beldavex;

public class Luhn {

    /**
     * Validates number
     *
     * @param number Number to validate (including check digit)
     * @return true if number is valid, false otherwise
     */
    public static boolean validate(String number) {
        // the computed check digit must match the number's last digit
        return checkSum(number) == Character.digit(number.charAt(number.length() - 1), 10);
    }

    /**
     * Create a LUHN check digit for provided number, ignoring its last digit
     *
     * @param number Number whose last digit is the check digit
     * @return LUHN check digit
     */
    public static int checkSum(String number) {
        return checkSum(number, false);
    }

    /**
     * Create a LUHN check digit for provided number
     *
     * @param number Number to generate check digit for
     * @param includesCheckDigit use false to drop the last digit of number before computing
     * @return auto generated LUHN check digit
     */
    public static int checkSum(String number, boolean includesCheckDigit) {
        if (!includesCheckDigit) {
            number = number.substring(0, number.length() - 1);
        }
        int j = number.length() - 1;
        int sum = 0;
        // false = odd, true = even
        boolean isEven = true;

        while (j >= 0) {
            // Doubling starts at the rightmost remaining digit and alternates leftward; a
            // non-digit character makes parseInt throw NumberFormatException.
            int i = Integer.parseInt(String.valueOf(number.charAt(j))) * (isEven ? 2 : 1);
            isEven = !isEven;
            sum += sumToSingleDigit(i);
            j--;
        }

        int mod = sum % 10;
        // A sum of 67 gives 3, and a multiple of ten gives 0, so the result is always 0 to 9.
        return mod > 0 ? 10 - mod : 0;
    }

    private static int sumToSingleDigit(int i) {
        // Doubled digits are at most 18, so this recurses once at most: 14 becomes 1 + 4 = 5.
        if (i < 10) { return i; }
        else { return sumToSingleDigit(i / 10) + (i % 10); }
    }

}
