/*
 * Turns a numbering level's running counter into the text of each list number. next() either
 * returns to level.start or adds one, then formats the value through currentText(), which picks a
 * format by comparing the level's numFormat string; roman() builds the roman numerals. The counter
 * lives only in this object, so each level needs its own formatter.
 */
package docx;

import java.util.Iterator;

/**
 * Counts one numbering level: next() moves to the level's next number and gives its text;
 * currentText() gives the number in force, in the level's format (decimal, lowerLetter, upperRoman...;
 * bullet and none give ""). After restart() the level counts from its start value again.
 */
class LevelFormatter implements Iterator<String> {
    private final LevelState level;
    private int value;
    /**
     * True until the first next(), so that call yields the start value itself rather than start +
     * 1; restart() sets it again for the same reason.
     */
    boolean restartPending = true;

    LevelFormatter( NumberingLevels levels, LevelState level ) {
        this.level = level;
        this.value = level.start;
    }

    void restart() {
        this.value = this.level.start;
        this.restartPending = true;
    }

    public boolean hasNext() {
        return true;
    }

    public String next() {
        this.value = this.restartPending ? this.level.start : this.value + 1;
        this.restartPending = false;
        return this.currentText();
    }

    String currentText() {
        String format = this.level.numFormat;
        int n = this.value;
        if ( format.equals( "bullet" ) || format.equals( "none" ) )
            return "";
        if ( format.equals( "lowerLetter" ) || format.equals( "upperLetter" ) ) {
            // Zero and negative values fall back to plain decimal digits.
            if ( n < 1 )
                return Integer.toString( n );
            // Letters repeat rather than carry: n = 28 gives (27 % 26) = 1, so 'b', written (27 /
            // 26) + 1 = 2 times, giving "bb".
            char letter = (char) ( ( format.equals( "lowerLetter" ) ? 'a' : 'A' ) + ( n - 1 ) % 26 );
            StringBuffer buffer = new StringBuffer();
            for ( int i = 0; i <= ( n - 1 ) / 26; i++ )
                buffer.append( letter );
            return buffer.toString();
        }
        if ( format.equals( "lowerRoman" ) || format.equals( "upperRoman" ) ) {
            String roman = roman( n );
            return format.equals( "lowerRoman" ) ? roman.toLowerCase() : roman;
        }
        // Pads only 0 to 9 to two digits; 10 and up, and negative values, print as plain decimal.
        if ( format.equals( "decimalZero" ) && n >= 0 && n < 10 )
            return "0" + n;
        return Integer.toString( n );
    }

    private static String roman( int n ) {
        // Values outside 1 to 3999 stay decimal.
        if ( n < 1 || n > 3999 )
            return Integer.toString( n );
        int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuffer buffer = new StringBuffer();
        // Greedy subtraction from the largest value down: 14 takes X, leaving 4, which takes IV,
        // giving XIV.
        for ( int i = 0; i < values.length; i++ )
            for ( ; n >= values[i]; n -= values[i] )
                buffer.append( digits[i] );
        return buffer.toString();
    }
}
