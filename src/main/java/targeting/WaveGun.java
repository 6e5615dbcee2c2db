package targeting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.MyTree;

/**
 * Logs every scan as a doubly linked list of samples and indexes their features in k-d trees. aim
 * replays the later paths of similar past samples to find a firing bearing, and it logs waves so
 * each strategy can be scored.
 */
public class WaveGun {
	private TeamRobot robot;
	String name;                         // Bot name

	private final boolean verbose = false;

	private int          gapTicks         = 0;        // diagnostic - number of ticks skipped between scans
	private int          noMatchCount     = 0;        // diagnostic - number of turns with no matches
	private int          maxLog         	= 2400000;  // size of the sample log
	private int          neighbours     	= 150;      // number of neighbours to find for primary strategy
	private int          maxEvaluated   	= 100;      // maximum number of samples evaluated

	private int          batchSize = 10;                // number of best samples to evaluate 
	private int          numStrategies = 2;
	private boolean      useSecondary = false;          // A/B switch for the secondary strategy

	private long[]       uses = new long[numStrategies];   // A count of times each strategy was chosen
	private double[]     hits = new double[numStrategies]; // A count of wave hits, per strategy
	private ArrayList<Wave> waves;                      // Waves that have been fired

	// secondary-strategy specific filters
	private int          secondNeighbours   = 100;      // number of neighbours to find for the secondary strategy
	private int          secondMaxEvaluated = 100;      // maximum number of samples evaluated

	// query/search variables
	private int         topN          = 10;
	private double      botRadius     = 25.0;         // target radius used for the calculation of bot angle

	// K-D tree variables
	private static int primaryDims = 10;
	private static int secondaryDims = 14;

	// Tree variables
	private double[]    features = new double[secondaryDims];
	private MyTree      primaryTree = new MyTree(primaryDims, 20, 1.0, 1000);
	private MyTree      secondaryTree = new MyTree(secondaryDims, 20, 1.0, 1000);

	// Pending samples arrays
	private Queue<Cluster.Point> primaryPending   = new LinkedList<Cluster.Point>();
	private Queue<Cluster.Point> secondaryPending = new LinkedList<Cluster.Point>();
	private int         maxPending       = 20;
	
	// Metric
	private Metric metric = new Metric();

	// State variables
	double lastX;
	double lastY;
	double lastVelocity;
	double lastHeading;
	long   lastTime;

	// Log specific variables
	public  Sample  head;
	public  Sample  tail;
	public  int     logSize = 0;

	// Debug info
	public double averageError = 0.0;
	public double bestScore = 0.0;
	public double bulletPower = 0.0;
	public double scoreSum = 0.0;
	private double   lastDirection     = 1.0;
	private long     velocityChangeTime = 0L;
	private double   prevVelocity;
	private double   prevHeading;
	public  double   spare        = 0.0;

	long     baseTime      = 0L;                         // ticks-past-reset base time
	double   firePower     = 3.0;
	private long     lastTick      = 0L;                    // ticks-past-base of last sample

	private double        fieldWidth;                      // width of the battlefield
	private double        fieldHeight;                     // height of the battlefield
	private double        angularWidth = 0.0;
	double halfPi = Math.PI / 2;                           // constants for wall smoothing
	double wallMargin = 18.0;
	double bottomLimit = wallMargin;
	double leftLimit = wallMargin;
	double topLimit = 600 - wallMargin;
	double rightLimit = 800 - wallMargin;
	
	public WaveGun(TeamRobot robot, String name) {
		this.robot = robot;
		this.name = name;
		this.fieldWidth = this.robot.getBattleFieldWidth();
		this.fieldHeight = this.robot.getBattleFieldHeight();
		waves = new ArrayList<Wave>();
	}
	
	/**
	* Return the log size
	*/
	public long getLogSize() {
		return this.logSize;
	}
	
	/**
	* Prepare the gun for a new round
	*/
	public void reset() {
		waves.clear();
		// Points still pending are discarded, so their samples never reach the trees.
		primaryPending.clear();
		secondaryPending.clear();

		robot.out.println("Log size=" + logSize);

		// With no samples head is null, so pruning must be skipped.
		if (logSize == 0) return;                       // nothing logged yet

		// Prune the log down, if necessary
		while (logSize > maxLog) {
			head = head.next;
			--logSize;
		}

		// Detach the pruned part of the log
		head.prev = null;
	}
	
