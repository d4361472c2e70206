/*
 * Checks that GpsCoordinate turns plain decimal, hemisphere-letter, degree-minute and
 * degree-minute-second strings into signed decimal degrees. It also checks that out-of-range or
 * unreadable input, whether given as a string or as two doubles, throws ArithmeticException.
 */
package net.garsatec.waymarking.lucky7.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;

class GpsCoordinateTest {

	/**
	 * The 1e-9 tolerance absorbs floating-point error from the minute and second divisions.
	 */
	private static void assertParsed(final String coordinate, final double northing, final double easting) {
		GpsCoordinate parsed = new GpsCoordinate(coordinate);
		assertThat(parsed.getNorthing()).as(coordinate).isCloseTo(northing, within(1e-9));
		assertThat(parsed.getEasting()).as(coordinate).isCloseTo(easting, within(1e-9));
	}

	@Test
	void parsesTheAcceptedFormats() {
		assertParsed("51.5, 7.45", 51.5, 7.45);
		assertParsed("-33.5 -70.25", -33.5, -70.25);
		assertParsed("N 51.5 E 7.45", 51.5, 7.45);
		// Lower-case letters are accepted, and S and W make the value negative.
		assertParsed("s 33.5, w 70.25", -33.5, -70.25);
		assertParsed("N 51° 30.000 E 007° 27.000", 51.5, 7.45);
		// 33 + 30.6/60 gives 33.51, and the S negates it.
		assertParsed("S 33° 30.6' W 70° 15'", -33.51, -70.25);
		// 30' 36" is 30/60 + 36/3600 = 0.5 + 0.01, so the latitude is 51.51.
		assertParsed("N 51° 30' 36\" E 7° 27' 0\"", 51.51, 7.45);
	}

	@Test
	void rejectsCoordinatesBeyondTheRange() {
		assertThatThrownBy(() -> new GpsCoordinate("91, 7")).isInstanceOf(ArithmeticException.class);
		assertThatThrownBy(() -> new GpsCoordinate("N 51° 30.000 E 181° 0.000")).isInstanceOf(ArithmeticException.class);
		assertThatThrownBy(() -> new GpsCoordinate("nowhere")).isInstanceOf(ArithmeticException.class);
		// Latitude must stay within ±90 and longitude within ±180, so -90.5 and 180.5 each fail by
		// half a degree.
		assertThatThrownBy(() -> new GpsCoordinate(-90.5, 0)).isInstanceOf(ArithmeticException.class);
		assertThatThrownBy(() -> new GpsCoordinate(0, 180.5)).isInstanceOf(ArithmeticException.class);
	}
}
