/*
 * Writes a page or place bundle to disk and returns where its asset folders are. writeBundle
 * builds the directory tree under the bundle root, fills a metadata JSON object and renders
 * index.html through the static generateHtml, then writes both files. generateHtml walks the body
 * items once, and for an HTML item carrying "%%BLOCK_DATA%%" it replaces the bundle's metadata as
 * a side effect. writeBundle therefore renders the HTML before it copies the bundle metadata into
 * the JSON, so the copy picks up that replacement. The inherited `language` field decides whether
 * a language subfolder sits between the bundle folder and its contents.
 */
package uk.co.lanbetro.core.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.model.LanbeTroBundle;
import uk.co.lanbetro.core.model.BundleMetadata;
import uk.co.lanbetro.core.model.ContentItemCollection;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.modules.richcontent.RichContentUiElement;
import uk.co.lanbetro.core.theme.Theme;

public class PageBundleWriter extends BundleWriter {

    public PageBundleWriter(FileManager fileManager) {
        super(fileManager);
    }

    public Map<PathType, String> writeBundle(PageBundle bundle, List<BundleBodyItem> bodyItems, List<DownloadableAsset> downloadableAssets) {

        // Example: bundle id "abc" gives "PageBundles/abc"; with language "en" everything goes
        // under "PageBundles/abc/en", and with no language it goes directly under the base folder.
        String baseDirectory = String.format("%s/%s", getBundlesRootPath(), bundle.getBundleId());
        String langDirectory = language == null ? baseDirectory : String.format("%s/%s", baseDirectory, language);
        String metaPath = String.format("%s/metadata.json", langDirectory);
        String rootNode = String.format("%s/contents", langDirectory);
        String mediaNode = String.format("%s/audio", rootNode);
        String imageNode = String.format("%s/images", rootNode);
        String videoNode = String.format("%s/video", rootNode);
        String docNode = String.format("%s/documents", rootNode);
        String htmlPath = String.format("%s/index.html", rootNode);
        // The contents folder is listed first, so it is created before the four asset folders that
        // live inside it.
        String[] allNodes = {rootNode, mediaNode, imageNode, videoNode, docNode};

        // Create required dirs
        for (String node : allNodes) {
            createDirectoryIfNeededAtPath(node);
        }

        // Add metadata
        JSONObject meta = new JSONObject();
        // A JSONException is only printed, so the metadata file is still written, missing every
        // key after the put that failed.
        try {
            meta.put("title", bundle.getTitle());
            // The version is always written as 0 here.
            meta.put("version", 0);
            meta.put("type", bundle.isPlace() ? "place" : "page");
            meta.put("order", bundle.getOrder());
            if (bundle.getSection() != null) {
                meta.put("section", bundle.getSection());
            }
            // The applicable content theme ids are stored under the "tour" key.
            addListToMetadata(bundle.getApplicableContentThemeIds(), "tour", meta);
            if (bundle.getBadgeGroups() != null) {
                addListToMetadata(Arrays.asList(bundle.getBadgeGroups()), "badgeGroups", meta);
            }
            if (bundle.isPlace()) {
                meta.put("latitude", bundle.getLatitude());
                meta.put("longitude", bundle.getLongitude());
                meta.put("triggerRadius", bundle.getTriggerRadius());
                meta.put("hasBadge", bundle.hasBadge());
                meta.put("onMap", bundle.isIncludeInDefaultMap());
                meta.put("pinOnly", bundle.isPinOnly());
                meta.put("disableTriggering", bundle.disableTriggering);
                meta.put("disablePlacePage", bundle.disablePlacePage);
                // The pin name is the explicit pin name if set, otherwise "pin_" plus the first
                // badge group, otherwise "pin_generic"; e.g. badge group "Old Town" gives "pin_Old
                // Town", which the three lines below reduce to "pin_oldtown".
                String pin = bundle.getPinName() != null ? bundle.getPinName() :
                        bundle.getBadgeGroups() != null && bundle.getBadgeGroups().length > 0 ? String.format("pin_%s", bundle.getBadgeGroups()[0]) : "pin_generic";
                pin = pin.replace(" ", "");
                pin = pin.replace("'", "");
                pin = pin.toLowerCase();
                meta.put("pinName", pin);
                if (bundle.getMediaLibraryPin() != null) {
                    meta.put("mediaLibraryPinName", bundle.getMediaLibraryPin());
                }
                if (bundle.getBeaconId() != null) {
                    meta.put("beacon", bundle.getBeaconId());
                }
                if (bundle.getSubtitle() != null) {
                    meta.put("subtitle", bundle.getSubtitle());
                }
            }
            // The contentItems array is built from the same body items and assets that
            // generateHtml renders, so the JSON and the HTML describe the same content.
            JSONArray contentItems = ContentItemCollection.Companion.jsonArrayFromBodyItems(bodyItems, downloadableAssets);
            meta.put("contentItems", contentItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create main HTML doc
        String html = generateHtml(bundle.getBundleId(), bodyItems, downloadableAssets, bundle);

        // Metadata
        try {
            // If the stored metadata does not parse as a JSON object, the exception is dropped and
            // the "metadata" key is simply left out.
            meta.put("metadata", new JSONObject(bundle.getMetadata().getMetadata()));
        } catch (JSONException e) {
            // ignore
        }

        // Write files
        getFileManager().writeToFile(meta, metaPath);
        getFileManager().writeToFile(html, htmlPath);

        // Save paths
        Map<PathType, String> output = new HashMap<>();
        // Callers use these paths to place downloaded assets; Base and EnBase are the same folder
        // when no language is set.
        output.put(PathType.Base, baseDirectory);
        output.put(PathType.EnBase, langDirectory);
        output.put(PathType.Audio, mediaNode);
        output.put(PathType.Images, imageNode);
        output.put(PathType.Video, videoNode);
        output.put(PathType.Documents, docNode);
        return output;

    }

    /**
     * Builds a full HTML document from the body items. Unless the theme's updater API version is
     * "2", top gallery images first become a slider. Each item then contributes its own toHtml
     * output or, when that is null, markup chosen by its type. It can change the bundle's metadata
     * as a side effect.
     */
    public static String generateHtml(String bundleId, List<BundleBodyItem> bodyItems, List<DownloadableAsset> downloadableAssets, LanbeTroBundle bundle) {

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head><body>");

        if (!Theme.getInstance().getString("modules.updater.api_version").equals("2")) {
            List<DownloadableAsset> galleryImages = new ArrayList<>();
            for (DownloadableAsset asset : downloadableAssets) {
                if (asset.getContentType() == DownloadableAsset.ContentType.TopGalleryImage) {
                    galleryImages.add(asset);
                }
            }
            // The slider is emitted only when at least one top gallery image exists and the
            // theme's "nxgallery" flag is off.
            if (galleryImages.size() > 0 && !Theme.getInstance().getBoolean("modules.page.nxgallery")) {
                sb.append("<div class='gallery-slider'><ul>");
                for (DownloadableAsset galleryAsset : galleryImages) {
                    // Attributes are single-quoted, so single quotes in alt text and captions are
                    // turned into &apos;.
                    String altText = galleryAsset.getAltText() == null ? "" : String.format("alt='%s'", galleryAsset.getAltText().replace("'", "&apos;"));
                    String caption = galleryAsset.getCaption() == null ? "" : String.format("capt='%s'", galleryAsset.getCaption().replace("'", "&apos;"));
                    String extraAttributes = galleryAsset.getExtraAttributes() == null ? "" : galleryAsset.getExtraAttributes();
                    // The same relative path is used for both the link and the image source under
                    // "images/"; any absent attribute leaves only an extra space.
                    sb.append(String.format("<li><a href='images/%s'><img %s %s %s src='images/%s' /></a></li>", galleryAsset.getRelativePath(), altText, caption, extraAttributes, galleryAsset.getRelativePath()));
                }
                sb.append("</ul></div>");
            }
        }

        for (BundleBodyItem item : bodyItems) {
            // The wrapper opened here is closed after the item's content below, so all of the
            // item's markup appears only at its location.
            if (item.getGpsLock()) {
                sb.append("<div class='show-at-location'>");
            }
            // A non-null toHtml result takes precedence over the type switch; the switch handles
            // only the null case.
            String content = item.toHtml(bundleId);

            if (content != null) {
                sb.append(content);
            } else {
                switch (item.getType()) {
                    case HTML:
                        // The checks use contains and run in order, so data holding both a start
                        // and an end marker only opens a wrapper; an item containing "_END%%"
                        // closes the div opened by an earlier start-marker item.
                        if (item.getData().contains("%%LOCATION_START%%")) {
                            sb.append("<div class='show-at-location'>");
                        } else if (item.getData().contains("_END%%")) {
                            sb.append("</div>");
                        } else if (item.getData().contains("%%BLOCK_DATA%%")) {
                            // The bundle metadata is replaced even when UI elements are disabled
                            // by the theme.
                            BundleMetadata metadata = BundleMetadata.Companion.from(item.getData());
                            bundle.setMetadata(metadata);
                            if (Theme.getInstance().getBoolean("modules.page.allow_ui_elements")) {
                                RichContentUiElement element = new RichContentUiElement(item.getData());
                                String uiHtml = element.generateHtml();
                                // The raw block data is kept in an HTML comment after the
                                // generated UI; if the UI markup is empty, this item emits
                                // nothing.
                                if (!uiHtml.isEmpty()) {
                                    sb.append(uiHtml);
                                    sb.append("<!--");
                                    sb.append(item.getData());
                                    sb.append("-->");
                                }
                            }
                        } else {
                            sb.append(item.getData());
                        }
                        break;
                    case COLLAPSE: {
                        // Missing "revealHeader" or "hideHeader" entries are formatted as the text
                        // "null"; the item data is inserted as HTML without escaping.
                        String collapsible = String.format("<div class='collapsible mceNonEditable'><p class='collapsed-title mceEditable highlight-uneditable'>%s</p><p class='expanded-title mceEditable highlight-uneditable'>%s</p><div class='content mceEditable'>%s</div></div>", item.getInfo().get("revealHeader"), item.getInfo().get("hideHeader"), item.getData());
                        sb.append(collapsible);
                        break;
                    }
                    case IMAGE: {
                        String caption = item.getCaption() == null ? "" : String.format("capt='%s'", item.getCaption().replace("'", "&apos;"));
                        String altText = item.getAltText() == null ? "" : String.format("alt='%s'", item.getAltText().replace("'", "&apos;"));
                        String width = item.getInfo().get("width");
                        String height = item.getInfo().get("height");
                        // Size attributes are added only when both width and height are present.
                        String attributes = width != null && height != null ? String.format("width='%s' height='%s'", width, height) : "";
                        // Only the first asset is used, so an IMAGE item needs at least one asset
                        // or this throws.
                        sb.append(String.format("<div class='gallery-slider'><ul><li><a href='images/%s'><img class='image-placeholder' %s %s %s src='images/%s' /></a></li></ul></div>", item.getAssets().get(0).getRelativePath(), caption, altText, attributes, item.getAssets().get(0).getRelativePath()));
                        break;
                    }
                    case YOUTUBE: {
                        String caption = item.getCaption() == null ? "" : String.format("<cite class='caption youtube-caption'>%s</cite>", item.getCaption().replace("'", "&apos;"));
                        // The item data is the video id appended to the embed URL; the caption
                        // follows the video div. Types not covered by this switch emit nothing.
                        sb.append(String.format("<div class='youtube'><iframe src='https://www.youtube.com/embed/%s' frameborder='0' allowfullscreen></iframe></div>%s", item.getData(), caption));
                        break;
                    }
                }
            }

            if (item.getGpsLock()) {
                sb.append("</div>");
            }
        }

        // Close tags
        sb.append("</body></html>");

        return sb.toString();

    }

    /**
     * writeBundle uses this as the first path segment, so a subclass can move its bundles by
     * overriding it.
     */
    public String getBundlesRootPath() {
        return "PageBundles";
    }

}
