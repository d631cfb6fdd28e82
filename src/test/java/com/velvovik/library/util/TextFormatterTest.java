/*
 * Tests TextFormatter's file-name checks and its search highlighting. It covers which characters
 * make a name special, which dot-only or dot-ending names are invalid, and how matches are
 * coloured in a SpannableStringBuilder. The highlight test resolves both colour resources itself,
 * so each span can be labelled by the colour it carries.
 */
package com.velvovik.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.velvovik.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextFormatterTest {
    @Test
    public void aNameWithAnyOfTheNineReservedCharactersIsSpecial() {
        for (char c : "\\/:*?\"<>|".toCharArray()) {
            assertTrue("with " + c, TextFormatter.containsSpecialChar("a" + c + "b"));
        }
        // Spaces, brackets, underscores, hyphens and dots do not count as special, and null is not
        // special either.
        assertFalse(TextFormatter.containsSpecialChar("report (v2)_final-1.pdf"));
        assertFalse(TextFormatter.containsSpecialChar(null));
    }

    @Test
    public void dotsAloneOrATrailingDotMakeAnInvalidName() {
        // " . " shows that spaces around the dots do not make the name valid.
        for (String name : new String[]{".", "..", "draft.", " . "}) {
            assertTrue("'" + name + "'", TextFormatter.isInvalidName(name));
        }
        // A dot inside the name or at its start is allowed, even two leading dots before other
        // text.
        for (String name : new String[]{"a.b", ".hidden", "..x"}) {
            assertFalse("'" + name + "'", TextFormatter.isInvalidName(name));
        }
    }

    @Test
    public void everyMatchInTheNameIsHighlightedCaseIgnoredAndTheTailIsNotShown() {
        Context context = RuntimeEnvironment.getApplication();
        int normal = ContextCompat.getColor(context, R.color.color_0);
        int highlight = ContextCompat.getColor(context, R.color.color_blue);
        SpannableStringBuilder text = TextFormatter.getHighlightText(context, "Report report", " rep",
                "REP", R.color.color_0, R.color.color_blue);

        assertEquals("Report report", text.toString());
        List<String> spans = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Any other colour is labelled "?", so a failing list shows it.
            spans.add((span.getForegroundColor() == highlight ? "highlight " : span.getForegroundColor() == normal ? "normal " : "? ")
                    + text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // One normal span covers all 13 characters, and each case-insensitive "rep" match is
        // highlighted: "Rep" at 0-3 and "rep" at 7-10.
        assertEquals(List.of("normal 0-13", "highlight 0-3", "highlight 7-10"), spans);
    }
}
