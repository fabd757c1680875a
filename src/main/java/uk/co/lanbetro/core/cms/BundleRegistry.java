package uk.co.lanbetro.core.cms;

import java.util.Date;

/**
 * Records which bundle versions are installed and when the data was last updated.
 */
public interface BundleRegistry {

    void load();

    void save();

    void clear();

    void registerBundle(String identifier, String hash);

    boolean hasBundleChanged(String identifier, String hash);

    boolean isBundleNew(String identifier);

    void updateLastModifiedDate(Date lastModified);

    boolean isUpdateRequired(Date lastModified);

    boolean isFirstUpdateRequired();
}
