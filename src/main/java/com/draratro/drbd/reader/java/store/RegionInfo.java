package com.draratro.drbd.reader.java.store;

/**
 * An interface for providing information about the reader store or region to which a reader belongs. 
 */
public interface RegionInfo {
    /**
     * Is this reader part of USCA region? 
     * @return boolean indicating if this reader belongs to USCA region.
     */
    public boolean isUsca();

    /**
     * Is this reader part of EU region? 
     * @return boolean indicating if this reader belongs to EU region.
     */
    public boolean isEu();

    /**
     * Is this reader part of Japan region? 
     * @return boolean indicating if this reader belongs to Japan region.
     */
    public boolean isJapan();

    /**
     * Does this reader's region have a store? (No store without a parent region.)
     */
    public boolean isStoreAvailable();

    public boolean isStoreEnabled();

    /**
     * Is this the Japan store reader (XMDF and dotbook, right-to-left, store page margins)?
     */
    public boolean isStoreReader();

    /**
     * Are reading positions and bookmarks sent as URL-safe Base64? The Marlin (Japan) stores keep
     * binary positions.
     */
    public boolean usesBase64Positions();

    public boolean usesEncodedPositions();

    public boolean isPositionBase64Encoded();

    /**
     * Is the library keyed by entitlement and store ids, as the service does for EU downloads?
     */
    public boolean isEntitlementStore();

    public boolean usesEntitlementIdAsBookId();

    public boolean supportsEntitlements();

    public boolean needsEntitlementInfo();

    public boolean usesDetailedEntitlements();

    public boolean usesDefaultStoreId();

    /**
     * Were store and entitlement ids written into the installed EPUB files?
     */
    public boolean isSharedInstall();

    public boolean isCombo();

    /**
     * Japanese store conventions: author sort keys, line heights, AM/PM before the time, logo,
     * EPUB 3, genres.
     */
    public boolean useAuthorSorter();

    public boolean useAlternateLineHeights();

    public boolean usesAmPmPrefix();

    public boolean isPartnerStore();

    public boolean isShareRestricted();

    public boolean isUriConversionDisabled();

    public boolean isEpub3Supported();

    public boolean isGenreMetadataSupported();

    public boolean isDark();

    /**
     * Can the reader switch between the countries of the region list?
     */
    public boolean isMultiRegion();
}
