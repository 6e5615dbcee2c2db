package targeting;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

class WaveGunTest {
	/** Stands in for the engine: a robot sitting at (400, 100), facing north, on an 800x600 field. */
	static class Bot extends TeamRobot {
		final ByteArrayOutputStream console = new ByteArrayOutputStream();
		long time;

		Bot() { out = new PrintStream(console, true); }

		public double getX() { return 400.0; }
		public double getY() { return 100.0; }
		public double getHeading() { return 0.0; }
		public long getTime() { return time; }
		public double getGunHeat() { return 0.0; }
		public double getGunCoolingRate() { return 0.1; }
		public double getBattleFieldWidth() { return 800.0; }
		public double getBattleFieldHeight() { return 600.0; }
	}

	final Bot bot = new Bot();
	final WaveGun gun = new WaveGun(bot, "enemy");

	/** One scan a tick of an enemy driving in a straight line at full speed from (x0, y0). */
	void drive(double x0, double y0, double heading, int ticks) { drive(x0, y0, heading, ticks, 1); }

	/** The same, scanned every step ticks. */
	void drive(double x0, double y0, double heading, int ticks, int step) {
		for (int t = 1; t <= ticks; t += step) {
			double x = x0 + 8.0 * t * MathUtil.sin(heading);
			double y = y0 + 8.0 * t * MathUtil.cos(heading);
			bot.time = t;
			ScannedRobotEvent e = new ScannedRobotEvent("enemy", 100.0,
				Math.toRadians(MathUtil.absoluteBearing(400.0, 100.0, x, y)),
				MathUtil.distance(400.0, 100.0, x, y), Math.toRadians(heading), 8.0, false);
			e.setTime(t);
			gun.onScan(e);
		}
	}

	@Test
	void aimLeadsAnEnemyOnAStraightLine() {
		assertEquals(10000.0, gun.aim(400.0, 100.0));

		drive(40.0, 300.0, 90.0, 50);
		// Where a power-3 bullet, 11 a tick, meets the enemy
		double x = 440.0;
		for (double t = 0.0; 11.0 * t < MathUtil.distance(400.0, 100.0, x, 300.0); t += 0.01) x = 440.0 + 8.0 * t;
		assertEquals(MathUtil.absoluteBearing(400.0, 100.0, x, 300.0), gun.aim(400.0, 100.0), 3.0);
	}

	@Test
	void aimFindsNoMatchWhenEveryInterceptLiesPastAWall() {
		drive(450.0, 500.0, 180.0, 57);   // south, to y = 44: a bullet would meet it past y = 18
		assertEquals(10000.0, gun.aim(400.0, 100.0));
	}

	@Test
	void historyReadsSkippedScansAsTheSameMovement() throws Exception {
		drive(40.0, 300.0, 90.0, 30, 3);  // a scan every third tick
		Field features = WaveGun.class.getDeclaredField("features");
		features.setAccessible(true);
		// last2, last4 and last8 read full speed ahead, as they do with a scan every tick
		assertArrayEquals(new double[] {1.0, 1.0, 1.0}, Arrays.copyOfRange((double[]) features.get(gun), 7, 10), 1e-9);
	}

	@Test
	void resetPrintsTheLogSize() {
		gun.reset();                      // nothing logged yet
		drive(40.0, 300.0, 90.0, 30);
		gun.reset();
		assertEquals("Log size=0\nLog size=30\n", bot.console.toString().replace("\r", ""));
	}

	@Test
	void paintDrawsTheLoggedWaves() {
		drive(40.0, 300.0, 90.0, 50);
		gun.aim(400.0, 100.0);            // the gun is cool, so this logs a wave
		bot.time += 10;
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		gun.paint(image.createGraphics());
		// Each strategy's guess is drawn in a shade of red, the later ones over the first
		boolean red = false;
		for (int x = 0; x < 800; ++x)
			for (int y = 0; y < 600; ++y)
				red |= (image.getRGB(x, y) & 0xffff) == 0 && (image.getRGB(x, y) & 0xff0000) != 0;
		assertTrue(red);
	}

	@Test
	void entropyIsInBits() {
		assertEquals(1.0, WaveGun.entropy(new double[] {1, 1}), 1e-9);
		assertEquals(0.0, WaveGun.entropy(new double[] {1, 0}), 1e-9);
		assertEquals(1.0, WaveGun.normalizedEntropy(new double[] {1, 1, 1, 1}), 1e-9);
	}
}
