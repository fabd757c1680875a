/*
 * Exports a TrailBundle to disk as a folder tree under "Trails/<bundleId>/<language>" and writes
 * the bundle's fields to metadata.json there. writeBundle first creates the folders with the
 * inherited createDirectoryIfNeededAtPath. It then builds a JSONObject from the bundle's getters
 * and public fields and passes it to the superclass's file manager. Last, it returns each folder
 * path keyed by PathType, so callers know where contents, images, documents and audio belong.
 */
package uk.co.lanbetro.core.cms;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.TrailBundle;

public class TrailBundleWriter extends BundleWriter {

    public TrailBundleWriter(FileManager fm) {
        super(fm);
    }

    /**
     * Fixed top-level folder name; it is both the prefix of every bundle path and the first folder
     * created, so changing it moves every exported trail.
     */
    public String getBundlesRootPath() {
        return "Trails";
    }

    public Map<PathType, String> writeBundle(TrailBundle bundle) {
        // For example, bundle id "abc" with language "fr" gives metadata at
        // "Trails/abc/fr/metadata.json" and images at "Trails/abc/fr/contents/images".
        String root = String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId());
        String enPath = String.format("%s/%s", root, language);
        String metaPath = String.format("%s/metadata.json", enPath);
        String contentPath = String.format("%s/contents", enPath);
        String imagesPath = String.format("%s/images", contentPath);
        String docsPath = String.format("%s/documents", contentPath);
        String audioPath = String.format("%s/audio", contentPath);

        // Parents come before their children here: Trails, then the language folder, then
        // contents, then its three media folders.
        String[] pathsToEnsureExist = {getBundlesRootPath(), enPath, contentPath, imagesPath, docsPath, audioPath};
        for (String currentPath : pathsToEnsureExist) {
            createDirectoryIfNeededAtPath(currentPath);
        }

        JSONObject trailJSON = new JSONObject();
        Gson gson = new Gson();
        // A JSONException stops adding fields at the failing key, but the partly filled object is
        // still written below.
        try {
            trailJSON.put("title", bundle.getTitle());
            trailJSON.put("order", bundle.getOrder());

            if (bundle.getSection() != null) {
                trailJSON.put("section", bundle.getSection());
            }

            trailJSON.put("distance", bundle.getDistance());
            trailJSON.put("time", bundle.getTimeTaken());

            trailJSON.put("version", 0); // Version is set to 0 on this export
            trailJSON.put("latitude", bundle.getLatitude());
            trailJSON.put("longitude", bundle.getLongitude());
            trailJSON.put("order", bundle.getOrder());
            // Falls back to the pin name "pin_trail" when the bundle has none, so this key is
            // always present.
            trailJSON.put("pin", bundle.getPin() == null ? "pin_trail" : bundle.getPin());
            trailJSON.put("description", bundle.getDescription());
            // Gson turns the map into a JSON string, which is parsed again into an org.json object
            // so it nests as an object rather than as a quoted string.
            trailJSON.put("waypointPlaceMap", new JSONObject(gson.toJson(bundle.getWaypointPlaceMap())));
            trailJSON.put("onMap", bundle.isIncludeInDefaultMap());

            trailJSON.put("definedWaypoints", new JSONArray(gson.toJson(bundle.getDefinedWaypoints())));

            trailJSON.put("fixedOrder", bundle.fixedOrder);

            trailJSON.put("veerAlarm", bundle.veerAlarm);

            trailJSON.put("kmlCount", bundle.getKmlCount());

            if (bundle.getMediaLibraryWaypointPinName() != null) {
                trailJSON.put("mediaLibraryWaypointPinName", bundle.getMediaLibraryWaypointPinName());
            }

            if (bundle.getMediaLibraryTrailStartPinName() != null) {
                trailJSON.put("mediaLibraryTrailStartPinName", bundle.getMediaLibraryTrailStartPinName());
            }

            // Each optional list goes through the inherited addListToMetadata only when it is
            // non-null, so readers must treat these keys as possibly absent.
            if (bundle.getBadgeGroups() != null) {
                addListToMetadata(Arrays.asList(bundle.getBadgeGroups()), "badgeGroups", trailJSON);
            }

            if (bundle.getApplicableContentThemeIds() != null) {
                // Content theme ids are written under the key "tour".
                addListToMetadata(bundle.getApplicableContentThemeIds(), "tour", trailJSON);
            }

            if (bundle.getTrackColors() != null) {
                addListToMetadata(Arrays.asList(bundle.getTrackColors()), "trackColors", trailJSON);
            }

            if (bundle.getSummary() != null) {
                trailJSON.put("summary", bundle.getSummary());
            }

            if (bundle.getPrimaryColor() != null) {
                trailJSON.put("primaryColor", bundle.getPrimaryColor());
            }

            if (bundle.getSecondaryColor() != null) {
                trailJSON.put("secondaryColor", bundle.getSecondaryColor());
            }

            if (bundle.getBannerImageName() != null) {
                trailJSON.put("bannerImageName", bundle.getBannerImageName());
            }

            if (bundle.getHtml() != null) {
                trailJSON.put("html", bundle.getHtml());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getFileManager().writeToFile(trailJSON, metaPath);

        // The map lets callers put media into the folders just created; Base is the bundle folder
        // and EnBase is its language subfolder.
        Map<PathType, String> bundlePaths = new HashMap<>();
        bundlePaths.put(PathType.Base, root);
        bundlePaths.put(PathType.EnBase, enPath);
        bundlePaths.put(PathType.Contents, contentPath);
        bundlePaths.put(PathType.Images, imagesPath);
        bundlePaths.put(PathType.Documents, docsPath);
        bundlePaths.put(PathType.Audio, audioPath);

        return bundlePaths;
    }

}
