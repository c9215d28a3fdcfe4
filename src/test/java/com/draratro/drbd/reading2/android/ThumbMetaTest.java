/*
 * Checks, under Robolectric with native graphics, that ThumbMeta takes comic metadata from a CBZ
 * file name and draws thumbnails for CBZ and EPUB books. Each test builds its books with
 * ReadingTestBooks inside a temporary folder, after the native engine library has been loaded once
 * for the class.
 */
package com.draratro.drbd.reading2.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Metadata and thumbnails that the library takes from books before they are opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbMetaTest {

    /**
     * JUnit gives each test a fresh folder root and deletes it afterwards, so books with the same
     * name in different tests do not collide.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs once before any test and must be static; it loads the native library before any
     * ThumbMeta call.
     */
    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary("readercore");
    }

    @Test
    public void comicMetadataComesFromTheFileName() throws Exception {
        File book = ReadingTestBooks.comic(folder.getRoot(), "[Jane Doe] Moon.cbz", 2, 40, 60);
        ThumbMeta$Metadata metadata = ThumbMeta.metadata(book.getPath(), "application/x-cbz", null);
        assertEquals("Jane Doe", metadata.getElementAtIndex("dc:creator", 0));
        // The title keeps the space that follows the closing bracket, so "[Jane Doe] Moon.cbz"
        // yields " Moon".
        assertEquals(" Moon", metadata.getElementAtIndex("dc:title", 0));
        assertEquals("comic", metadata.getElementAtIndex("sony:dataType", 0));

        File plain = ReadingTestBooks.comic(folder.getRoot(), "plain.cbz", 1, 40, 60);
        metadata = ThumbMeta.metadata(plain.getPath(), "application/x-cbz", null);
        // Without a bracketed prefix, the creator falls back to this fixed text and the title is
        // the file name without ".cbz".
        assertEquals("Unknown Creator", metadata.getElementAtIndex("dc:creator", 0));
        assertEquals("plain", metadata.getElementAtIndex("dc:title", 0));
    }

    @Test
    public void thumbnailsOfComicAndEpub() throws Exception {
        File comic = ReadingTestBooks.comic(folder.getRoot(), "book.cbz", 3, 200, 300);
        Bitmap thumb = ThumbMeta.thumbnail(null, comic.getPath(), "application/x-cbz", 600, 800, 160, 12, 50, 75, null, null);
        // The 200x300 page comes back as a 50x75 bitmap, matching the last two integer arguments.
        assertEquals(50, thumb.getWidth());
        assertEquals(75, thumb.getHeight());

        // a first page that already has the fitted size is the thumbnail itself, still usable
        File fitted = ReadingTestBooks.comic(folder.getRoot(), "fitted.cbz", 1, 50, 75);
        thumb = ThumbMeta.thumbnail(null, fitted.getPath(), "application/x-cbz", 600, 800, 160, 12, 50, 75, null, null);
        assertFalse(thumb.isRecycled());

        File epub = ReadingTestBooks.epub(folder.getRoot(), "book.epub", "2.0", "", "", "Cover text.");
        thumb = ThumbMeta.thumbnail(null, epub.getPath(), "application/epub+zip", 600, 800, 160, 12, 50, 75, null, null);
        assertNotNull(thumb);
        assertEquals(50, thumb.getWidth());
        assertEquals(75, thumb.getHeight());

        // A path to a file that does not exist gives null rather than throwing.
        assertNull(ThumbMeta.thumbnail(null, new File(folder.getRoot(), "gone.cbz").getPath(), "application/x-cbz",
                600, 800, 160, 12, 50, 75, null, null));
    }
}
