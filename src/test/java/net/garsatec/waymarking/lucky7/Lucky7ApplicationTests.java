/*
 * Boots the full application context and drives the /waymarks, /errors and /textbox endpoints
 * through MockMvc, and calls CategoryService directly. Before every test, bindSite rebinds a mock
 * server to the shared RestTemplate. That server builds both the category directory and each
 * waymark page from the WAYMARKS table. call sends the code and center parameters, requires status
 * 200 and returns the body, so error messages are also checked as page text. The coordinate
 * offsets and owners in WAYMARKS are chosen so that single rows break single Lucky-7 rules.
 */
package net.garsatec.waymarking.lucky7;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.garsatec.waymarking.lucky7.domain.WmCategory;
import net.garsatec.waymarking.lucky7.service.CategoryService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the endpoints through the real context and WmConfig's RestTemplate, with the waymarking site
 * answered by a MockRestServiceServer bound to that RestTemplate.
 */
@SpringBootTest
@AutoConfigureMockMvc
class Lucky7ApplicationTests {
	/**
	 * Base of every URL the mock server matches; the application's requests must start with it to
	 * be answered.
	 */
	private static final String SITE = "https://www.waymarking.com";
	/**
	 * 30.000 and 27.000 minutes are 0.5 and 0.45 degrees, so this parses to 51.5, 7.45, the centre
	 * that appears in the expected map link.
	 */
	private static final String CENTER = "N 51° 30.000 E 007° 27.000";
	/**
	 * The latitudes of W1 to W7 run from 29.980' to 30.020' and their longitudes from 26.980' to
	 * 27.020'. The middle of that bounding box is therefore exactly CENTER, which the "nowhere"
	 * center case relies on.
	 */
	private static final String SEVEN = "W1,W2,W3,W4,W5,W6,W7";
	/**
	 * Six valid waymarks; the rule tests add one row to this list to break exactly one rule.
	 */
	private static final String SIX = "W1,W2,W3,W4,W5,W6";

	// code, department, category (empty: no category block), coordinate, owner, notification
	private static final String[][] WAYMARKS = {
			{ "W7", "Signs", "Street Signs", CENTER, "Owner", "" },
			{ "W1", "Animals", "Animal Statues", "N 51° 30.010 E 007° 27.000", "Owner", "" },
			{ "W2", "Buildings", "Churches", "N 51° 29.990 E 007° 27.000", "Owner", "" },
			{ "W3", "Business", "Farmer's Markets", "N 51° 30.000 E 007° 27.010", "Owner", "" },
			{ "W4", "Culture", "Murals", "N 51° 30.000 E 007° 26.990", "Owner", "" },
			{ "W5", "History", "Historical Markers", "N 51° 30.020 E 007° 27.020", "Owner", "" },
			{ "W6", "Recreation", "Playgrounds", "N 51° 29.980 E 007° 26.980", "Owner", "" },
			{ "W8", "Animals", "Animal Statues", "N 51° 30.005 E 007° 27.005", "Owner", "Temporarily unavailable" },
			{ "WMID", "Nature", "Significant Trees", "N 51° 30.170 E 007° 27.000", "Owner", "" },
			{ "WFAR", "Nature", "Significant Trees", "N 51° 30.500 E 007° 27.000", "Owner", "" },
			{ "WOTHER", "Monuments", "War Memorials", "N 51° 30.001 E 007° 27.001", "Other", "" },
			{ "WODD", "Unlisted", "Odd Things", CENTER, "Owner", "" },
			{ "WNOCAT", "Signs", "", CENTER, "Owner", "" } };

	@Autowired
	private MockMvc mvc;

	/**
	 * The same RestTemplate bean the application uses, so binding a mock server to it intercepts
	 * the site calls.
	 */
	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private CategoryService categoryService;

