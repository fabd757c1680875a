/*
 * Fills an Android Menu from a list of NavigationItems and styles each title with theme fonts,
 * sizes and colours. Each heading opens a new submenu, and the action items that follow it go into
 * the latest submenu with sequential ids starting at 1. Each id is written back to its item
 * through setMenuItemId. build returns the id of the item to mark as selected. The header colour
 * setters only take effect if they are called before build, because the colours are read only
 * while spans are created.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.theme.CustomTypefaceSpan;
import uk.co.lanbetro.core.theme.Theme;

public class NavigationMenuBuilder {
    private final Context mContext;
    private final Menu mMenu;
    private final List<NavigationItem> mItems;

    private final int mHeaderTextSize;
    private final Typeface mHeaderTypeface;
    /**
     * Header colours are not final so the setters can replace the theme values before build runs.
     */
    private int mHeaderTextColor;
    private int mHeaderBackgroundColor;

    private final Typeface mItemTypeface;
    private final int mItemTextSize;
    private final int mItemTextColor;
    /**
     * When the theme flag is set, build appends a blank, disabled item at the end of the last
     * submenu.
     */
    private boolean mBottomSpace;

    public NavigationMenuBuilder(Context context, Menu menu, List<NavigationItem> items)
    {
        mMenu = menu;
        mItems = items;
        mContext = context;

        mHeaderTypeface = Theme.getInstance().getTypeface(context, "menu.ui_header_text_font");
        mHeaderTextSize = Theme.getInstance().getFontSizeSp(context, "menu.ui_header_text_font");
        mHeaderTextColor = Theme.getInstance().getColor("menu.ui_header_text_color");
        // ARGB value 0 is fully transparent, so by default headers get no visible background.
        mHeaderBackgroundColor = 0; // Transparent

        mItemTypeface = Theme.getInstance().getTypeface(context, "menu.ui_item_text_font");
        mItemTextColor = Theme.getInstance().getColor("menu.ui_item_text_color");
        mItemTextSize = Theme.getInstance().getFontSizeSp(context, "menu.ui_item_text_font");

        mBottomSpace = Theme.getInstance().getBoolean("modules.page.nxaudioplayer");
    }

    /**
     * Returns the id of the last action item that is either the given default or flagged as
     * default, and 0 if none match. For example, with heading, A and B (flagged), A gets id 1 and
     * B gets id 2, so the method returns 2. Because later matches overwrite earlier ones, the last
     * match wins.
     */
    public int build(NavigationItem defaultItem) {
        int selectedId = 0;
        // Ids start at 1 so that a return value of 0 can mean that nothing is selected.
        int currentMenuId = 1;
        SubMenu currentGroup = null;
        for(NavigationItem item : mItems) {
            switch(item.getType())
            {
                case HEADING:
                    Spannable headerString = new SpannableString( item.getTitleString(mContext));
                    headerString.setSpan(new ForegroundColorSpan(mHeaderTextColor), 0, headerString.length(), 0);
                    headerString.setSpan(new BackgroundColorSpan(mHeaderBackgroundColor), 0, headerString.length(), 0);
                    headerString.setSpan(new AbsoluteSizeSpan(mHeaderTextSize, false), 0, headerString.length(), 0);
                    headerString.setSpan(new CustomTypefaceSpan(mHeaderTypeface), 0, headerString.length(), 0);
                    // Later ACTION items are added into this submenu until the next heading
                    // replaces it.
                    currentGroup = mMenu.addSubMenu(R.id.menu_group, 0, 0, headerString);
                    break;
                case ACTION:
                    // Actions that come before any heading are skipped: they get no id and use up
                    // no number. CLOSEST_PLACE items have no case here and are skipped as well.
                    if (currentGroup != null) {
                        if (item == defaultItem || item.getIsDefault()) {
                            selectedId = currentMenuId;
                        }
                        Spannable itemString = new SpannableString(item.getTitleString(mContext));
                        itemString.setSpan(new ForegroundColorSpan(mItemTextColor), 0, itemString.length(), 0);
                        itemString.setSpan(new AbsoluteSizeSpan(mItemTextSize, false), 0, itemString.length(), 0);
                        itemString.setSpan(new CustomTypefaceSpan(mItemTypeface), 0, itemString.length(), 0);
                        addMenuItem(currentGroup, currentMenuId, itemString, item.getIconResource());
                        // Store the menu item ID
                        item.setMenuItemId(currentMenuId);
                        // Increment for the next item
                        currentMenuId += 1;
                    }
                    break;
            };
        }
        // The spacer takes the next unused id, is not linked to any item, and is disabled so it
        // cannot be selected. It is added only if at least one heading exists.
        if (mBottomSpace && currentGroup != null) {
            MenuItem disabledBottom = addMenuItem(currentGroup, currentMenuId, "", 0);
            disabledBottom.setEnabled(false);
        }
        return selectedId;
    }

    private MenuItem addMenuItem(Menu menu, int id, CharSequence title, int iconResource) {
        // Every item shares the R.id.menu_group group and is checkable, so the item whose id build
        // returns can be shown as checked.
        MenuItem menuItem = menu.add(R.id.menu_group,id, 0, title);
        menuItem.setIcon(iconResource);
        menuItem.setCheckable(true);
        return menuItem;
    }

    /**
     * Only headings created by a later build call use the new colour.
     */
    public void setHeaderBackgroundColor(int color) {
        mHeaderBackgroundColor = color;
    }

    public void setHeaderTextColor(int headerTextColor) {
        mHeaderTextColor = headerTextColor;
    }

}
