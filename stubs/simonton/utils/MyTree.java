/*
 * Stand-in for the k-d tree of the outside library simonton.utils, which no registry serves: a
 * list scanned with a bounded max-heap, exact by the metric it is given. Only the members that
 * targeting.WaveGun calls.
 */
package simonton.utils;

import java.util.ArrayList;

import targeting.Metric;

public class MyTree {
	private final ArrayList<Cluster.Point> points = new ArrayList<Cluster.Point>();

	// The dimensions, bucket size and tuning values shape a real tree; a list needs none of them.
	public MyTree(int dimensions, int bucketSize, double ratio, int limit) {
	}

	public void add(Cluster.Point point) {
		points.add(point);
	}

	/** The count nearest stored points to query, or all of them when fewer are stored. */
	public Cluster nearest(double[] query, int count, Metric metric) {
		Cluster cluster = new Cluster();
		for (Cluster.Point point : points) {
			point.distance = metric.distance(query, point.coordinates);
			cluster.add(point, count);
		}
		return cluster;
	}
}
