package targeting;

/**
 * Angle and distance helpers. Angles are in degrees in Robocode's compass convention: 0 is north
 * (+y), 90 is east (+x), clockwise, so x goes with sin and y with cos.
 */
public class MathUtil {
	public static double sin(double deg) { return Math.sin(Math.toRadians(deg)); }

	public static double cos(double deg) { return Math.cos(Math.toRadians(deg)); }

	// Bearing from point 1 to point 2, in [0, 360)
	public static double absoluteBearing(double x1, double y1, double x2, double y2) {
		double bearing = Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
		return bearing < 0.0 ? bearing + 360.0 : bearing;
	}

	// Into [-180, 180)
	public static double normalizeRelativeAngle(double deg) {
		return robocode.util.Utils.normalRelativeAngleDegrees(deg);
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.sqrt(squaredDistance(x1, y1, x2, y2));
	}

	public static double squaredDistance(double x1, double y1, double x2, double y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}
}
