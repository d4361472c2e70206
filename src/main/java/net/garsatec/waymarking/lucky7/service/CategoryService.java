/*
 * Resolves a category title to a WmCategory by fetching the category directory page through the
 * injected RestTemplate, cutting the category list out of its HTML and keeping the parsed entries
 * in an in-memory list. While the page is scanned, each parent paragraph sets the current
 * department index through DepartmentService, and each child paragraph becomes a category tagged
 * with that index. The list is loaded lazily from findForCategoryName, which is synchronized so
 * loading and lookups never interleave. Unmatched names get one shared fallback entry with
 * department index 0.
 */
package net.garsatec.waymarking.lucky7.service;

import java.util.ArrayList;
import java.util.List;

import net.garsatec.waymarking.lucky7.domain.WmCategory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class CategoryService {

    private static final Logger log = LoggerFactory.getLogger(CategoryService.class);
    /**
     * A single instance is returned for every unmatched name, so all misses share the same object.
     */
    private static final WmCategory NO_CATEGORY_FOUND = new WmCategory(0,"","No category found");
    private static final String CATEGORY_URL = "/cat/categorydirectory.aspx?f=1";
    /**
     * The parent and child markers leave out the leading "<p " because the list is split on that
     * text before matching; the child marker leaves its quote open so it also matches suffixed
     * child class names.
     */
    private static final String CAT_LIST_START = "<div><p class='cat_parent'>";
    private static final String CAT_PARENT = "class='cat_parent'>";
    private static final String CAT_CHILD = "class='cat_child";

    private final List<WmCategory> categories = new ArrayList<>();
    private final RestTemplate restTemplate;

    @Autowired
    public CategoryService(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Exact, case-sensitive match on the title. If titles repeat, the first one in page order
     * wins.
     */
    public synchronized WmCategory findForCategoryName(final String categoryName) {
        initCategories();
        return categories.stream()
                .filter(x -> categoryName.equals(x.getTitle()))
                .findFirst()
                .orElse(NO_CATEGORY_FOUND);
    }

    private void initCategories() {
        // If a load adds nothing, the list stays empty and the page is fetched again on the next
        // call.
        if (categories.size() > 0) {
            //category list already loaded. all done.
            return;
        }
        ResponseEntity<String> webpage = restTemplate.getForEntity(CATEGORY_URL, String.class);
        if (webpage.hasBody()) {
            // If the list start marker is missing, indexOf returns -1 and the substring below
            // throws StringIndexOutOfBoundsException.
            String body = StringUtils.trimToEmpty(webpage.getBody());
            //extract category list (part from webpage)
            String allCats = body.substring(body.indexOf(CAT_LIST_START),
                    body.indexOf("</div>",
                            body.indexOf(CAT_LIST_START)
                    )
            );
            //loop control variables
            String category;
            // Starts at 0, so any child that appears before the first parent is filed under the
            // unknown department.
            int departmentIndex = 0;
            //split the list into its <p> parts; each child belongs to the last parent seen
            String[] codeTree = allCats.split("<p ");
            // For "<div><p class='cat_parent'>..." the first piece is "<div>", which matches
            // neither marker and is skipped.
            for (String paragraph : codeTree) {
                // The name is the text between the first "'>" after the class marker and the first
                // "</A>". The match on "</A>" is case-sensitive.
                if (paragraph.startsWith(CAT_PARENT)) {
                    //Extract Department
                    category = paragraph.substring(
                            paragraph.indexOf("'>", CAT_PARENT.length()+1) + 2,
                            paragraph.indexOf("</A>"));
                    // A department name not found in DepartmentService maps to 0.
                    departmentIndex = DepartmentService.getDepartmentIndexForDepartment(category);
                } else if (paragraph.startsWith(CAT_CHILD)) {
                    //Extract Category belonging to Department
                    category = paragraph.substring(
                            paragraph.indexOf("'>", CAT_CHILD.length()+6) + 2,
                            paragraph.indexOf("</A>"))
                            .replaceAll("'", "&#39;");
                    // Titles are stored with apostrophes encoded as &#39;. Names passed to
                    // findForCategoryName only match if they use the same encoding.
                    categories.add(new WmCategory(departmentIndex, "", category));
                } //else ignore the <p> part
            }
        }
    }
}
