/*
 * Serves three HTML endpoints that take repeated code parameters naming waymarks and an optional
 * center coordinate. Each endpoint resolves the codes through WaymarkService, sorts the results by
 * department number and writes markup into a StringBuilder. /waymarks renders a table of entries
 * plus a map link, /errors checks the Lucky 7 rules and reports a tally, and /textbox emits
 * entity-escaped list markup to copy as text. The center is parsed from the request when possible
 * and otherwise computed by the service from the waymarks. Any exception inside a request becomes
 * an escaped failure message instead of an error response.
 */
package net.garsatec.waymarking.lucky7.controller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.garsatec.waymarking.lucky7.domain.GpsCoordinate;
import net.garsatec.waymarking.lucky7.domain.Waymark;
import net.garsatec.waymarking.lucky7.domain.WmCategory;
import net.garsatec.waymarking.lucky7.service.DepartmentService;
import net.garsatec.waymarking.lucky7.service.WaymarkService;
import net.garsatec.waymarking.lucky7.util.DistanceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
public class Lucky7Controller {
	private static final Logger log = LoggerFactory.getLogger(Lucky7Controller.class);

	/**
	 * Resolves codes to waymarks and computes the fallback center; it is injected once and shared
	 * by all requests.
	 */
	private final WaymarkService waymarkService;

	@Autowired
	public Lucky7Controller(final WaymarkService waymarkService) {
		this.waymarkService = waymarkService;
	}

	@RequestMapping("/waymarks")
	@ResponseBody
	public String getWaymarkList(@RequestParam(value = "center", required = false) String center,
			@RequestParam("code") List<String> waymarkList) {
		if ((waymarkList == null) || (waymarkList.size() <= 0)) {
			return "<p>No waymark codes present.</p>";
		} else {
			// A failure in lookup, parsing or rendering is caught here, so the caller still gets
			// an HTML body describing the exception.
			try {
				StringBuilder builder = new StringBuilder();

				List<Waymark> waymarks = initializeWaymarkList(waymarkList);

				// The sorted list feeds both the table, which flags repeated departments by
				// comparing neighbours, and the map link.
				buildPageContents(waymarks, builder, getCenterPoint(center, waymarks));

				return builder.toString();
			} catch (Exception e) {
				return failureMessage(e);
			}
		}
	}

	@RequestMapping("/errors")
	@ResponseBody
	public String getWaymarkErrors(@RequestParam(value = "center", required = false) String center,
			@RequestParam("code") List<String> waymarkList) {
		if ((waymarkList == null) || (waymarkList.size() <= 0)) {
			return "<p>No waymark codes present.</p>";
		} else {
			try {
				StringBuilder builder = new StringBuilder();

				List<Waymark> waymarks = initializeWaymarkList(waymarkList);

				// Uses the same lookup and center resolution as /waymarks but writes only rule
				// violations, the center and the tally.
				checkWaymarksForErrors(waymarks, builder, getCenterPoint(center, waymarks));

				return builder.toString();
			} catch (Exception e) {
				return failureMessage(e);
			}
		}
	}

	@RequestMapping("/textbox")
	@ResponseBody
	public String getTextbox(@RequestParam(value = "center", required = false) String center,
			@RequestParam("code") List<String> waymarkList) {
		if ((waymarkList == null) || (waymarkList.size() <= 0)) {
			return "<p>No waymark codes present.</p>";
		} else {
			try {
				StringBuilder builder = new StringBuilder();

				List<Waymark> waymarks = initializeWaymarkList(waymarkList);

				// The two-argument overload prints plain list lines with no distances and no map
				// link.
				buildPageContents(waymarks, builder);

				return builder.toString();
			} catch (Exception e) {
				return failureMessage(e);
			}
		}
	}

	/**
	 * The class name and the message go straight into the page, so both are HTML-escaped.
	 * String.valueOf turns a null message into the text null.
	 */
	private static String failureMessage(final Exception e) {
		return "Failure: " + HtmlUtils.htmlEscape(e.getClass().getName()) + " : "
				+ HtmlUtils.htmlEscape(String.valueOf(e.getMessage()));
	}