	/**
	* Process a ScannedRobotEvent, adding to the log and checking wave hits
	*/
	public void onScan(ScannedRobotEvent event) {
		long absTime = event.getTime() - baseTime;

		// Event loop stall checks
		if (absTime - lastTick > 1L)
			gapTicks += (absTime - lastTick - 1L);       // accumulate for information purposes

		// A gap of more than 20 ticks, or time going backwards as in a new round, rebases time, so
		// lastT below restarts at 0, and ticks since the velocity change count from there. absTime
		// was measured against the old base.
		if (absTime - lastTick > 20L || absTime < lastTick) {
			baseTime = event.getTime();
			velocityChangeTime = 0L;
		}

		long   lastT  = event.getTime() - baseTime;
		double us_x;
		double us_y;
		double us_h;

		double dist   = event.getDistance();
		double vel    = event.getVelocity();

		// Uses the current position when the scan is from this tick, otherwise the state stored by
		// saveState, which keeps that fallback fresh only if it runs every tick.
		if (event.getTime() == robot.getTime()) {
			us_x   = robot.getX();
			us_y   = robot.getY();
			us_h   = robot.getHeading();
		}
		else {
			us_x   = lastX;
			us_y   = lastY;
			us_h   = lastHeading;
		}

		double absbear = us_h + event.getBearing();
		// Headings run clockwise from north, so x uses sin and y uses cos.
		double xp      = us_x + dist * MathUtil.sin(absbear);
		double yp      = us_y + dist * MathUtil.cos(absbear);

		// Check waves for hits
		long t = event.getTime();

		Iterator<Wave> iter = waves.iterator();
		while (iter.hasNext()) {
			Wave wave = iter.next();

			// The bullet does not move on its fire tick, so at fireTime + 1 the wave radius is
			// still 0.
			double waveDist = (t - wave.fireTime - 1L) * wave.speed;

			if (waveDist >= dist) {
				double angle  = MathUtil.absoluteBearing(wave.originX, wave.originY, xp, yp);

				boolean hit = true;
				// A wave scores for no strategy if any strategy had no match when it was fired.
				for (int i = 0; i < wave.guessFactors.length; ++i)
					if (wave.guessFactors[i] > 1000.0) hit = false;        // one of the strategies came back with no match

				if (hit) {
					double botAngle = Math.toDegrees(botRadius / dist);
					for (int i = 0; i < wave.guessFactors.length; ++i)
						if (Math.abs(MathUtil.normalizeRelativeAngle(angle - wave.guessFactors[i])) < botAngle) hits[i] += 1.0;
				}

				// A wave is dropped once it has passed, whether it hit or not.
				iter.remove();                 // cull the wave
			}
		}

		// Update the velocity direction
		lastDirection = vel != 0.0 ? vel : lastDirection;

		// Create a sample and store it
		double h = lastDirection < 0.0 ? (event.getHeading() + 180.0) % 360 : event.getHeading();
		
		Sample sample = new Sample(xp, yp, h, lastT);
		
		if (vel != prevVelocity) velocityChangeTime = lastT;

		// Ticks since the last velocity change, capped at 40 and scaled to [0, 1]; 10 ticks gives
		// 0.25.
		double ttv = Math.max(0.0, Math.min(40.0, lastT - velocityChangeTime)) / 40.0;
		// Distance over 800 with a cap at 8000, so the range is [0, 10]; a distance of 400 gives
		// 0.5.
		double td = Math.min(8000.0, event.getDistance()) / 800.0;
		double tv;

		// Buckets: stopped 0, full speed 1, steady 0.5, slowing 0.1, speeding up 0.9. These read
		// prevVelocity before it is updated below.
		if (Math.abs(vel) < 0.01) {
			tv = 0.0;
		}
		else if (Math.abs(vel) > 7.99) {
			tv = 1.0;
		}
		else if (vel == prevVelocity) {
			tv = 0.5;
		}
		else if (Math.abs(vel) - Math.abs(prevVelocity) < 0.0) {
			tv = 0.1;
		}
		else {
			tv = 0.9;
		}
		prevVelocity = vel;

		// Angle of travel against our line of sight, scaled so 0 is straight away from us and 1 is
		// straight toward us.
		double bft = Math.abs(MathUtil.normalizeRelativeAngle(h - us_h - event.getBearing())) / 180.0;
		double bfs = MathUtil.normalizeRelativeAngle(h - us_h - event.getBearing()) < 0.0 ? -1 : 1;

		double tvc = 0.0;
		if (lastT > 0L) {
			tvc = Math.abs(MathUtil.normalizeRelativeAngle(prevHeading - event.getHeading()) / (lastT - lastTick) / 10.0);
			tvc *= bfs;
		}
		tvc = (tvc + 1.0) / 2.0;
		prevHeading = event.getHeading();

		// Distance to the wall ahead, along the direction of travel
		double wallMax = 400;
		double cwf = 0.0;
		// Distance along the heading to the top or bottom wall. Moving exactly sideways never
		// reaches either.
		if (h == 90.0 || h == 270.0) {
			cwf = Double.POSITIVE_INFINITY;
		} 
		else if (h < 90 || h > 270) {
			cwf = (fieldHeight - yp) / MathUtil.cos(h);
		}
		else {
			cwf = yp / MathUtil.cos(h - 180.0);
		}

		double cws = 0.0;
		if (h == 180.0 || h == 0.0) {
			cws = Double.POSITIVE_INFINITY;
		}
		else if (h < 180.0) {
			cws = (fieldWidth - xp) / MathUtil.cos(h - 90.0);
		}
		else {
			cws = xp / MathUtil.cos(h - 180 - 90);
		}

		// Now, semi-normalize
		double tws = 1.0 - Math.min(Math.min(cwf, cws), wallMax) / wallMax;

		// Distance to the wall behind, along the reverse direction
		double revh = (h + 180.0) % 360.0;
		if (revh < 0.0) revh += 360.0;
		cwf = 0.0;

		if (revh == 90.0 || revh == 270.0) {
			cwf = Double.POSITIVE_INFINITY;
		}
		else if (revh < 90.0 || revh > 270.0) {
			cwf = (fieldHeight - yp) / MathUtil.cos(revh);
		}
		else {
			cwf = yp / MathUtil.cos(revh - 180.0);
		}

		cws = 0.0;
		if (revh == 180.0 || revh == 0.0) {
			cws = Double.POSITIVE_INFINITY;
		}
		else if (revh < 180.0) {
			cws = (fieldWidth - xp) / MathUtil.cos(revh - 90);
		}
		else {
			cws = xp / MathUtil.cos(revh - 180.0 - 90.0);
		}

		// Now, semi-normalize
		double twsr = 1.0 - Math.min(Math.min(cwf, cws), wallMax) / wallMax;

		// Stick the sample into the log
		if (logSize == 0) {
			head = sample;
			tail = sample;
		}
		else {
			// Add at the end
			tail.next  = sample;
			sample.prev = tail;
			tail       = sample;
		}
		++logSize;

		// Build history chunks
		double last2  = 0.0;
		double last4  = 0.0;
		double last8  = 0.0;
		double last16 = 0.0;
		double last32 = 0.0;
		double last64 = 0.0;
		double last128 = 0.0;

		// Walks back from the newest sample. Each chunk uses the first older sample at least min
		// ticks back, and min doubles 2, 4, 8.
		if (logSize > 1) {
			Sample ptr  = this.tail;
			Sample prev = ptr;

			long   now   = ptr.time;
			int    max   = 8;            // stop once the 8-tick chunk is done
			double min   = 2;            // tick span of the next chunk
			int    count = 0;            // span of the last completed chunk
			double norm  = 0.0;

			while (prev.prev != null) {
				prev = prev.prev;
				
				// Stops at a sample from an earlier round (time not below now) or once the 8-tick
				// chunk is done. With max at 8, last16 through last128 stay 0.0.
				if (prev.time >= now || count >= max) break;

				if (now - prev.time >= min) {
					// History 2 ====================================================
					if (min == 2) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						// min / span scales the displacement to the chunk's span of min ticks, so a
						// longer span, as after a skipped scan, reads as that many ticks of the
						// same movement. The same holds for every chunk below.
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						// Displacement along the current heading, clamped to [-3, 16], shifted to
						// [0, 19] and scaled. Moving 8 forward gives 11 / 19, about 0.58; no
						// movement gives 3 / 19, about 0.16.
						last2 = lastDist * ang_v;
						last2 = Math.min(16.0, Math.max(-3.0, last2)) + 3.0;   // normalize
						last2 /= 19.0;
						
						// Adjust to next range
						count = 2;
						min *= 2;
						continue;
					}
					
					// History 4 ====================================================
					else if (min == 4) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						last4 = lastDist * ang_v;
						last4 = Math.min(32.0, Math.max(-10.0, last4)) + 10.0;
						last4 /= 42.0;
						
						// Adjust to next range
						count = 4;
						min *= 2;
						continue;
					}
					
					// History 8 ====================================================
					else if (min == 8) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						last8 = lastDist * ang_v;
						last8 = Math.min(64.0, Math.max(-36.0, last8)) + 36.0;
						last8 /= 100.0;
						
						// Adjust to next range
						count = 8;
						min *= 2;
						continue;
					}
					
					// History 16 ===================================================
					else if (min == 16) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						last16 = lastDist * ang_v;
						last16 = Math.min(128.0, Math.max(-100.0, last16)) + 100.0;
						last16 /= 228.0;
						
						// Adjust to next range
						count = 16;
						min *= 2;
						continue;
					}
					