	@BeforeEach
	void bindSite() {
		// Built anew before each test. With ignoreExpectOrder and manyTimes, the directory and the
		// waymark pages can be requested in any order and as often as needed.
		MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
		server.expect(ExpectedCount.manyTimes(), requestTo(SITE + "/cat/categorydirectory.aspx?f=1"))
				.andRespond(withSuccess(categoryDirectory(), MediaType.TEXT_HTML));
		// Pages are matched by exact path, so a code missing from WAYMARKS, such as WNONE, gets a
		// 404. The UTF-8 charset keeps the degree signs in the coordinates intact.
		server.expect(ExpectedCount.manyTimes(), requestTo(startsWith(SITE + "/waymarks/")))
				.andRespond(request -> Arrays.stream(WAYMARKS)
						.filter(x -> request.getURI().getPath().equals("/waymarks/" + x[0])).findFirst()
						.map(x -> withSuccess(waymarkPage(x), new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8)))
						.orElse(withStatus(HttpStatus.NOT_FOUND)).createResponse(request));
	}

	/**
	 * The icon file is named after the department, and the name is "Name of" plus the code. The
	 * category text has its apostrophe written as &#39;, and the category and notification blocks
	 * are left out when their fields are empty.
	 */
	private static String waymarkPage(final String[] w) {
		return "<html><body>\n<div id=\"wm_name\"><img src='/images/cat_icons/" + w[1] + ".gif'>Name of " + w[0] + "</div>\n"
				+ (w[2].isEmpty() ? "" : "<div id=\"wm_category\"><a href='/cat'>" + w[2].replace("'", "&#39;") + "</a></div>\n")
				+ "<div id='wm_code'><strong>Waymark Code:</strong> " + w[0] + "</div>\n"
				+ "<div class='wm_photo'><img src='https://img.geocaching.com/waymarking/display/p" + w[0] + ".jpg' name='rollimg' /></div>\n"
				+ "<div id=\"wm_coordinates\"><strong>" + w[3] + "</strong></div>\n"
				+ "<div id=\"wm_postedby\"><a href='/users'>" + w[4] + "</a></a></div>\n"
				+ (w[5].isEmpty() ? "" : "<div class=notification>" + w[5] + "</div>\n")
				+ "<div id=wm_longdesc>Text</div>\n<div id=\"wm_variables\"></div>\n</body></html>";
	}

	/**
	 * Writes each distinct department once, in first-seen order, followed by its distinct
	 * non-empty categories. For example, Animals gets a single child, Animal Statues, although W1
	 * and W8 both use it, and Signs gets only Street Signs because WNOCAT's category is empty.
	 */
	private static String categoryDirectory() {
		StringBuilder builder = new StringBuilder("<html><body>\n<div>");
		Arrays.stream(WAYMARKS).map(x -> x[1]).distinct().forEach(department -> {
			builder.append("<p class='cat_parent'><a href='/cat'>").append(department).append("</A></p>\n");
			Arrays.stream(WAYMARKS).filter(x -> x[1].equals(department) && !x[2].isEmpty()).map(x -> x[2]).distinct()
					.forEach(x -> builder.append("<p class='cat_child'><a href='/cat'>").append(x).append("</A></p>\n"));
		});
		return builder.append("</div>\n</body></html>").toString();
	}

	/**
	 * Sends both parameters even when they are empty and decodes the body as UTF-8, so that degree
	 * signs compare correctly.
	 */
	private String call(final String endpoint, final String codes, final String center) throws Exception {
		return mvc.perform(get(endpoint).param("code", codes).param("center", center)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	void waymarksAreListedByDepartmentWithDistancesAndMap() throws Exception {
		// The codes are given out of order; the assertions expect department order, with W1 and W8
		// under Department 1 ahead of W7 under Department 12.
		String page = call("/waymarks", "W7,W1,W8", CENTER);

		assertThat(page).containsSubsequence("<td><span><b>Department 1: Animals</b></span><br />Category: Animal Statues<br />W1",
				"<span style=\"color: red;\"><b>Department 1: Animals</b></span>", "W8",
				"<br /><span style='color: red'>Temporarily unavailable</span>", "Department 12: Signs", "W7")
				.contains("<img src=\"https://s3.amazonaws.com/gs-waymarking-images/pW1_d.jpg\"",
						"<img src='https://www.waymarking.com/images/cat_icons/Animals.gif' />",
						"Name of W1</a><br />Distance: 18m / 0.011mi</td>", "Name of W7</a><br />Distance: 0m / 0.0mi</td>",
						"<a href=\"https://flopp.net/?c=51.5:7.45&z=17&t=OPENSTREETMAP&m=0:51.5:7.45:160:O:000000*1:",
						"::W1:7f0000*", "::W7:00ffff*&d=\" target=\"flopp\">map</a>");
		// A page without a category block must still be listed, under department 0.
		assertThat(call("/waymarks", "WNOCAT", CENTER))
				.contains("<b>Department 0: - unknown -</b></span><br />Category: No category found<br />WNOCAT");
	}

	@Test
	void errorsConfirmsALucky7WithinATenthMileAndDoublesTheTally() throws Exception {
		// Seven points within a tenth mile give Tally=14, and the centre is printed as 7° rather
		// than 007°.
		assertThat(call("/errors", SEVEN, CENTER)).doesNotContain("Kein Lucky 7")
				.contains("All points within a tenth mile radius", "Center of Lucky-7 at <b>N 51° 30.000 E 7° 27.000</b> Tally=14</p>");
	}

	@Test
	void textboxListsTheWaymarksAsHtmlCode() throws Exception {
		// An empty center is accepted here. Each line starts with the department number and is
		// HTML-escaped, and W1 (department 1) comes before W3 (department 3) despite the input
		// order.
		assertThat(call("/textbox", "W3,W1", "")).isEqualTo("<pre>"
				+ "1. Animal Statues - &lt;a href=\"https://coord.info/W1\"&gt;W1&lt;/a&gt;&lt;br /&gt;\n"
				+ "3. Farmer&#39;s Markets - &lt;a href=\"https://coord.info/W3\"&gt;W3&lt;/a&gt;&lt;br /&gt;\n</pre>");
	}

	@Test
	void errorsAppliesTheLucky7Rules() throws Exception {
		assertThat(call("/errors", SIX, CENTER)).contains("less than 7 entries").doesNotContain("Tally");
		assertThat(call("/errors", SIX + ",WOTHER", CENTER)).contains("different owners").doesNotContain("Tally");
		assertThat(call("/errors", SIX + ",WFAR", CENTER)).contains("out of half mile radius")
				.doesNotContain("All points within").doesNotContain("Tally");
		// WMID keeps the set valid within half a mile but not within a tenth mile, which halves
		// the tally to 7.
		assertThat(call("/errors", SIX + ",WMID", CENTER)).doesNotContain("Kein Lucky 7").doesNotContain("All points within")
				.contains("Tally=7</p>");
		// An unparsable center is replaced by the middle of the waymarks' bounding box.
		assertThat(call("/errors", SEVEN, "nowhere")).contains("Center of Lucky-7 at <b>N 51° 30.000 E 7° 27.000</b> Tally=14");
	}

	@Test
	void categoryDirectoryIsParsedIntoDepartments() throws Exception {
		// Uses the context's bean, whose directory comes from the mock server bound in bindSite.
		assertThat(categoryService.findForCategoryName("Churches").getDepartment()).isEqualTo(2);
		// Only the &#39; form of the apostrophe, as it appears on the waymark pages, is expected
		// to find the category; the plain apostrophe below must not.
		assertThat(categoryService.findForCategoryName("Farmer&#39;s Markets").getDepartment()).isEqualTo(3);
		assertThat(categoryService.findForCategoryName("Farmer's Markets").getTitle()).isEqualTo("No category found");
		assertThat(categoryService.findForCategoryName("Odd Things").getDepartment()).isZero();

		// Two lookups at once on an empty list fetch the directory once.
		MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
		server.expect(ExpectedCount.once(), requestTo(SITE + "/cat/categorydirectory.aspx?f=1")).andRespond(request -> {
			// Delays the response by 200 ms so that the second lookup arrives while the first
			// fetch is still running.
			LockSupport.parkNanos(200_000_000L);
			return withSuccess(categoryDirectory(), MediaType.TEXT_HTML).createResponse(request);
		});
		// A new service starts with no categories loaded, unlike the context bean.
		CategoryService emptyService = new CategoryService(restTemplate);
		// Runs on the common fork-join pool at the same time as the lookup on the next line.
		CompletableFuture<WmCategory> other = CompletableFuture.supplyAsync(() -> emptyService.findForCategoryName("Churches"));
		assertThat(emptyService.findForCategoryName("Murals").getDepartment()).isEqualTo(4);
		assertThat(other.get().getDepartment()).isEqualTo(2);
		// Fails if the directory was requested more or fewer times than once.
		server.verify();
	}

	@Test
	void errorAnswers() throws Exception {
		for (String endpoint : new String[] { "/waymarks", "/errors", "/textbox" }) {
			// An empty code list yields the same message from every endpoint, still with status
			// 200, because call asserts isOk.
			assertThat(call(endpoint, "", CENTER)).isEqualTo("<p>No waymark codes present.</p>");
		}
		// WNONE makes the mock answer 404, so the errors page is expected to start with "Failure:
		// ", the exception class and the status.
		assertThat(call("/errors", "W1,WNONE", CENTER))
				.startsWith("Failure: org.springframework.web.client.HttpClientErrorException$NotFound : 404");
	}
}
