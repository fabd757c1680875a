/*
 * A lazily created singleton that holds a parsed JSON theme, answers typed lookups by dotted key
 * paths, and applies the resulting colours, fonts and sizes to Android views. Every getter goes
 * through getData, which walks nested JSONObjects one key piece at a time. String values pass
 * through Localiser before use. A value written as {name} is a reference that getStringLookupValue
 * resolves, one level deep, in a named collection such as "colors" or "fonts". Undotted lookups
 * dereference mJson directly, so a configure method must run before them, and typefaces are built
 * once per resolved descriptor and kept in mMTypefaces.
 */
package uk.co.lanbetro.core.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.utils.AssetReader;
import uk.co.lanbetro.core.utils.ColorUtils;

public class Theme {

    /**
     * Set on the first getInstance call and returned to every later caller.
     */
    private static Theme mInstance;
    /**
     * Dotted key path for table row backgrounds, resolved through getData like any other key.
     */
    public static String TABLEROW_BACKGROUND = "general.ui_tablerow_background";
    /**
     * Cache keyed by resolved font descriptor, filled by getTypefaceFromDescriptor; nothing here
     * clears it, so entries survive a reconfigure.
     */
    private final Map<String, Typeface> mTypefaces = new HashMap<>();
    private SimpleDateFormat mDateFormatter;
    /**
     * Root of the theme; null until a configure method runs, then replaced whole on each call.
     */
    private JSONObject mJson;

    public static Theme getInstance() {
        if (mInstance == null) {
            mInstance = new Theme();
        }
        return mInstance;
    }

    /**
     * The pattern has no time zone field, so parsed times are read in the device's default zone.
     */
    private Theme() {
        mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
    }

    /**
     * The parse happens before the assignment, so malformed text throws JSONException and leaves
     * any previous theme in place.
     */
    public void configureFromFileInAssets(Context context, String filename) throws JSONException {
        String jsonFile = AssetReader.readFileAsString(context, filename);
        mJson = new JSONObject(jsonFile);
    }

