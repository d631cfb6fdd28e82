/*
 * Checks that PiecesCombineInvoker.combine turns comma-separated start-end ranges into sorted,
 * merged ranges. For example, 400 and 401 touch and join, while 50 and 52 leave 51 uncovered and
 * stay apart.
 */
package com.velvovik.nativelib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PiecesCombineInvokerTest {
    @Test
    public void overlappingAndTouchingRangesMergeInOrderAndGapsStay() {
        assertEquals("100-250,300-500", PiecesCombineInvoker.combine("300-400,100-200,150-250,401-500"));
        assertEquals("0-50,52-60", PiecesCombineInvoker.combine("52-60,0-50,10-20"));
    }

    @Test
    public void malformedPiecesAreSkippedAndAReversedRangeTurnedRound() {
        assertEquals("5-9", PiecesCombineInvoker.combine("x-1,9-5,,7"));
        assertEquals("", PiecesCombineInvoker.combine("abc"));
        assertEquals("", PiecesCombineInvoker.combine(null));
    }
}
