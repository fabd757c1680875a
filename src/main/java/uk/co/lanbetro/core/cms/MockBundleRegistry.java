/*
 * A BundleRegistry that keeps its data only in memory. Because load and save do nothing, hashes
 * and the last-modified date last only as long as this object. It reports no bundle as new and
 * treats a bundle as changed whenever its hash is missing or differs.
 */
package uk.co.lanbetro.core.cms;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bundle registry that is never persisted.
 */

public class MockBundleRegistry implements BundleRegistry {

    private Map<String, String> mRegistry = new HashMap<>();
    private Date mLastModifiedDate;

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }

    @Override
    public boolean isFirstUpdateRequired() {
        // As we don't persist the data there's no need to do a first update.
        return false;
    }

    @Override
    public boolean isUpdateRequired(Date lastModified) {
        // Example: with nothing stored, any date returns true. After updateLastModifiedDate(d), an
        // equal date returns false.
        return mLastModifiedDate == null || !mLastModifiedDate.equals(lastModified);
    }

    @Override
    public void updateLastModifiedDate(Date lastModified) {
        mLastModifiedDate = lastModified;
    }

    @Override
    public boolean isBundleNew(String identifier) {
        // Returns false even for identifiers that were never registered.
        return false;
    }

    @Override
    public void registerBundle(String identifier, String hash) {
        mRegistry.put(identifier, hash);
    }

    @Override
    public void clear() {
        mRegistry.clear();
    }

    @Override
    public boolean hasBundleChanged(String identifier, String hash) {
        String registeredHash = mRegistry.get(identifier);
        if (registeredHash == null) {
            // An identifier that has never been registered counts as changed.
            return true;
        }

        return !registeredHash.equals(hash);
    }
}