    public void configureFromString(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    /**
     * Returns null when the key is missing, the value is not a string, or the translated text does
     * not match the formatter's pattern.
     */
    public Date getDate(String key) {
        String dateString = getString(key);
        if (dateString != null) {
            try {
                return mDateFormatter.parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Numbers, booleans and nested objects give null rather than their text; because the lookup is
     * not quiet, a missing dotted key also prints a stack trace.
     */
    public String getString(String key) {
        Object string = getData(key, false);
        if (string instanceof String) {
            return Localiser.INSTANCE.translate((String) string);
        } else {
            return null;
        }
    }

    /**
     * Same result as getString, but the quiet has check first means a missing key returns null
     * without logging.
     */
    public String getStringOrNull(String key) {
        if (!has(key)) {
            return null;
        }

        Object string = getData(key, false);
        if (string instanceof String) {
            return Localiser.INSTANCE.translate((String) string);
        } else {
            return null;
        }
    }

    /**
     * The value must be a JSON array: a missing key or any other type fails on the cast below. The
     * type argument is not used to check elements; strings are translated and everything else is
     * added as stored.
     */
    public <T> List<T> getList(String key, Class<T> type) {
        JSONArray array = (JSONArray) getData(key, false);
        List<T> list = new ArrayList<>();

        for (int index = 0; index < array.length(); index++) {
            try {
                Object object = array.get(index);

                if (object instanceof String) {
                    object = Localiser.INSTANCE.translate((String) object);
                }
                list.add((T) object);
            } catch (JSONException e) {
                return null;
            }
        }

        return list;
    }

    /**
     * Values are taken as stored and are not passed through Localiser; any entry whose value
     * cannot be read as a string is left out.
     */
    public Map<String, String> getStringDictionary(String key) {
        JSONObject jsonObject = (JSONObject) getData(key, false);
        Map<String, String> map = new HashMap<>();

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String string = keys.next();
            try {
                map.put(string, jsonObject.getString(string));
            } catch (JSONException e) {
                // Ignore
            }
        }

        return map;
    }

    /**
     * Resolves the value, follows a {name} reference into "colors", then adds a missing '#'.
     * Example: "{primary}" with colors.primary "FF0000" becomes "#FF0000". A missing key makes
     * getStringLookupValue fail on null, so callers check has first, as applyColorToView does.
     */
    public int getColor(String key) {
        String color = getString(key);
        color = getStringLookupValue(color, "colors");

        if (!color.startsWith("#")) {
            color = "#" + color;
        }

        return ColorUtils.Companion.parseColor(color);
    }

    public int getColor(String section, String subKey) {
        String key = getColorKey(section, subKey);
        return getColor(key);
    }

    public String getColorKey(String section, String subKey) {
        return getColorKey(section, subKey, false);
    }

    /**
     * Only the last piece of subKey is kept. Example: section "login" and
     * "general.ui_button_primary_normal_color" give
     * "sections.login.ui_button_primary_normal_color" if that key exists, else subKey unchanged.
     * allowMissing returns the section key even when absent, but only if the section itself
     * exists.
     */
    public String getColorKey(String section, String subKey, boolean allowMissing) {
        if (section == null) {
            return subKey;
        }

        if (!has(String.format("sections.%s", section))) {
            return subKey;
        }

        String[] subKeys = subKey.split("\\.");
        // The array is empty only when subKey consists solely of dots.
        if (subKeys.length == 0) {
            return subKey;
        }

        String keyForSection = subKeys[subKeys.length - 1];
        String key = String.format("sections.%s.%s", section, keyForSection);
        if (allowMissing || has(key)) {
            return key;
        }

        return subKey;
    }

    /**
     * Same resolution as getColor, but returns the '#'-prefixed text instead of a parsed int.
     */
    public String getColorString(String key) {
        String color = getString(key);
        color = getStringLookupValue(color, "colors");

        if (!color.startsWith("#")) {
            color = "#" + color;
        }

        return color;
    }

    /**
     * The value must have the form "size:descriptor", such as "16:{heading}". A value with no
     * colon fails on split[1].
     */
    public Typeface getTypeface(Context context, String key) {
        String fontString = getString(key);
        if (fontString == null) {
            return null;
        }

        String[] split = TextUtils.split(fontString, ":");
        String fontDescriptor = split[1];

        fontDescriptor = getStringLookupValue(fontDescriptor, "fonts");
        return getTypefaceFromDescriptor(context, fontDescriptor);
    }

    /**
     * Accepts either "descriptor" or "size:descriptor"; with more than one colon the whole value
     * is returned without resolving any reference.
     */
    public String getFontName(Context context, String key) {
        String fontString = getString(key);
        if (fontString == null) {
            return null;
        }

        String[] split = TextUtils.split(fontString, ":");
        String fontDescriptor;

        if (split.length == 1) {
            fontDescriptor = split[0];
        } else if (split.length == 2) {
            fontDescriptor = split[1];
        } else {
            return fontString;
        }

        fontDescriptor = getStringLookupValue(fontDescriptor, "fonts");
        return fontDescriptor;
    }

    /**
     * A second resolution changes nothing for names that do not start with '{'. For a brace
     * descriptor the fonts collection must define that name, otherwise the resolved value is null
     * and createTypeface cannot use it.
     */
    private Typeface getTypefaceFromDescriptor(Context context, String fontDescriptor) {
        fontDescriptor = getStringLookupValue(fontDescriptor, "fonts");

        Typeface typeface = mTypefaces.get(fontDescriptor);

        if (typeface == null) {
            typeface = createTypeface(context, fontDescriptor);
            mTypefaces.put(fontDescriptor, typeface);
        }

        return typeface;
    }

    /**
     * A name without an underscore is read as a weight word: only light, italic and bold are
     * recognised, and any other word falls through to the default below. A name with an underscore
     * is looked up by name among the app's font resources.
     */
    private Typeface createTypeface(Context context, String fontDescriptor) {
        Typeface typeface = null;

        if (!fontDescriptor.contains("_")) {
            // This is a weight descriptor - use the system font and weight
            switch (fontDescriptor) {
                case "light":
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                    break;
                case "italic":
                    typeface = Typeface.create("sans-serif", Typeface.ITALIC);
                    break;
                case "bold":
                    typeface = Typeface.create("sans-serif", Typeface.BOLD);
                    break;
            }
        } else {
            // This is a specific font name
            int fontId = context.getResources().getIdentifier(fontDescriptor, "font", context.getPackageName());
            typeface = ResourcesCompat.getFont(context, fontId);
        }

        if (typeface == null) {
            // Presume normal
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }

        return typeface;
    }

    /**
     * Uses the number before the colon. Example: "16:{bold}" on a display with density 2.0 gives
     * 32 pixels. Text that is not an integer throws NumberFormatException.
     */
    public int getFontSizeDp(Context context, String key) {
        String fontString = getString(key);
        String[] split = TextUtils.split(fontString, ":");
        String fontSize = split[0];
        return dpToPixels(context, Integer.valueOf(fontSize));
    }

    /**
     * Like getFontSizeDp, but the sp unit also applies the user's font scale setting.
     */
    public int getFontSizeSp(Context context, String key) {
        String fontString = getString(key);
        String[] split = TextUtils.split(fontString, ":");
        String fontSize = split[0];
        return spToPixels(context, Integer.valueOf(fontSize));
    }

    /**
     * Returns the raw number with no unit conversion, which is why the setters below pass it with
     * COMPLEX_UNIT_SP.
     */
    public int getFontSize(String key) {
        String fontString = getString(key);
        String[] split = TextUtils.split(fontString, ":");
        String fontSize = split[0];
        return Integer.valueOf(fontSize);
    }

    public void setFontSizeSp(String key, TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(key));
    }

    public void setFontSizeSp(String key, Button button) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(key));
    }

