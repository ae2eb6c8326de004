/*
 * Limits an edit field to an optional minus sign, a capped number of integer digits and a capped
 * number of decimals, by testing the text each edit would produce.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    Pattern pattern;
    private int integerDigits;
    private int decimalDigits;

    /**
     * @param digits length of integer digits at left side
     * @param digitsAfterZero numbers of digits to be allowed after decimal point
     */
    public DecimalInputFilter(Integer digits, Integer digitsAfterZero) {
        integerDigits = digits != null ? digits : 100;
        decimalDigits = digitsAfterZero != null ? digitsAfterZero : 100;
        // With limits 5 and 2, "-12345.67" passes and "123.456" fails.
        pattern = Pattern.compile("-?[0-9]{0," + integerDigits + "}+((\\.[0-9]{0," + decimalDigits + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String subSequence = source.subSequence(start, end).toString();
        // The text after the edit: dest with the range dstart to dend replaced by the inserted
        // slice of source.
        String newVal = dest.subSequence(0, dstart).toString() + subSequence + dest.subSequence(dend, dest.length()).toString();
        Matcher matcher = pattern.matcher(newVal);

        if (matcher.matches()) {
            return null;
        }
        // A rejected deletion has an empty source, so returning the removed characters puts them
        // back; a rejected insertion is dropped by returning empty text.
        if (TextUtils.isEmpty(source))
            return dest.subSequence(dstart, dend);
        return "";
    }
}
