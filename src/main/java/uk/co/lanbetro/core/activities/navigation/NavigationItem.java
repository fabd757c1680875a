/*
 * Describes one entry of a navigation menu: a heading, an action that opens a fragment class or
 * runs a Runnable, or a closest-place entry that carries only user data. The title comes from a
 * string resource when one is set, otherwise from a literal string. The optional Bundle carries
 * the fragment's arguments and can also limit which content themes the entry appears in. The menu
 * item id starts at 0 and is filled in later by NavigationMenuBuilder through setMenuItemId, once
 * the item has been placed in a menu.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

public class NavigationItem {
    /**
     * Stays 0 until a menu is built; NavigationMenuBuilder numbers action items from 1, so 0 means
     * the item has not been placed in a menu.
     */
    private int mMenuItemId;

    public enum NavigationItemType {
        HEADING,
        ACTION,
        CLOSEST_PLACE
    }
    private NavigationItemType mType;
    private String mTitleString;
    /**
     * 0 means no resource, and getTitleString then falls back to mTitleString.
     */
    private int mTitleResource;
    private int mIconResource;
    private Class<? extends Fragment> mFragmentClass;
    private Runnable mRunnable;
    private Bundle mBundle;
    public boolean mIsDefault;
    private Object mUserData;

    public final static String BUNDLE_UNAVAILABLE = "UNAVAILABLE";
    /**
     * Bundle key for a string array list of theme names; isAvailableForContentTheme reads it.
     */
    public final static String BUNDLE_CONTENT_THEMES = "CONTENT_THEMES";


    /**
     * Sets only the type and user data, so the title, icon and fragment class stay unset and
     * getTitleString returns null.
     */
    public NavigationItem(NavigationItemType type, Object userData)
    {
        this.mType = type;
        this.mUserData = userData;
    }

    public NavigationItem(int titleResource, int iconResource, Class<? extends Fragment> fragmentClass, Bundle bundle)
    {
        this.mType = NavigationItemType.ACTION;
        this.mTitleResource = titleResource;
        this.mIconResource = iconResource;
        this.mFragmentClass = fragmentClass;
        this.mBundle = bundle;
    }
    /**
     * Builds a heading; NavigationMenuBuilder turns each heading into a submenu.
     */
    public NavigationItem(String title)
    {
        this(NavigationItemType.HEADING, null);
        mTitleString = title;
    }
    public NavigationItem(String title, int iconResource, Class<?> fragmentClass, Bundle bundle, boolean isDefault)
    {
        this.mType = NavigationItemType.ACTION;
        this.mTitleString = title;
        this.mIconResource = iconResource;
        this.mFragmentClass = (Class<? extends Fragment>) fragmentClass;
        this.mBundle = bundle;
        this.mIsDefault = isDefault;
    }

    /**
     * Action that runs a Runnable instead of opening a fragment, so getFragmentClass returns null
     * for it.
     */
    public NavigationItem(String title, int iconResource, boolean isDefault, Runnable runnable, Bundle bundle)
    {
        this.mType = NavigationItemType.ACTION;
        this.mTitleString = title;
        this.mIconResource = iconResource;
        this.mIsDefault = isDefault;
        this.mRunnable = runnable;
        this.mBundle = bundle;
    }

    /**
     * The Context is used only when a resource id is set.
     */
    public String getTitleString(Context context) {
        if (mTitleResource != 0) {
            return context.getString(mTitleResource);
        } else {
            return mTitleString;
        }
    }

    /**
     * With no bundle, or with a bundle that has no theme list, the item is available everywhere;
     * otherwise it is available only for listed themes. For example, with a list of ["dark"], a
     * check for "light" returns false.
     */
    public boolean isAvailableForContentTheme(String checkThemeName) {
        if (mBundle == null) {
            return true;
        }
        List<String> contentThemes = mBundle.getStringArrayList(BUNDLE_CONTENT_THEMES);
        // This is equivalent to contentThemes == null || contentThemes.contains(checkThemeName).
        return (contentThemes != null && !contentThemes.contains(checkThemeName)) ? false : true;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return mFragmentClass;
    }

    public int getIconResource() {
        return mIconResource;
    }

    public boolean getIsDefault() {
        return mIsDefault;
    }

    public int getMenuItemId() {
        return mMenuItemId;
    }

    public Runnable getRunnable() {
        return mRunnable;
    }

    public int getTitleResource() {
        return mTitleResource;
    }

    public NavigationItemType getType() {
        return mType;
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }
    public void setMenuItemId(int mMenuItemId) {
        this.mMenuItemId = mMenuItemId;
    }

}