    /**
     * Only values stored as Integer are returned; a decimal or a number too large for int comes
     * back as 0, as does a missing key.
     */
    public int getInt(String key) {
        Object object = getData(key, false);

        if (object instanceof Integer) {
            return (Integer) object;
        }

        return 0;
    }

    /**
     * Accepts Double or Integer; any other type, or a missing key, gives 0.
     */
    public double getDouble(String key) {
        Object object = getData(key, false);

        if (object instanceof Double) {
            return (Double) object;
        }

        if (object instanceof Integer) {
            return ((Integer) object).doubleValue();
        }

        return 0;
    }

    public float getFloat(String key) {
        Object object = getData(key, false);

        if (object instanceof Double) {
            return ((Double) object).floatValue();
        }

        if (object instanceof Integer) {
            return ((Integer) object).floatValue();
        }

        return 0;
    }

    /**
     * The lookup is quiet, so a missing key gives false without logging; the string "true" is not
     * accepted.
     */
    public boolean getBoolean(String key) {
        Object object = getData(key, true);

        if (object instanceof Boolean) {
            return (Boolean) object;
        }

        return false;
    }

    /**
     * The default applies only when the key is absent; a present value that is not a boolean still
     * gives false.
     */
    public boolean getExplicitBoolean(String key, boolean defaultValue) {
        if (has(key)) {
            return getBoolean(key);
        }
        return defaultValue;
    }

    /**
     * Drops everything from the first dot: "click.mp3" becomes "click". getIdentifier returns 0
     * when no such raw resource exists.
     */
    public int getRawResourceFromFilename(Context context, String filename) {
        if (filename == null) {
            return 0;
        }

        String[] pieces = filename.split("\\.");
        String resourceName = pieces[0];
        return context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
    }

