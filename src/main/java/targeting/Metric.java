package targeting;

/**
 * The distance between two feature vectors that the trees rank neighbours by: the plain Euclidean
 * distance over all dimensions.
 */
public class Metric {
	public double distance(double[] a, double[] b) {
		double sum = 0.0;
		for (int i = 0; i < a.length; ++i)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return Math.sqrt(sum);
	}
}
