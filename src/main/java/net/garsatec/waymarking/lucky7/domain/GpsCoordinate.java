/*
 * Holds an immutable latitude/longitude pair in decimal degrees, range-checked to ±90 and ±180.
 * The string constructor trims and upper-cases the input and turns quote marks into spaces. It
 * then tries four formats in turn and the first full match wins: a signed decimal pair,
 * hemisphere-prefixed decimals, degrees with decimal minutes, and degrees-minutes-seconds.
 * toString reverses this, giving hemisphere-prefixed degrees and minutes with three decimals.
 */
package net.garsatec.waymarking.lucky7.domain;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class GpsCoordinate {
	private final Pattern twoNumbers = Pattern.compile("(-?\\d{1,2}|-?\\d{1,2}\\.\\d*)(?:\\s*,|\\s)\\s*(-?\\d{1,3}|-?\\d{1,3}\\.\\d*)");
	private final Pattern twoNumbersWithPrefix = Pattern.compile("(N|S|\\-)\\s*(\\d{1,2}|\\d{1,2}\\.\\d*)\\s*,?\\s*(E|W|\\-)\\s*(\\d{1,3}|\\d{1,3}\\.\\d*)");
	private final Pattern fourNumbers = Pattern.compile(
			"(N|S|\\-)\\s*(\\d{1,2})(?:\u00b0|\\s)\\s*(\\d{1,2}\\.\\d*|\\d{1,2})\\s*'?\\s*,?\\s*(E|W|\\-)\\s*(\\d{1,3})(?:\u00b0|\\s)\\s*(\\d{1,2}\\.\\d*|\\d{1,2})\\s*'?");
	private final Pattern sixNumbers = Pattern.compile(
			"(N|S|\\-)\\s*(\\d{1,2})(?:\u00b0|\\s)\\s*(\\d{1,2})\\s*'?\\s*(\\d{1,2}\\.\\d*|\\d{1,2})\\s*\"?\\s*,?\\s*(E|W|\\-)\\s*(\\d{1,3})(?:\u00b0|\\s)\\s*(\\d{1,2})\\s*'?\\s*(\\d{1,2}\\.\\d*|\\d{1,2})\\s*\"?\\s*");

	private final double northing;
	private final double easting;

	public GpsCoordinate(final double northing, final double easting) {
		if ((Math.abs(northing) > 90) || (Math.abs(easting) > 180)) {
			throw new ArithmeticException("Invalid coordinates given: " + northing + ", " + easting);
		}

		this.northing = northing;
		this.easting = easting;
	}

	public GpsCoordinate(final String coordinate) {
		String upperCoordinate = StringUtils.trimToEmpty(coordinate).toUpperCase().replace('\'', ' ').replace('"', ' ');

		// These sentinels lie outside the valid range, so input matching no pattern fails the
		// range check below with ArithmeticException.
		double theNorthing = 91;
		double theEasting = 181;

		Matcher m1 = twoNumbers.matcher(upperCoordinate);
		if (m1.matches()) {
			theNorthing = Double.parseDouble(m1.group(1));
			theEasting = Double.parseDouble(m1.group(2));
		} else {
			Matcher m2 = twoNumbersWithPrefix.matcher(upperCoordinate);
			if (m2.matches()) {
				// The hemisphere letter sets the sign, and anything other than N or E (including
				// '-') counts as negative: "S 12.5, W 3" gives -12.5, -3.
				theNorthing = ("N".equals(m2.group(1)) ? 1 : -1) * Double.parseDouble(m2.group(2));
				theEasting = ("E".equals(m2.group(3)) ? 1 : -1) * Double.parseDouble(m2.group(4));
			} else {
				Matcher m3 = fourNumbers.matcher(upperCoordinate);
				if (m3.matches()) {
					// Minutes are added as fractions of a degree: "N 48 30.5" gives 48 + 30.5/60 =
					// 48.50833.
					theNorthing = ("N".equals(m3.group(1)) ? 1 : -1)
							* (Double.parseDouble(m3.group(2)) + (Double.parseDouble(m3.group(3)) / 60));
					theEasting = ("E".equals(m3.group(4)) ? 1 : -1)
							* (Double.parseDouble(m3.group(5)) + (Double.parseDouble(m3.group(6)) / 60));
				} else {
					Matcher m4 = sixNumbers.matcher(upperCoordinate);
					if (m4.matches()) {
						theNorthing = ("N".equals(m4.group(1)) ? 1 : -1) * (Double.parseDouble(m4.group(2))
								+ (Double.parseDouble(m4.group(3)) / 60) + (Double.parseDouble(m4.group(4)) / 3600));
						theEasting = ("E".equals(m4.group(5)) ? 1 : -1) * (Double.parseDouble(m4.group(6))
								+ (Double.parseDouble(m4.group(7)) / 60) + (Double.parseDouble(m4.group(8)) / 3600));
					}
				}
			}
		}

		if ((Math.abs(theNorthing) > 90) || (Math.abs(theEasting) > 180)) {
			throw new ArithmeticException("Invalid coordinates given: " + upperCoordinate);
		}

		northing = theNorthing;
		easting = theEasting;
	}

	@Override
	public String toString() {
		return toString(" ");
	}

	public String toString(final String div) {
		return (northing < 0 ? "S " : "N ") + doubleToDegrees(northing) + div + (easting < 0 ? "W " : "E ")
				+ doubleToDegrees(easting);
	}

	/**
	 * Splits the value into whole degrees, whole minutes and thousandths of a minute. Rounding can
	 * reach 1000 thousandths, which carries into minutes and then degrees: 48.9999999 renders as
	 * 49° 0.000.
	 */
	private String doubleToDegrees(final double x) {
		double absX = Math.abs(x);
		int degrees = (int) Math.floor(absX);
		int minutes = (int) Math.floor((absX - degrees) * 60);
		int seconds = (int) Math.round((((absX - degrees) * 60) - minutes) * 1000);

		if (seconds == 1000) {
			seconds = 0;
			minutes++;
		}
		if (minutes == 60) {
			minutes = 0;
			degrees++;
		}

		// Left-pads with zeros and keeps the last three digits, so 5 thousandths prints as .005.
		String s = MessageFormat.format("000{0}", Integer.toString(seconds));

		return degrees + "\u00b0 " + minutes + "." + s.substring(s.length() - 3);
	}

	public double getNorthing() {
		return northing;
	}

	public double getEasting() {
		return easting;
	}

}