    public int getDrawableResourceFromFilename(Context context, String filename) {
        if (filename == null) {
            return 0;
        }

        String[] pieces = filename.split("\\.");
        String resourceName = pieces[0];
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Any failure while reading or resolving the name gives 0, the same value as a missing
     * resource.
     */
    public int getDrawableResource(Context context, String key) {
        try {
            String filename = getString(key);
            return getDrawableResourceFromFilename(context, filename);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The value is a comma list of id=value pairs. Example: "alpha=1,beta=2" with applicationId
     * "beta" gives "2". Pairs without exactly one '=' are skipped, and nothing is trimmed, so "
     * beta=2" would not match.
     */
    public String getValueForKey(String key, String applicationId) {
        if (!has(key)) {
            return null;
        }

        String string = getString(key);
        String[] items = string.split(",");

        for (String item : items) {
            String[] components = item.split("=");
            if (components.length == 2 && applicationId.equals(components[0])) {
                return components[1];
            }
        }

        return null;
    }

    /**
     * Example: "{primary}" with "colors" reads "colors.primary". The first and last characters are
     * dropped without checking that the last is '}'. The result is not resolved again, and a null
     * key throws.
     */
    public String getStringLookupValue(String key, String collectionKey) {
        if (!key.startsWith("{")) {
            return key;
        }

        key = key.substring(1, key.length() - 1);
        return getString(String.format("%s.%s", collectionKey, key));
    }

    /**
     * An explicit JSON null counts as present, because org.json stores it as JSONObject.NULL.
     */
    public boolean has(String key) {
        return getData(key, true) != null;
    }

    /**
     * The quiet flag only affects dotted keys; an undotted miss is always silent.
     */
    public Object getData(String key, boolean quiet) {
        if (key.contains(".")) {
            Object data = mJson;
            String[] keyPieces = key.split("\\.");

            for (String piece : keyPieces) {
                // When an intermediate value is not an object, the walk stops and returns that
                // value. Example: if a.b is the string "x", then "a.b.c" returns "x", and
                // has("a.b.c") is true.
                if (!(data instanceof JSONObject)) {
                    break;
                }

                try {
                    JSONObject jsonObject = (JSONObject) data;
                    data = jsonObject.get(piece);
                } catch (JSONException e) {
                    if (!quiet) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }

            return data;
        } else {
            try {
                return mJson.get(key);
            } catch (JSONException e) {
                /* Ignore */
            }
        }

        return null;
    }

    public void applyColorToTextView(String textColorKey, TextView textView) {
        int color = getColor(textColorKey);
        textView.setTextColor(color);
    }

    /**
     * A missing key is skipped silently. The colour is still parsed when view is null.
     */
    public void applyColorToView(String colorKey, View view) {
        if (!has(colorKey)) {
            return;
        }

        int color = getColor(colorKey);
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    public void applyTintToImage(String colorKey, ImageView imageView) {
        int color = getColor(colorKey);
        imageView.setColorFilter(color);
    }

    public void applyTintToImage(int color, ImageView imageView) {
        imageView.setColorFilter(color);
    }

    public void applyTintToImageButton(String colorKey, ImageButton imageButton) {
        int color = getColor(colorKey);
        applyTintToImageButton(color, imageButton);
    }

    public void applyTintToImageButton(int color, ImageButton imageButton) {
        imageButton.setColorFilter(color);
    }

    /**
     * ColorStateList takes the first state set that matches, so pressed must come before enabled.
     * In the other order a pressed, enabled view would never show the highlighted colour.
     */
    public ColorStateList generateColorStateList(String normalColorKey, String highlightedColorKey) {
        int normalColor = getColor(normalColorKey);
        int[] colours = {
            getColor(highlightedColorKey),
            normalColor,
            normalColor,
            normalColor
        };

        int[][] states = {
            new int[] { android.R.attr.state_pressed },
            new int[] { android.R.attr.state_enabled },
            new int[] { -android.R.attr.state_enabled },
            new int[] { -android.R.attr.state_checked }
        };

        return new ColorStateList(states, colours);
    }

    public ColorStateList generateColorStateList(int normalColor, int highlightedColor) {
        int[][] states = {
                new int[] { android.R.attr.state_pressed },
                new int[] { android.R.attr.state_enabled },
                new int[] { -android.R.attr.state_enabled },
                new int[] { -android.R.attr.state_checked }
        };

        int[] colours = {
                highlightedColor,
                normalColor,
                normalColor,
                normalColor
        };

        return new ColorStateList(states, colours);
    }

    /**
     * Tinting keeps the existing background drawable's shape and only changes its colour.
     */
    public void applyColorsToView(String normalColorKey, String highlightedColorKey, View view) {
        ColorStateList stateList = generateColorStateList(normalColorKey, highlightedColorKey);
        ViewCompat.setBackgroundTintList(view, stateList);
    }

    /**
     * The cast truncates: 15 dp at density 1.5 is 22.5, which gives 22.
     */
    public int dpToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public int spToPixels(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * With a null prefix the keys become, for example, "general.ui_button_primary_normal_color".
     * The three colour keys must exist, because getColor fails on missing ones. The font key is
     * optional, and without it the REGULAR style needs fonts.normal to be defined.
     */
    public void themeButton(Button button, String keyPrefix) {
        if (keyPrefix == null) {
            keyPrefix = "general.ui_button_primary_";
        }

        String normalColorKey = keyPrefix + "normal_color";
        String highlightedColorKey = keyPrefix + "highlighted_color";
        String textColorKey = keyPrefix + "text_color";
        String fontKey = keyPrefix + "font";

        applyColorsToView(normalColorKey, highlightedColorKey, button);
        button.setTextColor(getColor(textColorKey));

        // Sets the font size in sp from the raw number, matching setFontSizeSp.
        if (has(fontKey)) {
            button.setTypeface(getTypeface(button.getContext(), fontKey));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(fontKey));
        } else {
            setFontStyle(FontStyle.REGULAR, button);
        }

        // The all-caps setting is changed only when the theme defines the key; otherwise the
        // button keeps its own setting.
        if (has(themeButtonAllCapsKey)) {
            button.setAllCaps(getBoolean(themeButtonAllCapsKey));
        }
    }

    /**
     * A colour of 0 removes the background entirely. Any other colour is used for both states, so
     * a press shows no highlight.
     */
    public void themeButton(Button button, int color, int textColor) {
        if (color == 0) {
            button.setBackground(null);
        } else {
            ColorStateList stateList = generateColorStateList(color, color);
            ViewCompat.setBackgroundTintList(button, stateList);
        }

        button.setTextColor(textColor);

        if (has(themeButtonAllCapsKey)) {
            button.setAllCaps(getBoolean(themeButtonAllCapsKey));
        }
    }

    private static String themeButtonAllCapsKey = "general.button_all_caps";

    /**
     * The key's value needs the "size:descriptor" form, since both the typeface and the size are
     * read from it.
     */
    public void setFont(String key, TextView textView) {
        Typeface typeface = getTypeface(textView.getContext(), key);
        textView.setTypeface(typeface);
        setFontSizeSp(key, textView);
    }

    public void setFont(String key, Button button) {
        Typeface typeface = getTypeface(button.getContext(), key);
        button.setTypeface(typeface);
        setFontSizeSp(key, button);
    }

    /**
     * Maps the style to a brace reference that is resolved in the fonts collection; the text size
     * is left unchanged.
     */
    public void setFontStyle(FontStyle style, TextView textView) {
        Typeface typeface = getTypefaceFromDescriptor(textView.getContext(), getDescriptorFromFontStyle(style));
        textView.setTypeface(typeface);
    }

    public void setFontStyle(FontStyle style, Button button) {
        Typeface typeface = getTypefaceFromDescriptor(button.getContext(), getDescriptorFromFontStyle(style));
        button.setTypeface(typeface);
    }

    /**
     * REGULAR reaches the default branch and maps to "{normal}".
     */
    private String getDescriptorFromFontStyle(FontStyle style) {
        String fontDescriptor;
        switch (style) {
            case BOLD:
                fontDescriptor = "{bold}";
                break;
            case ITALIC:
                fontDescriptor = "{italic}";
                break;
            case HEADING:
                fontDescriptor = "{heading}";
                break;
            default:
                fontDescriptor = "{normal}";
                break;
        }
        return fontDescriptor;
    }

    /**
     * Spans cover the whole text. getFontSizeSp already returns pixels, and AbsoluteSizeSpan's int
     * constructor reads its value as pixels, so 14 sp at scale 2.0 becomes a 28 px span. The
     * typeface lookup after the first one is served from the cache.
     */
    public Spannable getSpannable(Context context, String text, String fontKey, String colorKey) {
        SpannableString spannableString = new SpannableString(text);
        if (fontKey != null && has(fontKey) && getTypeface(context, fontKey) != null) {
            CustomTypefaceSpan span = new CustomTypefaceSpan(getTypeface(context, fontKey));
            spannableString.setSpan(span, 0, spannableString.length(), 0);

            int size = getFontSizeSp(context, fontKey);
            spannableString.setSpan(new AbsoluteSizeSpan(size), 0, spannableString.length(), 0);
        }

        if (colorKey != null && has(colorKey)) {
            int color = getColor(colorKey);
            spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), 0);
        }

        return spannableString;
    }

    /**
     * Both keys must exist: the font key needs the "size:descriptor" form, and the colour key is
     * parsed without a has check.
     */
    public void applyToTextView(TextView textView, String fontKey, String textColorKey) {
        setFont(fontKey, textView);
        applyColorToTextView(textColorKey, textView);
    }

    /**
     * Serialises the current root; this fails if no configure method has run yet.
     */
    public String themeJson() {
        return mJson.toString();
    }

}
