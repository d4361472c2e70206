/*
 * Stand-in for the waymarking site, which can't be reached from here. It is not the site: it renders
 * the waymark pages and the category directory from a data file, in the markup that WaymarkService
 * and CategoryService read.
 *
 * Start: java stubs/WaymarkingSite.java PORT DATAFILE
 * Data file: UTF-8, one waymark a line, fields separated by a tab, lines starting with # ignored:
 * code, name, department, category, category icon path, photo id, coordinate, owner, notification,
 * long description.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WaymarkingSite {

	public static void main(final String[] args) throws IOException {
		Map<String, String[]> waymarks = new LinkedHashMap<>();
		for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] fields = line.split("\t", -1);
				waymarks.put(fields[0], fields);
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/waymarks/", exchange -> {
			String[] waymark = waymarks.get(exchange.getRequestURI().getPath().substring("/waymarks/".length()));
			if (waymark == null) {
				send(exchange, 404, "<p>Waymark not found</p>");
			} else {
				send(exchange, 200, waymarkPage(waymark));
			}
		});
		server.createContext("/cat/categorydirectory.aspx", exchange -> send(exchange, 200, categoryDirectory(waymarks)));
		server.start();
		System.out.println("Waymarking stand-in on http://localhost:" + args[0] + " with " + waymarks.size() + " waymarks");
	}

	private static String waymarkPage(final String[] waymark) {
		return "<html><head><title>" + waymark[1] + "</title></head><body>\n"
				+ "<div id=\"wm_name\"><img src='" + waymark[4] + "'>" + waymark[1] + "</div>\n"
				+ "<div id=\"wm_category\">Category: <a href='/cat/details.aspx?f=1'>" + waymark[3].replace("'", "&#39;") + "</a></div>\n"
				+ "<div id='wm_code'><strong>Waymark Code:</strong> " + waymark[0] + "</div>\n"
				+ "<div class='wm_photo'><a href='/gallery/image.aspx?f=1'><img src='https://img.geocaching.com/waymarking/display/"
				+ waymark[5] + ".jpg' name='rollimg' /></a></div>\n"
				+ "<div id=\"wm_coordinates\"><strong>" + waymark[6] + "</strong></div>\n"
				+ "<div id=\"wm_postedby\">Posted by: <a href='/users/profile.aspx?f=1'><a href='/users/profile.aspx?f=1'>"
				+ waymark[7] + "</a></a></div>\n"
				+ (waymark[8].isEmpty() ? "" : "<div class=notification>" + waymark[8] + "</div>\n")
				+ "<div id=wm_longdesc><strong>Long Description:</strong><br />" + waymark[9] + "</div>\n"
				+ "<div id=\"wm_variables\"></div>\n</body></html>\n";
	}

	private static String categoryDirectory(final Map<String, String[]> waymarks) {
		Map<String, Set<String>> departments = new LinkedHashMap<>();
		waymarks.values().forEach(x -> departments.computeIfAbsent(x[2], k -> new LinkedHashSet<>()).add(x[3]));

		StringBuilder builder = new StringBuilder("<html><body>\n<div>");
		departments.forEach((department, categories) -> {
			builder.append("<p class='cat_parent'><a href='/cat/categorydirectory.aspx?f=1'>").append(department).append("</A></p>\n");
			categories.forEach(x -> builder.append("<p class='cat_child'><a href='/cat/details.aspx?f=1'>").append(x).append("</A></p>\n"));
		});
		return builder.append("</div>\n</body></html>\n").toString();
	}

	private static void send(final HttpExchange exchange, final int status, final String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
