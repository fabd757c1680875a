/*
 * Writes one metadata.json per language under BadgeGroups/<language>. Each entry describes a badge
 * group with its id, display name, order, icon filename and the ids of the place bundles in it.
 * writeBundle first builds a lookup from lowercase group name to place ids out of the page
 * bundles. It then walks the badge group array and joins each entry to that lookup by its
 * lowercased tag. The inherited language field must be set first, otherwise String.format puts
 * "null" into the path.
 */
package uk.co.lanbetro.core.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.theme.Theme;

public class BadgeBundleWriter extends BundleWriter {

    /**
     * Read from Theme once, when the writer is constructed. When true, the tag is kept unchanged
     * as the display name.
     */
    boolean isNotTransformBadgeName = Theme.getInstance().getBoolean("modules.badges.not_transform_badge_name");

    public BadgeBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public void writeBundle(List<PageBundle> pageBundles, JSONArray badgeGroupsJson, Boolean useIndexAsOrder) {
        String baseDirectory = String.format("%s/%s", "BadgeGroups", this.language);
        String metadataPath = String.format("%s/metadata.json", baseDirectory);

        this.createDirectoryIfNeededAtPath(baseDirectory);

        // Generate a lookup of places per badge
        Map<String, List<String>> lookup = new HashMap<String, List<String>>();

        for(PageBundle bundle : pageBundles) {

            if (!bundle.isPlace()) { continue; }

            String[] badgeGroups = bundle.getBadgeGroups();
            for (String badgeGroup : badgeGroups) {
                // Lowercased so the join with the lowercased tag matches. Each place id is stored
                // once per group, even when a bundle lists the same group in two different cases.
                String groupName = badgeGroup.toLowerCase();

                List<String> places = lookup.get(groupName);
                if (places == null) {
                    places = new ArrayList<String>();
                    lookup.put(groupName, places);
                }
                if (!places.contains(bundle.getBundleId())) {
                    places.add(bundle.getBundleId());
                }
            }
        }

        JSONArray metadataJSON = new JSONArray();
        for(int i = 0; i < badgeGroupsJson.length(); i++) {
            try {
                JSONObject current = badgeGroupsJson.getJSONObject(i);

                String id = current.getString("tag").toLowerCase();
                // Example: tag "Walk-To-Castle" gives id "walk-to-castle", then "walk to castle",
                // then "Walk To Castle", and finally "Walk to Castle".
                String name = isNotTransformBadgeName? current.getString("tag") : toTitleCase(id.replace("-", " ")).replace(" To ", " to ");

                JSONObject object = new JSONObject();
                object.put("id", id);
                object.put("name", name);
                // Uses the array index when useIndexAsOrder is true; otherwise every entry gets
                // order 0.
                object.put("order", useIndexAsOrder? i : 0);
                // Example: id "walk-to-castle" gives "badge_walk_to_castle". Spaces and
                // apostrophes are removed.
                String filename = String.format("badge_%s", id.replace("-", "_").replace(" ", "").replace("'", "").toLowerCase());
                object.put("filename", filename);
                object.put("placesInGroup", new JSONArray(lookup.get(id)));

                metadataJSON.put(object);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // The whole array is written in a single call after every entry has been built.
        this.getFileManager().writeToFile(metadataJSON.toString(), metadataPath);
    }

    /**
     * Title-cases the first non-whitespace character of each word and lowercases the rest, leaving
     * whitespace untouched. Null input returns null. Example: "hELLO  wORLD" becomes "Hello
     * World".
     */
    public static String toTitleCase(String input) {
        if (input == null) return null;

        StringBuilder titleCase = new StringBuilder(input);
        boolean nextTitleCase = true;

        for (int i = 0, len = titleCase.length(); i < len; i++) {
            char c = titleCase.charAt(i);

            if (nextTitleCase) {
                // Current char is not a space and this is the first
                // 'next char is title case'
                if (!Character.isWhitespace(c)) {
                    titleCase.setCharAt(i, Character.toTitleCase(c));
                    nextTitleCase = false;
                }
            } else {
                // No space since the last title case char. Adjust if necessary.
                if (Character.isWhitespace(c)) {
                    nextTitleCase = true;
                } else {
                    titleCase.setCharAt(i, Character.toLowerCase(c));
                }
            }
        }

        return titleCase.toString();
    }

}
