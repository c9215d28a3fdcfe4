/*
 * Simple holder for an EPUB's store id and entitlement id, both null until set. EpubPropertiesFile
 * fills it from an archive and writes it back.
 */
package com.draratro.drbd.reader.java.epub;

public final class EpubProperties {
    private String storeId;
    private String entitlementId;

    public EpubProperties() {

    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getEntitlementId() {
        return entitlementId;
    }

    public void setEntitlementId(String entitlementId) {
        this.entitlementId = entitlementId;
    }

    /**
     * The entitlement id is printed before the store id, for example "EpubProperties(e1:s1)", and
     * an unset field prints as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EpubProperties(");
        sb.append(entitlementId);
        sb.append(":");
        sb.append(storeId);
        sb.append(")");
        return sb.toString();
    }
}
