package net.garsatec.waymarking.lucky7.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import net.garsatec.waymarking.lucky7.domain.GpsCoordinate;

import org.junit.jupiter.api.Test;

class DistanceHelperTest {

	@Test
	void measuresOnTheEllipsoid() {
		GpsCoordinate point = new GpsCoordinate(51.5, 7.45);
		// One minute of latitude at 51.5 degrees north is 1854.3 m on the WGS84 ellipsoid.
		assertThat(DistanceHelper.distanceInKM(point, new GpsCoordinate(51.5 + (1.0 / 60), 7.45))).isCloseTo(1.8543, within(0.0001));
		assertThat(DistanceHelper.distanceInKM(point, point)).isZero();
	}
}
