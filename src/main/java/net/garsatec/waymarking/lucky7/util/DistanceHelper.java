/*
 * Computes the distance in kilometres between two coordinates, reading northing and easting as
 * latitude and longitude in degrees. It uses the WGS84 equatorial radius and flattening. A
 * spherical central-angle distance is first computed from half-differences, then corrected by
 * terms scaled by the flattening.
 */
package net.garsatec.waymarking.lucky7.util;

import net.garsatec.waymarking.lucky7.domain.GpsCoordinate;

public class DistanceHelper {

    private static final double EARTHRADIUS = 6378.137;
    private static final double f = (1/298.257223563);
    /**
     * Points closer than this in both half-differences return 0. This also avoids dividing by w =
     * 0 when computing r.
     */
    private static final double EPSILON = 0.0000000000001;

    /**
     * converts an angle in degrees to radians (Bogenmass)
     */
    public static double bogenmass(double winkel) {
        return winkel * (Math.PI / 180.0);
    }

    /**
     * calculates the distance between coordinate one and two
     */
    public static double distanceInKM(final GpsCoordinate one, final GpsCoordinate two) {
        double dx1 = one.getNorthing();
        double dy1 = one.getEasting();
        double dx2 = two.getNorthing();
        double dy2 = two.getEasting();
        // F is the mean latitude, G half the latitude difference and L half the longitude
        // difference. For example, latitudes 50 and 48 give F = 49 and G = 1.
        double fGrad = (dx1 + dx2) / 2.0;
        double gGrad = (dx1 - dx2) / 2.0;
        double lGrad = (dy1 - dy2) / 2.0;
        if (Math.abs(gGrad) < EPSILON && Math.abs(lGrad) < EPSILON)
            return 0.0;
        double fRad =  bogenmass(fGrad);
        double gRad = bogenmass(gGrad);
        double lRad = bogenmass(lGrad);
        double sinGRad = Math.sin(gRad);
        double cosGRad = Math.cos(gRad);
        double sinFRad = Math.sin(fRad);
        double cosFRad = Math.cos(fRad);
        double sinLRad = Math.sin(lRad);
        double cosLRad = Math.cos(lRad);
        double s = sinGRad*sinGRad*cosLRad*cosLRad + cosFRad*cosFRad*sinLRad*sinLRad;
        double c = cosGRad*cosGRad*cosLRad*cosLRad + sinFRad*sinFRad*sinLRad*sinLRad;
        // w is half the central angle, so d = 2·w·radius is the spherical distance.
        double w = Math.atan(Math.sqrt(s/c));
        double d = 2.0*w*EARTHRADIUS;
        // r, h1 and h2 form the first-order flattening correction applied to d in the return.
        double r = Math.sqrt(s*c)/w;
        double h1 = (3.0*r-1.0)/(2.0*c);
        double h2 = (3.0*r+1.0)/(2.0*s);
        return  d*(1.0+f*h1*sinFRad*sinFRad*cosGRad*cosGRad-f*h2*cosFRad*cosFRad*sinGRad*sinGRad);
    }

}
