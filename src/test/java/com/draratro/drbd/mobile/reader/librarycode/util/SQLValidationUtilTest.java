/*
 * Checks which strings checkSQLInjection flags: quote breakouts, stacked statements, comment
 * markers and UNION queries return true, while null and book paths holding an apostrophe, a
 * hyphen, a semicolon or the word Select return false.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SQLValidationUtilTest {

    @Test
    public void flagsValuesThatBreakOutOfAQuery() {
        assertTrue(SQLValidationUtil.checkSQLInjection("x' OR '1'='1"));
        assertTrue(SQLValidationUtil.checkSQLInjection("a.epub'; DROP TABLE books"));
        assertTrue(SQLValidationUtil.checkSQLInjection("a.epub'--"));
        assertTrue(SQLValidationUtil.checkSQLInjection("1 UNION SELECT * FROM annotations"));
        assertTrue(SQLValidationUtil.checkSQLInjection("a /* b"));
    }

    @Test
    public void passesOrdinaryBookPaths() {
        assertFalse(SQLValidationUtil.checkSQLInjection(null));
        // A lone apostrophe passes, unlike a quote followed by OR or by a comment marker above.
        assertFalse(SQLValidationUtil.checkSQLInjection("Reader/Dropbox/Alice's Adventures - Deleted Scenes.epub"));
        assertFalse(SQLValidationUtil.checkSQLInjection("Reader/Select Poems; Updated Edition.pdf"));
    }
}
