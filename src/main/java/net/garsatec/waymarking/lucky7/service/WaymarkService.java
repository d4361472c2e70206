/*
 * Builds Waymark objects by fetching "/waymarks/{code}" and cutting each field out of the HTML
 * between fixed marker strings, then resolves the category title through CategoryService. Parsed
 * waymarks are kept in a concurrent map keyed by the requested code. A response without a body
 * yields an empty Waymark that is not cached, so the next call fetches again. The class also
 * computes the centre of a list of waymarks' coordinates.
 */
package net.garsatec.waymarking.lucky7.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.garsatec.waymarking.lucky7.domain.GpsCoordinate;
import net.garsatec.waymarking.lucky7.domain.Waymark;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class WaymarkService {

    private final RestTemplate restTemplate;
    private final CategoryService categoryService;

    /**
     * Entries are never removed. Two simultaneous misses for the same code may both fetch, and the
     * later put replaces the earlier one.
     */
    private final Map<String, Waymark> waymarkMap = new ConcurrentHashMap<>();

    @Autowired
    public WaymarkService(final RestTemplate restTemplate, final CategoryService categoryService) {
        this.restTemplate = restTemplate;
        this.categoryService = categoryService;
    }

    public Waymark getWaymarkFor(final String waymarkCode) {

        if (waymarkMap.containsKey(waymarkCode)) {
            return waymarkMap.get(waymarkCode);
        }

        Waymark waymark = new Waymark();
        ResponseEntity<String> webpage = restTemplate.getForEntity("/waymarks/" + waymarkCode, String.class);
        if (webpage.hasBody() && webpage.getBody() != null) {
            String body = webpage.getBody();
            // findAndCut yields "" for a missing start marker, so absent fields become empty
            // strings. The substring calls below are the exception.
            String code = findAndCut(body, "<div id='wm_code'><strong>Waymark Code:</strong> ", "</div>");
            String categoryDiv = findAndCut(body, "<div id=\"wm_category\">", "</div>");
            // Without a category div the name is "" and the lookup gives NO_CATEGORY_FOUND.
            String categoryName = findAndCut(categoryDiv, "'>", "</a>");
            String namediv = findAndCut(body,"<div id=\"wm_name\">", "</div>");
            // Skips the first 10 characters of the name div and reads up to "'>". An empty div
            // gives substring(10, -1), which throws.
            String catIcon = namediv.substring(10, namediv.indexOf("'>"));
            String photodiv = findAndCut(body,"<div class='wm_photo'>", "' name='rollimg'");
            String photouid = findAndCut(photodiv,"'https://img.geocaching.com/waymarking/display/",".jpg");
            String coordinatediv = findAndCut(body,"<div id=\"wm_coordinates\">", "</strong>");
            // Keeps what follows the first ">" up to the "</strong>" cut above; for example
            // "\n<strong>X" gives "X".
            String coordinate = coordinatediv.substring(coordinatediv.indexOf(">")+1);
            String postedbydiv = findAndCut(body,"<div id=\"wm_postedby\">", "</a></a></div>");
            // Text after the last ">" is the innermost link's text, because the cut already
            // stopped before the closing tags.
            String postedby = postedbydiv.substring(postedbydiv.lastIndexOf(">")+1);
            String notification = findAndCut(body, "<div class=notification>", "</div>");

            String description = findAndCut(body, "<div id=wm_longdesc>", "<div id=\"wm_variables\">").trim();

            waymark.setCode(code);
            waymark.setName(namediv.substring(namediv.indexOf("'>")+2));

            // The category object is the one held in CategoryService's list, or the shared
            // fallback. The icon set on the next line therefore applies to every waymark holding
            // that same object.
            waymark.setCategory(categoryService.findForCategoryName(categoryName));
            waymark.getCategory().setCatIcon(catIcon);
            waymark.setDefaultPictureUID(photouid);
            waymark.setCreator(postedby);
            waymark.setCoordinate(new GpsCoordinate(coordinate));
            waymark.setNotification(notification);

            // The description is only set when it ends with "</div>". The trailing 6 characters
            // (exactly "</div>") and the heading text are then removed.
            if (description.endsWith("</div>")) {
                String newDescription = description.substring(0, description.length()-6)
                        .replace("<strong>Long Description:</strong><br />", "");
                waymark.setDescription(newDescription);
            }

            waymarkMap.put(waymarkCode, waymark);

        }
        return waymark;
    }

    /**
     * Midpoint of the bounding box, not the mean. For northings 1, 2 and 9 the result is 1 + (9 −
     * 1)/2 = 5. An empty list throws NoSuchElementException from orElseThrow.
     */
    public GpsCoordinate calculateCenter(final List<Waymark> waymarks) {
        double minNorth = waymarks.stream().mapToDouble(x -> x.getCoordinate().getNorthing()).min().orElseThrow();
        double maxNorth = waymarks.stream().mapToDouble(x -> x.getCoordinate().getNorthing()).max().orElseThrow();
        double minEast = waymarks.stream().mapToDouble(x -> x.getCoordinate().getEasting()).min().orElseThrow();
        double maxEast = waymarks.stream().mapToDouble(x -> x.getCoordinate().getEasting()).max().orElseThrow();
        return new GpsCoordinate(minNorth + ((maxNorth - minNorth)/2),minEast + ((maxEast-minEast)/2));
    }

    private String findAndCut(final String body, final String searchFor, final String searchEnd) {
        String result;
        int pos1 = body.indexOf(searchFor);
        // A start marker at index 0 counts as not found, because the check is pos1 > 0.
        if (pos1 > 0) {
            pos1 += searchFor.length();
            // Without an end marker the rest of the text is returned. For "xx<a>yy</a>" with "<a>"
            // and "</a>", pos1 = 2 + 3 = 5, pos2 = 7, result "yy".
            int pos2 = body.indexOf(searchEnd, pos1);
            if (pos2 > 0) {
                result = body.substring(pos1, pos2);
            } else {
                result = body.substring(pos1);
            }
        } else {
            result = "";
        }
        return result;
    }
}