	/**
	 * Builds a paragraph linking to an external map, with the center marked and one numbered
	 * marker per waymark. It returns an empty string when there are no waymarks or when any step
	 * throws, so the main page still renders.
	 */
	private String getFlopp(final GpsCoordinate centerpoint, final List<Waymark> waymarks) {
		if ((waymarks == null) || (waymarks.size() <= 0)) {
			return "";
		} else {
			try {
				StringBuilder builder = new StringBuilder();

				// The default is an 800 m circle at zoom 15. When every waymark lies under 0.160
				// km from the center, this becomes a 160 m circle at zoom 17: seven points all
				// within 150 m give z=17 and a radius of 160.
				String distance = "800";
				String zFactor = "15";
				if (waymarks.stream().allMatch(x -> DistanceHelper.distanceInKM(centerpoint, x.getCoordinate()) < .160)) {
					distance = "160";
					zFactor = "17";
				}

				// The m parameter holds records separated by asterisks, with fields separated by
				// colons. The center record carries the radius; each waymark record carries its
				// counter, coordinates, code and department colour.
				builder.append("<p>See the waymarks on a <a href=\"https://flopp.net/?c=");
				builder.append(centerpoint.getNorthing());
				builder.append(":");
				builder.append(centerpoint.getEasting());
				builder.append("&z=");
				builder.append(zFactor);
				builder.append("&t=OPENSTREETMAP&m=0:");
				builder.append(centerpoint.getNorthing());
				builder.append(":");
				builder.append(centerpoint.getEasting());
				builder.append(":");
				builder.append(distance);
				builder.append(":O:000000*");

				// AtomicInteger only serves as a mutable counter that the lambda can capture.
				// Numbering starts at 1 and follows list order, which is sorted by department.
				AtomicInteger waymarkCounter = new AtomicInteger(1);
				waymarks.forEach(x -> {
					builder.append(waymarkCounter.getAndIncrement());
					builder.append(":");
					builder.append(x.getCoordinate().getNorthing());
					builder.append(":");
					builder.append(x.getCoordinate().getEasting());
					builder.append("::");
					builder.append(x.getCode());
					builder.append(":");
					builder.append(DepartmentService.getColorForDepartment(x.getCategory().getDepartment()));
					builder.append("*");
				});
				builder.append("&d=\" target=\"flopp\">map</a> (@ flopp.net)</p>\n");

				return builder.toString();
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * Looks up each code in request order, then sorts by department. List.sort is stable, so
	 * waymarks of the same department keep their request order, and a repeated code is looked up
	 * and listed twice.
	 */
	private List<Waymark> initializeWaymarkList(final List<String> waymarkList) {
		List<Waymark> waymarks = new ArrayList<>();
		waymarkList.forEach(x -> waymarks.add(waymarkService.getWaymarkFor(x)));
		waymarks.sort(Comparator.comparingInt(x -> x.getCategory().getDepartment()));
		return waymarks;
	}

	/**
	 * A non-blank center that parses wins. A blank center, or one whose parsing throws (unmatched
	 * or out-of-range text raises ArithmeticException), is logged and replaced by the service's
	 * computed center.
	 */
	private GpsCoordinate getCenterPoint(final String center, final List<Waymark> waymarks) {
		if (StringUtils.isNotBlank(center)) {
			try {
				return new GpsCoordinate(center);
			} catch (Exception exception) {
				log.error("Unable to parse the coordinate string \"{}\", calculating center instead.", center);
			}
		}
		return waymarkService.calculateCenter(waymarks);
	}

	/**
	 * Writes one red paragraph per violated rule, and each violation zeroes the tally. Passing
	 * every check makes the tally equal to the count, doubled when every point is within 0.160 km:
	 * 8 waymarks within 150 m give Tally=16.
	 */
	private void checkWaymarksForErrors(final List<Waymark> waymarks, final StringBuilder builder, final GpsCoordinate centerpoint) {
		int tallyFactor = 1;
		if (7 > waymarks.size()) {
			builder.append("<p style=\"color: red\"><b>Kein Lucky 7 - Weniger als 7 Eintr&auml;ge / No Lucky 7 - less than 7 entries</b></p>\n");
			tallyFactor = 0;
		}

		// Callers only get here with at least one code, so the list is non-empty and get(0) has an
		// element.
		String creator = waymarks.get(0).getCreator();
		if (waymarks.stream().anyMatch(x -> !x.getCreator().equals(creator))) {
			builder.append(
					"<p style=\"color: red\"><b>Kein Lucky 7 - Verschiedene Owner / No Lucky 7 - different owners</b></p>\n");
			tallyFactor = 0;
		}

		// With a null center, the radius checks, the center line and the tally are all skipped.
		if (centerpoint != null) {
			// Any distance above 0.799 km breaks the radius rule. The small-radius bonus is
			// checked only when no point is out of range, and doubling a tally already zeroed by
			// an earlier rule keeps it at 0.
			if (waymarks.stream().anyMatch(x -> DistanceHelper.distanceInKM(centerpoint, x.getCoordinate()) > .799)) {
				builder.append(
						"<p style=\"color: red\"><b>Kein Lucky 7 - Punkte nicht innerhalb 800m Radius / No Lucky 7 - points out of half mile radius</b></p>\n");
				tallyFactor = 0;
			} else if (waymarks.stream().allMatch(x -> DistanceHelper.distanceInKM(centerpoint, x.getCoordinate()) < .160)) {
				builder.append(
						"<p style=\"color: green\"><b>Alle Punkte innerhalb 160m Radius / All points within a tenth mile radius</b></p>\n");
				tallyFactor *= 2;
			}

			builder.append("<p>Zentrum des Lucky-7 bei / Center of Lucky-7 at <b>");
			builder.append(centerpoint);
			builder.append("</b>");
			// The tally is printed only when no rule failed.
			if (tallyFactor > 0) {
				builder.append(" Tally=");
				builder.append(tallyFactor * waymarks.size());
			}
			builder.append("</p>\n");
		}
	}

	/**
	 * Writes one table row per waymark, then the map link, inside a bordered div.
	 */
	private void buildPageContents(final List<Waymark> waymarks, final StringBuilder builder, final GpsCoordinate centerpoint) {
		builder.append(
				"<p><b>Verwendete Waymarks / Used waymarks</b></p>\n<div style=\"margin:20px;padding:20px;border:1px solid #c0c0c0;\">\n<table border=\"0\">\n");
		// Because the list is sorted, comparing each row with the previous one catches every
		// repeated department: departments 1, 3, 3 mark the second 3 red. Starting at 0 means the
		// first row is flagged only if its department is 0.
		int lastDepartment = 0; // Used for comparison below.
		for (Waymark waymark : waymarks) {
			builder.append(getFragment(waymark, (waymark.getCategory().getDepartment() == lastDepartment), centerpoint));
			lastDepartment = waymark.getCategory().getDepartment();
		}

		builder.append("</table>\n");
		builder.append(getFlopp(centerpoint, waymarks));
		builder.append("</div>\n\n");
	}

	/**
	 * Anchor tags are written as HTML entities inside pre, so the browser shows them as copyable
	 * text, giving one line per waymark such as "3. Title - <a href=...>CODE</a><br />".
	 */
	private void buildPageContents(final List<Waymark> waymarks, final StringBuilder builder) {
		builder.append("<pre>");
		for (Waymark waymark : waymarks) {
			builder.append(waymark.getCategory().getDepartment());
			builder.append(". ");
			builder.append(waymark.getCategory().getTitle());
			builder.append(" - &lt;a href=\"https://coord.info/");
			builder.append(waymark.getCode());
			builder.append("\"&gt;");
			builder.append(waymark.getCode());
			builder.append("&lt;/a&gt;&lt;br /&gt;\n");
		}
		builder.append("</pre>");
	}

	/**
	 * Distance is floored to whole metres. Miles are metres divided by 1.609, floored and then
	 * scaled to three decimals: 1234 m gives floor(766.9)/1000 = 0.766 mi. The notification is
	 * appended in red only when it is non-blank.
	 */
	private String getFragment(final Waymark waymark, boolean isDuplicateDepartment, final GpsCoordinate centerpoint) {
		WmCategory category = waymark.getCategory();
		int distance = (int) Math.floor(DistanceHelper.distanceInKM(centerpoint, waymark.getCoordinate()) * 1000);
		return "<tr valign=\"top\">\n" + "<td><a href=\"https://coord.info/" + waymark.getCode() + "\"><img src=\""
				+ getWaymarkPictureAddress(waymark.getDefaultPictureUID()) + "\" width=\"80px\" /></a></td>\n"
				+ "<td height='110px'><br /><img src='https://www.waymarking.com" + category.getCatIcon()
				+ "' /></td>\n" + "<td><span" + (isDuplicateDepartment ? " style=\"color: red;\"" : "") + "><b>Department "
				+ category.getDepartment() + ": " + DepartmentService.getDepartmentForNumber(category.getDepartment())
				+ "</b></span><br />Category: " + category.getTitle() + "<br />" + waymark.getCode()
				+ ": <a href=\"https://coord.info/" + waymark.getCode() + "\">" + waymark.getName() + "</a><br />Distance: "
				+ distance + "m / " + (Math.floor(distance / 1.609) / 1000) + "mi"
				+ (StringUtils.isNotBlank(waymark.getNotification())
						? "<br /><span style='color: red'>" + waymark.getNotification() + "</span>"
						: "")
				+ "</td>\n</tr>\n";
	}

	/**
	 * Inserts _d before the extension, or appends _d.jpg when the UID has no dot: abc.png becomes
	 * abc_d.png. replace changes every dot, not only the last one.
	 */
	private String getWaymarkPictureAddress(final String pictureUID) {
		String defaultAddress = "https://s3.amazonaws.com/gs-waymarking-images/";

		if (pictureUID.contains(".")) {
			return defaultAddress + pictureUID.replace(".", "_d.");
		} else {
			return defaultAddress + pictureUID + "_d.jpg";
		}
	}

}