					// History 32 ===================================================
					else if (min == 32) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						last32 = lastDist * ang_v;
						last32 = Math.min(256.0, Math.max(-228.0, last32)) + 228.0;
						last32 /= 484.0;
						
						// Adjust to next range
						count = 32;
						min *= 2;
						continue;
					}
						
					// History 64 ===================================================
					else if (min == 64) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						last64 = lastDist * ang_v;
						last64 = Math.min(512.0, Math.max(-484.0, last64)) + 484.0;
						last64 /= 996.0;
						
						// Adjust to next range
						count = 64;
						min *= 2;
						continue;
					}
						
					// History 128 ==================================================
					else if (min == 128) {
						double lastDist = Math.sqrt(square(prev.posX - xp) + square(prev.posY - yp));
						double ang = Math.PI / 2.0 - Math.atan2(yp - prev.posY, xp - prev.posX) - 
									 Math.toRadians(sample.heading);
						double ang_v = (min / (sample.time - prev.time)) * Math.cos(ang);

						last128 = lastDist * ang_v;
						last128 = Math.min(1024.0, Math.max(-996.0, last128)) + 996.0;
						last128 /= 2020.0;
						
						// Last range
						count = 128;
						min = 0;
					}
				}
			}
		}

		// Now build the feature space
		int col = 0;

		features[col++] = td;
		features[col++] = bft;
		features[col++] = tv;
		features[col++] = tws;
		features[col++] = twsr;
		features[col++] = ttv;
		features[col++] = (bfs + 1.0) / 2.0;
		features[col++] = last2;
		features[col++] = last4;
		features[col++] = last8;
		features[col++] = last16;
		features[col++] = last32;
		features[col++] = last64;
		features[col++] = last128;

		// Finally, build the point to store in the tree
		// First build the primary point
		double[] r = new double[primaryDims];
		// The primary vector is the first 10 features, from td through last8. The secondary vector
		// uses all 14.
		System.arraycopy(features, 0, r, 0, primaryDims);
		Cluster.Point p = new Cluster.Point(sample, r);
		primaryPending.add(p);
		// A sample enters the tree only once 20 newer samples follow it, so a match has at least
		// 20 later log entries for predictOffset to replay.
		while (primaryPending.size() > maxPending)
			primaryTree.add(primaryPending.poll());

		// Then the secondary point, if specified
		if (useSecondary) {
			double[] sr = new double[secondaryDims];
			System.arraycopy(features, 0, sr, 0, secondaryDims);
			Cluster.Point sp = new Cluster.Point(sample, sr);
			secondaryPending.add(sp);
			while (secondaryPending.size() > maxPending)
				secondaryTree.add(secondaryPending.poll());
		}
		
		lastTick = lastT;
	}
	
	/**
	* Update state variables with the current robot state
	*/
	public void saveState() {
		lastX = robot.getX();
		lastY = robot.getY();
		lastVelocity = robot.getVelocity();
		lastHeading = robot.getHeading();
		lastTime = robot.getTime();
	}
	
	/**
	* Calculate each implemented strategies recommended gun direction and return the best choice
	*/
	public double aim(double posX, double posY) {
		// 10000 is the no-match sentinel. Every check treats a bearing of 1000 or more as no
		// match.
		if (tail == null) return 10000.0;
		
		double[] guess = {10000.0, 10000.0};  // per-strategy bearings; 10000 means no match
		double[] bullet = {0.0, 0.0};

		Cluster cluster;
		Cluster.Point entry;

		// Absolute bearing from the firing position to the target
		double abs_bearing = MathUtil.absoluteBearing(posX, posY, tail.posX, tail.posY);
	
		// Take a peek at several of the nearest samples for each strategy, and find relative guessFactors
		int    max_points = neighbours;                   // limit the number of points we look at
		
		// == Strategy 0: Primary ============================================================
		double[] query = new double[primaryDims];
		// features holds the values from the latest onScan, so aim works from the most recent
		// scan.
		System.arraycopy(features, 0, query, 0, primaryDims);
		cluster  = primaryTree.nearest(query, max_points, metric);

		int found = cluster.size();
		Sample[] clusterSamples = new Sample[found];
		double[] clusterDistances = new double[found];
		// Filling from the back puts the first popped entry last.
		for (int i = found - 1; i >= 0; --i) {
			entry = cluster.pop();
			clusterDistances[i] = entry.distance;
			clusterSamples[i] = (Sample) entry.value;
		}
		
		double[][] candidates = new double[found][4];
		// Column 0 is the relative bearing (1000 marks an unused row), 1 is the tolerance from
		// that projection, 2 is the accumulated strength and 3 is the weight each point
		// contributes.
		for (int i = 0; i < found; ++i) candidates[i][0] = 1000.0;  // blank it out
		
		int numEvaluated = 0;
		double bestStrength = 0.0;
		int    bestIndex = 0;

		for (int i = 0; i < found && numEvaluated < maxEvaluated; ++i) {
			// Project the sample forward to an intercept bearing
			double bearing = predictOffset(clusterSamples[i], posX, posY, false);
			if (bearing < 1000.0) {
				// Subtract the absolute bearing to normalize it to a relative bearing
				bearing = MathUtil.normalizeRelativeAngle(bearing - abs_bearing);

				// Add this guessFactor to the array
				candidates[numEvaluated][0] = bearing;
				candidates[numEvaluated][1] = angularWidth;
				candidates[numEvaluated][2] = 1.0;
				candidates[numEvaluated][3] = 1.0;

				// Cluster analysis - find like guessFactors, increase the strength, find max strength index
				for (int j = 0; j < numEvaluated; ++j) {
					if (candidates[j][0] < 1000.0) {
						if (Math.abs(candidates[j][0] - candidates[numEvaluated][0]) < angularWidth) {
							candidates[j][2] += candidates[numEvaluated][3];
							if (candidates[j][2] > bestStrength) {
								bestStrength = candidates[j][2];
								bestIndex = j;
							}
						}
						if (Math.abs(candidates[numEvaluated][0] - candidates[j][0]) < candidates[j][1]) {
							candidates[numEvaluated][2] += candidates[j][3];
							if (candidates[numEvaluated][2] > bestStrength) {
								bestStrength = candidates[numEvaluated][2];
								bestIndex = numEvaluated;
							}
						}
					}
				}
				
				++numEvaluated;

				// Now, decide which is the strongest cluster we've found
				if (numEvaluated == batchSize) {
					double ns = 0.0;
					int ni = 0;
					for (int j = 0; j < topN; ++j) {
						if (candidates[j][2] > ns) {
							ns = candidates[j][2];
							ni = j;
						}
					}
					guess[1] = candidates[ni][0];
					bullet[1] = ns / batchSize;
				}
			}
		}

		// Strongest cluster over all evaluated samples
		if (numEvaluated > 0) {
			guess[0] = candidates[bestIndex][0];
			bullet[0] = bestStrength / numEvaluated;
		}
		
		// == Strategy 2: Secondary ============================================================
		if (useSecondary) {
			max_points = secondNeighbours;
			double[] sq = new double[secondaryDims];
			for (int i = 0; i < secondaryDims; ++i) sq[i] = features[i];
			cluster  = secondaryTree.nearest(sq, max_points, metric);
			found = cluster.size();
			Sample[] sClusterSamples = new Sample[found];
			double[] sClusterDistances = new double[found];
			for (int i = found - 1; i >= 0; --i) {
				entry = cluster.pop();
				sClusterDistances[i] = entry.distance;
				sClusterSamples[i] = (Sample) entry.value;
			}

			// Clear out the candidates
			double[][] sCandidates = new double[found][4];
			for (int i = 0; i < found; ++i) sCandidates[i][0] = 1000.0; // blank it out

			int sNumEvaluated = 0;
			double sBestStrength = 0.0;
			int    sBestIndex = 0;
		
			// And cluster again
			for (int i = 0; i < found && sNumEvaluated < secondMaxEvaluated; ++i) {
				// Project the sample forward to an intercept bearing
				double bearing = predictOffset(sClusterSamples[i], posX, posY, false);
				if (bearing < 1000.0) {
					// Subtract the absolute bearing to normalize it to a relative bearing
					bearing = MathUtil.normalizeRelativeAngle(bearing - abs_bearing);

					// Add this guessFactor to the array
					sCandidates[sNumEvaluated][0] = bearing;
					sCandidates[sNumEvaluated][1] = angularWidth;
					sCandidates[sNumEvaluated][2] = 1.0;
					sCandidates[sNumEvaluated][3] = 1.0;

					// Cluster analysis - find like guessFactors, increase the strength, find max strength index
					for (int j = 0; j < sNumEvaluated; ++j) {
						if (sCandidates[j][0] < 1000.0) {
							if (Math.abs(sCandidates[j][0] - sCandidates[sNumEvaluated][0]) < angularWidth) {
								sCandidates[j][2] += sCandidates[sNumEvaluated][3];
								if (sCandidates[j][2] > sBestStrength) {
									sBestStrength = sCandidates[j][2];
									sBestIndex = j;
								}
							}
							if (Math.abs(sCandidates[sNumEvaluated][0] - sCandidates[j][0]) < sCandidates[j][1]) {
								sCandidates[sNumEvaluated][2] += sCandidates[j][3];
								if (sCandidates[sNumEvaluated][2] > sBestStrength) {
									sBestStrength = sCandidates[sNumEvaluated][2];
									sBestIndex = sNumEvaluated;
								}
							}
						}
					}

					++sNumEvaluated;

					// Now, decide which is the strongest cluster we've found
					if (sNumEvaluated == topN) {
						double ns = 0.0;
						int ni = 0;
						for (int j = 0; j < topN; ++j) {
							if (sCandidates[j][2] > ns) {
								ns = sCandidates[j][2];
								ni = j;
							}
						}
						guess[4] = sCandidates[ni][0];
						bullet[4] = ns / topN;
					}
				}
			}

			// Strongest cluster over all evaluated samples
			if (sNumEvaluated > 0) {
				guess[3] = sCandidates[sBestIndex][0];
				bullet[3] = sBestStrength / sNumEvaluated;
			}
		}
			
		// ====================================================================================
		// Figure out which to fire.  If no strategy found a match, report failure
		boolean hasMatch = false;
		for (double g : guess) if (g < 1000.0) hasMatch = true;

		if (!hasMatch) {
			++noMatchCount;
			return 10000.0;
		}

		// Otherwise, something found one, so let's pick the best
		int best = 0;
		// Among the strategies that matched, the one with the most recorded wave hits wins. Ties
		// keep the lower index.
		for (int i = 1; i < guess.length; ++i)
			if (guess[i] < 1000.0 && hits[i] > hits[best]) best = i;

		++uses[best];
	
		// Convert the guessFactor to a bearing
		for (int i = 0; i < guess.length; ++i)
			guess[i] = guess[i] + abs_bearing;

		// A wave is logged only when the gun will be cool enough to fire. It keeps a reference to
		// guess, one bearing per strategy.
		if (robot.getGunHeat() <= robot.getGunCoolingRate()) {
			Wave wave = new Wave(robot.getTime(), firePower, posX, posY, guess);
			waves.add(wave);
			wave.target = tail;
		}
		
		return guess[best];
	}
	
	/**
	* Given a start position, predict what our target will do and where the given bullet power will intercept it
	*/
	private double predictOffset(Sample sample, double posX, double posY, boolean flip) {
		// Side effect: angularWidth is reset here and set at the end only when an intercept is
		// found. aim reads it right after each call, so the call must come before
		// candidates[...][1] is stored.
		angularWidth = 0.0;
		Sample ptr = sample;
		// Bullet speed per tick: firePower 3.0 gives 20 - 9 = 11, and power 0.1 gives 19.7.
		double bullet_vel = 20.0 - 3.0 * firePower;
		double dist = MathUtil.distance(tail.posX, tail.posY, posX, posY);
		double bearing = MathUtil.absoluteBearing(tail.posX, tail.posY, posX, posY);
		double bear_snap = bearing + 180.0;

		// BEGIN_FLIP_BLOCK
		// If we're doing a reverse calculation, flip the history bearings to find a mirror intercept on the opposite side
		double offset = sample.heading - tail.heading;
		if (flip) {
			offset += 180.0;
		}
		double twp_x = sample.posX + (dist * MathUtil.sin(bearing + offset));
		double twp_y = sample.posY + (dist * MathUtil.cos(bearing + offset));
		// END_FLIP_BLOCK

		double next_bullet  = bullet_vel;
		double last_bullet;
		double target_dist = dist;
		double last_dist;
		do {
			ptr = ptr.next;
			// Running off the end of the log, or into a later round whose times restart lower,
			// means no intercept. The caller treats any value of 1000 or more as no match.
			if (ptr == null || ptr.time < sample.time) return Double.POSITIVE_INFINITY;

			last_bullet  = next_bullet;
			last_dist    = target_dist;

			// The bullet radius grows by one tick of travel per logged tick, so gaps between scans
			// are covered. Squared distances are compared to avoid a sqrt per step.
			next_bullet += bullet_vel * (ptr.time - ptr.prev.time);
			target_dist = MathUtil.squaredDistance(twp_x, twp_y, ptr.posX, ptr.posY);
		} while (square(next_bullet) < target_dist);

		// We now have the next historical position and the bullet has crossed the target position.
		// We need to figure out where the bullet has crossed the target, then we can figure out the absolute angle
		//   toward that location, and subtracting out the direction we got the guessFactors turns it into an offset
		last_dist = Math.sqrt(last_dist);
		target_dist = Math.sqrt(target_dist);

		// We were somewhere between the last two points, so interpolate.
		double intercept_x = ptr.posX;  // target intercept position
		double intercept_y = ptr.posY;
		// Skipped when the two samples share a time, which would give a zero-width step.
		if (ptr.prev != null && ptr.prev.time < ptr.time) {
			double dd = (target_dist - last_dist);
			
			// Finds the fraction p where the target distance, taken as linear, meets the bullet
			// radius: last_dist + dd*p = last_bullet + (next_bullet - last_bullet)*p. For
			// last_dist 30, target_dist 32, last_bullet 22 and next_bullet 33: dd is 2 and p is 8
			// / 9.
			double dist_p = (last_dist - last_bullet) / ((next_bullet - last_bullet) - dd);
			intercept_x = ptr.prev.posX + (intercept_x - ptr.prev.posX) * dist_p;
			intercept_y = ptr.prev.posY + (intercept_y - ptr.prev.posY) * dist_p;
			target_dist = last_dist + dist_p * dd;
		}

		// BEGIN_FLIP_BLOCK
		double angle = MathUtil.absoluteBearing(twp_x, twp_y, intercept_x, intercept_y) - offset;
		if (flip) {
			// Flip the angle back onto the original side
			angle = 2 * bear_snap - angle;
		}
		
		intercept_x = posX + target_dist * MathUtil.sin(angle);
		intercept_y = posY + target_dist * MathUtil.cos(angle);

		// Intercepts within wallMargin (18) of any edge are rejected, because the target's body
		// cannot be there.
		if (intercept_x < wallMargin || intercept_x > fieldWidth - wallMargin ||
			intercept_y < wallMargin || intercept_y > fieldHeight - wallMargin) return Double.POSITIVE_INFINITY;
		// END_FLIP_BLOCK

		// Angular width of the target at the intercept distance
		angularWidth = Math.toDegrees(botRadius / target_dist);

		// Return the raw angle - we'll normalize it when we compare it to the absolute bearing to target
		return angle;
	}
	
	/**
	* Paint wave positions on-screen
	*/
	public void paint(Graphics2D g) {
		g.setColor(Color.RED);
		for (Wave wave : waves) {
			// Draw the wave position and guesses
			double waveDist = (robot.getTime() - wave.fireTime - 1L) * wave.speed;

			g.setColor(Color.RED);
			// The first guess is drawn in red and later ones darker.
			for (int i = 0; i < wave.guessFactors.length; ++i) {
				if (wave.guessFactors[i] < 1000.0) {
					g.drawLine((int)wave.originX, (int)wave.originY, 
							 (int)(wave.originX + MathUtil.sin(wave.guessFactors[i]) * waveDist),
							 (int)(wave.originY + MathUtil.cos(wave.guessFactors[i]) * waveDist));
					g.setColor(Color.RED.darker().darker());
				}
			}
		}
	}
	
	// Returns the absolute entropy of this distribution
	public static final double entropy(double[] dist)
	{
		// Shannon entropy in bits: [1, 1] gives 1 and [1, 0] gives 0. Zero entries are skipped.
		double sum = 0.0;
		for (int i = 0; i < dist.length; ++i)
			sum += dist[i];
			
		double e = 0.0;
		for (int i = 0; i < dist.length; ++i)
			if (dist[i] != 0.0)
				e += -dist[i] / sum * Math.log (dist[i] / sum) / Math.log(2);
		
		return e;
	}
	
	// Change of base
	public static final double log2(int i)
	{
		return (Math.log(i) / Math.log(2));
	}
	
	double minWallAngle(double distance, double angle, int direction) {
		// Takes the smallest angle over the four walls. Walls that are not reached return infinity
		// and drop out.
		return Math.min(Math.min(Math.min(
			wallAngle(topLimit    - robot.getY(), distance, angle - halfPi,     direction), 
			wallAngle(rightLimit  - robot.getX(), distance, angle + Math.PI,    direction)),
			wallAngle(robot.getY() - bottomLimit, distance, angle + halfPi,     direction)),
			wallAngle(robot.getX() - leftLimit,   distance, angle,              direction));
	}

	double wallAngle(double wall, double distance, double angle, int direction) {
		// If the wall is farther than distance, the circle never touches it.
		if (distance <= wall)
			return Double.POSITIVE_INFINITY;

		return normalizeRadians(direction * (
			Math.acos(-direction * wall / distance) + direction * halfPi - angle));
	}

	private static final double normalizeRadians(double angle) {
		// Adds 2π until the value is non-negative and then wraps, giving [0, 2π); -π/2 becomes
		// 3π/2.
		while (angle < 0)
			angle += 2 * Math.PI;

		return angle % (2 * Math.PI);
	}

	// Returns the relative entropy of this distribution
	public static final double normalizedEntropy(double[] dist)
	{
		// Dividing by log2 of the length puts the result in [0, 1]. A single-element array divides
		// by log2(1) = 0.
		return entropy(dist) / log2(dist.length);
	}
	
	private static final double square(double d) { return d * d; }
	
	// ========================================================================================
	// ==== Sample (log entry) ================================================================
	// ========================================================================================
	
	private final class Sample
	{
		public double   posX = 0.0;
		public double   posY = 0.0;
		public double   heading  = 0.0;
		public long     time = 0L;
		
		public Sample  prev;          // log linkage
		public Sample  next;

		public Sample(double posX, double posY, double heading, long time) {
			this.posX = posX;
			this.posY = posY;
			this.heading = heading;
			this.time = time;
		}
	}

	// ========================================================================================
	// ==== Wave ==============================================================================
	// ========================================================================================
	
	private final class Wave {
		public long   fireTime;
		public double firePower;
		public double speed;
		public double originX;
		public double originY;
		public double guessFactors[];
		public Sample target;

		public Wave(long fireTime, double firePower, double originX, double originY, double[] guessFactors) {
			this.firePower   = firePower;
			// This is the same speed formula predictOffset uses, so the wave radius agrees with
			// the projection.
			this.speed	     = 20.0 - 3.0 * this.firePower;
			this.fireTime    = fireTime;
			this.originX     = originX;
			this.originY     = originY;
			this.guessFactors = guessFactors;
		}
	}
}
