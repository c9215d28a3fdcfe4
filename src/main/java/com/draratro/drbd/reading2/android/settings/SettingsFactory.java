/*
 * Maps a DocumentType to a new instance of the matching Settings subclass, whose constructor fills
 * in that type's defaults.
 */
package com.draratro.drbd.reading2.android.settings;

import com.draratro.drbd.reading2.android.ReadingEnums.DocumentType;

public abstract class SettingsFactory
{
    public static Settings createSettings(DocumentType documentType)
    {
        Settings settings;

        // A null documentType makes the switch throw NullPointerException; UNKNOWN and any other
        // unlisted constant throw UnsupportedOperationException.
        switch (documentType)
        {
            case EPUB:
                settings = new EPUBSettings();
                break;
            case PDF:
                settings = new PDFSettings();
                break;
            case XMDF:
                settings = new XMDFSettings();
                break;
            case DOTBOOK:
                settings = new DotbookSettings();
                break;
            case CBZ:
                settings = new CBSettings();
                break;
            default:
                throw new UnsupportedOperationException("Unknown document type");
        }

        return settings;
    }
}
