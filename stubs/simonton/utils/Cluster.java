/*
 * Stand-in for the Cluster of the outside k-d tree library simonton.utils, which no registry
 * serves: only the members that targeting.WaveGun calls.
 */
package simonton.utils;

import java.util.PriorityQueue;

/** The points a nearest-neighbour search found, handed out farthest first. */
public class Cluster {
	private final PriorityQueue<Point> points =
		new PriorityQueue<Point>(11, (a, b) -> Double.compare(b.distance, a.distance));

	public int size() { return points.size(); }

	/** Removes and returns the farthest remaining point. */
	public Point pop() { return points.poll(); }

	/** Adds a point, then drops the farthest while more than max are held. */
	void add(Point point, int max) {
		points.add(point);
		while (points.size() > max) points.poll();
	}

	public static class Point {
		public final Object value;
		final double[] coordinates;
		public double distance;            // distance from the last query

		public Point(Object value, double[] coordinates) {
			this.value = value;
			this.coordinates = coordinates;
		}
	}
}
