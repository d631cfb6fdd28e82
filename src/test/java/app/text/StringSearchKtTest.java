/*
 * Tests the StringSearchKt functions through their Java-facing class: indexOf2 and lastIndexOf2 on
 * a StringBuilder with a start index and a case flag, and split with several delimiters and a
 * limit.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import kotlin.sequences.SequencesKt;

import org.junit.Test;

import java.util.List;

public class StringSearchKtTest {
    /**
     * Reorders the arguments to text, delimiters, case flag, limit, and turns split's lazy
     * sequence into a list.
     */
    private static List<String> split(CharSequence text, boolean ignoreCase, int limit, String... delimiters) {
        return SequencesKt.toList(StringSearchKtKt.split(text, delimiters, ignoreCase, limit));
    }

    @Test
    public void indexOfFindsTheFirstMatchFromTheStartIgnoringCaseWhenAsked() {
        StringBuilder text = new StringBuilder("Report rePORT");
        assertEquals(2, StringSearchKtKt.indexOf2(text, "PORT", 0, true));
        // Starting at 3 skips the match at 2. Matching case, "PORT" is found only at 9.
        assertEquals(9, StringSearchKtKt.indexOf2(text, "PORT", 3, true));
        assertEquals(9, StringSearchKtKt.indexOf2(text, "PORT", 0, false));
        assertEquals(-1, StringSearchKtKt.indexOf2(text, "REPORTS", 0, true));
        // A match that would run past the end of the text is not found.
        assertEquals(-1, StringSearchKtKt.indexOf2(text, "t rePORT!", 0, true));
    }

    @Test
    public void lastIndexOfSearchesBackFromTheStartIgnoringCaseWhenAsked() {
        StringBuilder text = new StringBuilder("Report rePORT");
        // Searching back from 12 finds the match starting at 7; from 6 only the one at 0 remains.
        // Matching case, neither occurrence spells "report".
        assertEquals(7, StringSearchKtKt.lastIndexOf2(text, "report", 12, true));
        assertEquals(0, StringSearchKtKt.lastIndexOf2(text, "report", 6, true));
        assertEquals(-1, StringSearchKtKt.lastIndexOf2(text, "report", 12, false));
    }

    @Test
    public void splitCutsAtTheEarliestOfSeveralDelimitersTheFirstListedWinningAtOnePlace() {
        // At index 1 both "," and ", " match; "," is listed first and wins, which leaves " b". Two
        // adjacent commas yield an empty part.
        assertEquals(List.of("a", " b", "c", "", "d"), split("a, b;c,,d", false, 0, ",", ";", ", "));
        assertEquals(List.of("a", "b;c,,d"), split("a, b;c,,d", false, 0, ", "));
        assertEquals(List.of("1", "2", "3"), split("1x2X3", true, 0, "X"));
        assertEquals(List.of("1x2", "3"), split("1x2X3", false, 0, "X"));
    }

    @Test
    public void aLimitStopsSplittingAndLeavesTheRestWhole() {
        // Limit 2 gives at most two parts, the last holding the rest. Limit 1 does not split, and
        // the cases above use 0 without a cap.
        assertEquals(List.of("a", "b;c;d"), split("a;b;c;d", false, 2, ";"));
        assertEquals(List.of("a;b;c;d"), split("a;b;c;d", false, 1, ";"));
    }
}
