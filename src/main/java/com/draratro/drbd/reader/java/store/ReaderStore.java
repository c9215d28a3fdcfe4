/*
 * Lists the reader stores, each with the DRM type and Marlin mode that DrmManager.initialize
 * copies, and answers every RegionInfo query by comparing itself with the constants. EU alone
 * turns on the entitlement flags, the two Japan constants turn on the Japanese-store and position
 * flags, only JAPAN_OFFLINE is a combo, and isMultiRegion is the negation of isJapan. NONE and
 * USCA differ only in isUsca and the two store-availability checks.
 */
package com.draratro.drbd.reader.java.store;

import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.java.drm.MarlinMode;

/**
 * The reader store for the current reader. <br>
 * Determined at runtime.
 */
public enum ReaderStore implements RegionInfo {

    /**
     * ReaderAppInfo.initialize picks NONE only when the package is not a Japan package and the
     * parent region is null or empty; the ACS4 stores all use MarlinMode.NONE.
     */
    NONE(DrmType.ACS4, MarlinMode.NONE),
    USCA(DrmType.ACS4, MarlinMode.NONE),
    EU(DrmType.ACS4, MarlinMode.NONE),
    /**
     * Chosen from the package suffix alone, whatever the parent region: a name ending in .jp gives
     * JAPAN_ONLINE and one ending in .ja gives JAPAN_OFFLINE.
     */
    JAPAN_ONLINE(DrmType.MARLIN, MarlinMode.MARLIN_ONLINE),
    JAPAN_OFFLINE(DrmType.MARLIN, MarlinMode.MARLIN_OFFLINE);    

    /**
     * No constant maps to DrmType.UNKNOWN, so after DrmManager.initialize its drmType is never
     * UNKNOWN, and that is what makes later initialize calls have no effect.
     */
    final private DrmType drmType;
    final private MarlinMode marlinMode;

    private ReaderStore(DrmType drmType, MarlinMode marlinMode) {
        this.drmType = drmType;
        this.marlinMode = marlinMode;
    }
    
    @Override
    public final boolean isUsca() {
        return this == USCA;
    }

    @Override
    public final boolean isEu() {
        return this == EU;
    }

    @Override
    public final boolean isJapan() {
        return this == JAPAN_ONLINE || this == JAPAN_OFFLINE;
    }
    
    @Override
    public final boolean isStoreAvailable() {
        return this != NONE;
    }

    @Override
    public final boolean isStoreEnabled() {
        return this != NONE;
    }

    /**
     * The Japan-only flags from here on delegate to isJapan, so a new Marlin store needs only
     * isJapan changed.
     */
    @Override
    public final boolean isStoreReader() {
        return isJapan();
    }

    @Override
    public final boolean usesBase64Positions() {
        return isJapan();
    }

    @Override
    public final boolean usesEncodedPositions() {
        return isJapan();
    }

    @Override
    public final boolean isPositionBase64Encoded() {
        return isJapan();
    }

    /**
     * The entitlement flags compare with EU directly instead of calling isEu, so a new entitlement
     * store needs each of them changed.
     */
    @Override
    public final boolean isEntitlementStore() {
        return this == EU;
    }

    @Override
    public final boolean usesEntitlementIdAsBookId() {
        return this == EU;
    }

    @Override
    public final boolean supportsEntitlements() {
        return this == EU;
    }

    @Override
    public final boolean needsEntitlementInfo() {
        return this == EU;
    }

    @Override
    public final boolean usesDetailedEntitlements() {
        return this == EU;
    }

    @Override
    public final boolean usesDefaultStoreId() {
        return this == EU;
    }

    @Override
    public final boolean isSharedInstall() {
        return this == EU;
    }

    @Override
    public final boolean isCombo() {
        // The offline Marlin store is the Sony Tablet (ST) build, which brings its own preload.
        return this == JAPAN_OFFLINE;
    }

    @Override
    public final boolean useAuthorSorter() {
        return isJapan();
    }

    @Override
    public final boolean useAlternateLineHeights() {
        return isJapan();
    }

    @Override
    public final boolean usesAmPmPrefix() {
        return isJapan();
    }

    @Override
    public final boolean isPartnerStore() {
        return isJapan();
    }

    @Override
    public final boolean isShareRestricted() {
        return isJapan();
    }

    @Override
    public final boolean isUriConversionDisabled() {
        return isJapan();
    }

    @Override
    public final boolean isEpub3Supported() {
        return isJapan();
    }

    @Override
    public final boolean isGenreMetadataSupported() {
        return isJapan();
    }

    @Override
    public final boolean isDark() {
        return isJapan();
    }

    @Override
    public final boolean isMultiRegion() {
        // The Japan packages are fixed to the JP region.
        return !isJapan();
    }

    /**
     * Gets the DRM type for this reader store.
     * @return the DRM type for this reader store.
     */
    public final DrmType getDrmType() {
        return drmType;
    }

    /**
     * Gets the Marlin mode for this reader store.
     * @return the Marlin mode for this reader store.
     */
    public final MarlinMode getMarlinMode() {
        return marlinMode;
    }

}
