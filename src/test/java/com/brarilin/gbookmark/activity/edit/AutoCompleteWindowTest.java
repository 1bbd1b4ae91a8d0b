/*
 * Checks how TextReplacer takes the last entry of a comma- or newline-separated label list,
 * suggests labels that match it under each completion mode, and writes a chosen label back in
 * place of that entry. suggest() sets the mode, feeds the input, and asks for suggestions from
 * LABELS only when the input is accepted; it then sorts them so the assertions do not depend on
 * set order.
 */
package com.brarilin.gbookmark.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteWindowTest {
    /**
     * The labels differ only by case ("tech", "Technology") or by where "te" sits ("biotech"
     * contains it but does not start with it), so each mode's matching rule shows in which labels
     * it returns.
     */
    private static final Set<String> LABELS = Set.of("tech", "Technology", "biotech", "news", "");

    private static List<String> suggest(int mode, String input) {
        AutoCompleteWindow.TextReplacer replacer = new AutoCompleteWindow.TextReplacer();
        replacer.mCompleteMode = mode;
        ArrayList<String> result = new ArrayList<>();
        if (replacer.receiveInputText(input)) replacer.createSuggestion(result, LABELS);
        // Natural String order puts uppercase first, which is why "Technology" comes before "tech"
        // in the expected lists.
        result.sort(null);
        return result;
    }

    @Test
    public void completionModesMatchTheLastEntryIgnoringCase() {
        // Mode 0 matches the start of a label ignoring case, so "TE" finds "tech" and "Technology"
        // but not "biotech". Mode 1 matches anywhere, so it adds "biotech". Mode -1, a one-letter
        // entry, and an empty entry all give no suggestions.
        assertEquals(List.of("Technology", "tech"), suggest(0, "news, TE"));
        assertEquals(List.of("Technology", "biotech", "tech"), suggest(1, "news, te"));
        assertEquals(List.of(), suggest(-1, "news, te"));
        assertEquals(List.of(), suggest(1, "news, t"));
        assertEquals(List.of(), suggest(1, "news, "));
        // A newline separates entries as well as a comma, so only "ne" is matched.
        assertEquals(List.of("news"), suggest(0, "tech\nne"));
    }

    @Test
    public void completionReplacesTheLastEntryAndAddsASeparator() {
        AutoCompleteWindow.TextReplacer replacer = new AutoCompleteWindow.TextReplacer();
        assertTrue(replacer.receiveInputText("news, tec"));
        assertEquals("news, tech, ", replacer.createCompleteResult("tech"));
        assertTrue(replacer.receiveInputText("news, co"));
        // The label goes in literally: "$" and "\" are not read as replacement syntax.
        assertEquals("news, C$1\\, ", replacer.createCompleteResult("C$1\\"));
        // Input that already ends with a separator is rejected, so there is no entry to complete.
        assertFalse(replacer.receiveInputText("news, tech, "));
    }
}
