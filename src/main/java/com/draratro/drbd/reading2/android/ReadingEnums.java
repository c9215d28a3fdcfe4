/*
 * Groups the enums for reader settings, layouts, and document and DRM types. Three of them map a
 * string to a constant by a linear scan over values(), falling back to None, UNKNOWN or Forever
 * when the input is null or nothing matches. PagesVisibleEnum pairs each constant with a page
 * count.
 */
package com.draratro.drbd.reading2.android;

import com.draratro.drbd.reading2.android.utils.FileNameUtils;

public final class ReadingEnums {

    public static enum ComicViewEnum {
        Normal, Zoomed
    }

    public static enum ContentLayoutEnum {
        Fixed, Reflow
    }

    public static enum ContentOrientationEnum {
        None, Landscape, Portrait
    }

    public static enum ContentSpreadEnum {
        Full, Double, Auto
    }

    public static enum DocumentConfiguration {
        Graphic, Text
    }

    /**
     * Each DRM type carries the mime type that identifies it. hasValidActivation passes ACS4's
     * mime type to create a DRM instance.
     */
    public static enum DRMType {
        ACS4("application/vnd.adobe.adept+xml"),
        Marlin("application/vnd.marlin.drm.actiontoken+xml"),     
        None("");

        /**
         * The match is exact and case-sensitive. A mime type that differs only in letter case, or
         * a null argument, yields None.
         */
        public static DRMType getTypeFromMime(final String mimeType) {
            DRMType ret = None;
            
            if (mimeType != null) {
                for (DRMType docType : DRMType.values()) {
                    if (docType.mimeType.equals(mimeType)) {
                        ret = docType;
                        break;
                    }
                }
            }

            return ret;
        }

        public final String getMimeType() {
            return mimeType;
        }

        private DRMType(final String mimeType) {
            this.mimeType = mimeType;
        }
        
        private String mimeType;
    }

    /**
     * Each document type pairs a file extension with a mime type. XMDF uses the extension zbf and
     * MNB uses mnh, so an extension does not always follow its constant's name.
     */
    public static enum DocumentType {
        EPUB("epub", "application/epub+zip"),
        PDF("pdf", "application/pdf"),
        XMDF("zbf", "application/xmdf"),        
        DOTBOOK("book", "application/x-dotbook"),
        MNB("mnh","application/vnd.sony.mnb"),
        CBZ("cbz","application/cbz"),
        UNKNOWN("","unknown");

        /**
         * Takes the extension from FileNameUtils.getFileExtension and compares it to each type's
         * extension ignoring case, so an extension of "PDF" gives PDF. A null file name, a null
         * extension or an unlisted extension gives UNKNOWN.
         */
        public static DocumentType getTypeFromFileName(final String filename) {
            DocumentType ret = UNKNOWN;
            
            if (filename != null) {
                final String extension = FileNameUtils.getFileExtension(filename);
                if (extension != null) {
                    for (DocumentType docType : DocumentType.values()) {
                        if (docType.fileExtension.equalsIgnoreCase(extension)) {
                            ret = docType;
                            break;
                        }
                    }
                }
            }

            return ret;
        }

        /**
         * Unlike the file-name lookup, this match is case-sensitive. A null or unlisted mime type
         * gives UNKNOWN.
         */
        public static DocumentType getTypeFromMime(final String mimeType) {
            DocumentType ret = UNKNOWN;
            
             if (mimeType != null) {
                for (DocumentType docType : DocumentType.values()) {
                    if (docType.mimeType.equals(mimeType)) {
                        ret = docType;
                        break;
                    }
                }
            }

            return ret;
        }

        public final String getFileExtension() {
            return fileExtension;
        }

        public final String getMimeType() {
            return mimeType;
        }

        private DocumentType(final String fileExtension, final String mimeType) {
            this.fileExtension = fileExtension;
            this.mimeType = mimeType;
        }
        
        private String fileExtension;
        private String mimeType;
    }

    public static enum LineHeightEnum {
        Tight, Default, Loose
    }

    public static enum MaskLifeTime {
    	Forever("Forever"), UntilClose("UntilClose");
    	
        /**
         * The comparison ignores case, so "untilclose" gives UntilClose. A null or unrecognised
         * string falls back to Forever rather than failing.
         */
        public static MaskLifeTime parseLifetime(final String strLifetime) {
            MaskLifeTime lifetime = Forever;
            
            if (strLifetime != null) {
                for (MaskLifeTime val : MaskLifeTime.values()) {
                    if (val.lifetimeName.equalsIgnoreCase(strLifetime)) {
                        lifetime = val;
                        break;
                    }
                }
            }

            return lifetime;
        }

        private MaskLifeTime(final String lifetimeName) {
            this.lifetimeName = lifetimeName;
        }
        
        private String lifetimeName;
    }

    public static enum MarginsEnum {
        Narrow, Default, Wide
    }

    public static enum PageFlowEnum {
        Auto, LeftToRight, RightToLeft
    }

    public static enum PageOrientationEnum {
        Horizontal, Vertical
    }

    public static enum PageShiftEnum {
        Off, On
    }

    public static enum PagesVisibleEnum {
        /**
         * Each constant carries the number of pages it shows, read through getValue: One gives 1
         * and Two gives 2.
         */
        One(1), Two(2);

        public final int getValue() {
            return value;
        }

        private PagesVisibleEnum(final int value) {
            this.value = value;
        }
        private final int value;
    };

    public static enum PageTransitionDirectionEnum {
        Horizontal, Vertical
    }

    public static enum PageTransitionEnum {
        None, Crossfade, PagePeel, Slide
    }

    public static enum ReadingModeEnum {
        Reading, Navigation, TextSelection, Zoom
    }

    public static enum ScreenOrientationEnum {
        Auto, Landscape, Portrait, LandscapeReverse, PortraitReverse
    }

    /**
     * Names the adjustable reader settings; the constants carry no values of their own.
     */
    public static enum SettingEnum {
        ComicView, FontScale, FontScaleArray, HighlightColor, PageFlow, PageMargins, PageOrientation, PageShift, PageTransition,
        PageTransitionDirection, PagesVisible, ScreenOrientation, SearchHighlightColor, LinkHighlightColor, SelectionColor,
        OrientationHint, SelectionStartHandleHorizontal, SelectionEndHandleHorizontal, SelectionStartHandleVertical, SelectionEndHandleVertical,
        SelectionMagnifierHorizontal, SelectionMagnifierVertical, TextAlignment, Margins, LineHeight, PageTheme
    }

    public static enum TextAlignmentEnum {
        Default, Left, Center, Right, Justify
    }

    public static enum TextOrientationEnum {
        Vertical, Horizontal, Mixed
    }

    public static enum TextType {
        Word, Character
    }

    public static enum TouchRegionEnum {
        Left, Middle, Right, Top, Bottom
    }
}
