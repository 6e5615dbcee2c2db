package targeting;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

/**
 * The robot that starts the gun: one WaveGun per enemy, fired where it aims. It does not move.
 */
public class WaveGunBot extends TeamRobot {
	// Static, so each gun's log, trees and wave scores live across the rounds of a battle
	private static final Map<String, WaveGun> guns = new HashMap<String, WaveGun>();

	public void run() {
		for (WaveGun gun : guns.values()) gun.reset();
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		while (true) {
			if (getRadarTurnRemaining() == 0.0) setTurnRadarRight(Double.POSITIVE_INFINITY);
			for (WaveGun gun : guns.values()) gun.saveState();
			execute();
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		if (isTeammate(e.getName())) return;
		WaveGun gun = guns.get(e.getName());
		if (gun == null) guns.put(e.getName(), gun = new WaveGun(this, e.getName()));

		gun.onScan(e);
		if (getGunHeat() == 0.0) setFire(gun.firePower);
		double b = gun.aim(getX(), getY());
		if (b < 1000.0) setTurnGunRight(MathUtil.normalizeRelativeAngle(b - getGunHeading()));

		// In a duel, hold the radar on the enemy so that it is scanned every tick
		if (getOthers() == 1)
			setTurnRadarRight(2.0 * MathUtil.normalizeRelativeAngle(getHeading() + e.getBearing() - getRadarHeading()));
	}

	public void onPaint(Graphics2D g) {
		for (WaveGun gun : guns.values()) gun.paint(g);
	}
}
