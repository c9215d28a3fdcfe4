package org.zennevex.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zennevex.base.ByteArray;
import org.zennevex.base.BytePointer;
import org.zennevex.base.ByteVector;
import org.zennevex.core.data.property;
import org.zennevex.core.data.rectangle;
import org.zennevex.core.errors;
import org.zennevex.core.errors$error;
import org.zennevex.core.io.caps;
import org.zennevex.core.utility.file_stream;
import org.zennevex.core.utility.texture_surface;

/**
 * The engine calls in the order the reading code makes them: creator, document, navigator, view,
 * location, texture surface.
 */
public class DocumentEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() {
        System.loadLibrary("readercore");
    }

    private Idocument open(file_stream stream) throws Exception {
        Idocument document = document_creator.instance().create_document("application/epub+zip");
        assertTrue(document.open(stream));
        stream.setInstancePointer(stream.getInstancePointer(), true);
        return document;
    }

    /** 2600 bytes: three pages, with "needle" on the second. */
    private file_stream book() throws Exception {
        byte[] text = new byte[2600];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) (i % 8 == 7 ? ' ' : 'a' + i % 7);
        System.arraycopy("needle".getBytes("US-ASCII"), 0, text, 1500, 6);
        File f = tmp.newFile("book.epub");
        Files.write(f.toPath(), text);
        return new file_stream(f.getPath(), caps.C_READ.getValue());
    }

    @Test
    public void pagesForwardAndBackAndComesBackToASavedLocation() throws Exception {
        file_stream stream = book();
        Idocument document = open(stream);
        Inavigator navigator = document.make_navigator(new layout(new rectangle(0, 0, 600, 800), 160, 100, "", false), null);
        Iview first = navigator.make_view();
        assertTrue(first.is_first_view());
        assertNull(first.next(-1));

        Iview second = first.next(1);
        property page = new property();
        second.get_property(page, "page", 0);
        assertEquals("1", page.getvalue());
        Iview third = second.next(1);
        assertTrue(third.is_last_view());
        assertNull(third.next(1));
        assertTrue(third.next(-2).is_first_view());

        Ilocation saved = second.begin();
        ByteVector vector = new ByteVector();
        document.serialize(vector, saved);
        byte[] bytes = ByteArray.byteArray(vector);
        Ilocation back = document.deserialize(ByteArray.byteVector(bytes));
        assertEquals(0, back.compare(saved));
        assertEquals(1, saved.compare(first.begin()));
        assertTrue(navigator.go(back));
        assertEquals(1.0, navigator.make_view().begin().page_position(), 0);
        assertNull(document.deserialize(ByteArray.byteVector("elsewhere".getBytes("US-ASCII"))));

        Ispan found = document.find("NEEDLE", document.begin(), document.end(), true);
        assertEquals("needle", found.text());
        assertEquals(1.0, Math.floor(found.begin().page_position()), 0);
        assertNull(document.find("needle", found.end(), document.end(), false));
        document.release();
        stream.release();
    }

    @Test
    public void rendersAPlainPageOfTheSizeAsked() throws Exception {
        file_stream stream = book();
        Idocument document = open(stream);
        Iview view = document.make_navigator(new layout(new rectangle(0, 0, 300, 400), 160, 100, "", false), null).make_view();
        int size = texture_surface.get_buffer_size_needed(150, 200, pixelLayout.PL_RGBA, true);
        assertEquals(150 * 200 * 4, size);
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        texture_surface surface = new texture_surface(new BytePointer(buffer), size, 150, 200, pixelLayout.PL_RGBA, true);
        assertTrue(view.render(surface));
        assertEquals(150, surface.get_content_width());
        assertEquals(200, surface.get_content_height());
        // white paper at the corner, opaque grey text blocks on the page
        assertEquals(-1, buffer.getInt(0));
        int grey = 0;
        for (int i = 0; i < size; i += 4)
            if (buffer.getInt(i) == 0x606060ff)
                grey++;
        assertTrue(grey > 0);
        surface.delete();
        document.release();
        stream.release();
    }

    @Test
    public void anUnreadableFileLeavesAnError() throws Exception {
        errors.clear();
        File empty = tmp.newFile("empty.epub");
        file_stream stream = new file_stream(empty.getPath(), caps.C_READ.getValue());
        Idocument document = document_creator.instance().create_document("application/epub+zip");
        assertFalse(document.open(stream));
        assertTrue(errors.exist());
        errors$error e = new errors$error(0, "");
        errors.pop(e);
        assertEquals(error.E_BAD_STREAM.getValue(), e.getcode());
        assertFalse(errors.exist());
        assertNotNull(e.getmessage());
    }
}
