/*
 * Picks the IDocument implementation for a document type and version, giving each new document
 * both the wrapper type and the inner type; loadDocument reaches it through setDocumentType before
 * opening.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;
import com.draratro.drbd.reading2.android.interfaces.IDocument;

public class DocumentFactory {
    public static IDocument create(final ReadingEnums.DocumentType wrapperType, final ReadingEnums.DocumentType type, final int version) {
        IDocument result;

        switch (type) {
            case CBZ:
                result = new CBDocument(wrapperType, type);
                break;
            case EPUB:
                // Only version 3 EPUBs get Epub3Document; any other version shares the PDF class.
                if (version == 3) {
                    result = new Epub3Document(wrapperType, type);
                } else {
                    result = new RMSDKDocument(wrapperType, type);
                }
                break;
            case PDF:
                result = new RMSDKDocument(wrapperType, type);
                break;
            case DOTBOOK:
            case XMDF:
                result = new FSKDocument(wrapperType, type);
                break;
            // Types without a case throw here, so the result is never null.
            default:
                throw new UnsupportedOperationException();
        }
        return result;
    }
}
