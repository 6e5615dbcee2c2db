/*
 * Runs a real three-round battle on an 800x600 field between WaveGunBot, SpinBot and Walls. A
 * listener gathers the bot's console output each turn and its bullet damage when the battle
 * completes. The test then checks that "Log size=" lines appear at least twice and none reads
 * zero, that no exception text was printed, and that the bot dealt damage.
 */
package targeting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/** The robot's jar in the real engine, in the Robocode home that the build lays out. */
class BattleIT {
	@Test
	void waveGunBotHitsInAMeleeThatEndsAsADuel() {
		StringBuilder console = new StringBuilder();
		// A one-element array, so the anonymous listener can write the result back to a local.
		double[] bulletDamage = {0.0};
		RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				// The output snapshot is null on turns when the bot printed nothing.
				for (IRobotSnapshot robot : e.getTurnSnapshot().getRobots())
					if (robot.getName().startsWith("targeting.WaveGunBot") && robot.getOutputStreamSnapshot() != null)
						console.append(robot.getOutputStreamSnapshot());
			}

			public void onBattleCompleted(BattleCompletedEvent e) {
				// Matched by prefix, because the engine's name carries the version.
				for (BattleResults result : e.getSortedResults())
					if (result.getTeamLeaderName().startsWith("targeting.WaveGunBot")) bulletDamage[0] = result.getBulletDamage();
			}
		});
		// Passing true blocks until the battle ends, so both collected values are filled before
		// the assertions read them.
		engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600),
			engine.getLocalRepository("targeting.WaveGunBot 1.0,sample.SpinBot,sample.Walls")), true);
		engine.close();

		List<Integer> logSizes = new ArrayList<Integer>();
		Matcher m = Pattern.compile("Log size=(\\d+)").matcher(console);
		while (m.find()) logSizes.add(Integer.valueOf(m.group(1)));
		// No gun exists at the start of round 1; each enemy's gun reports its log from round 2 on
		assertTrue(logSizes.size() >= 2 && !logSizes.contains(0), console.toString());
		assertFalse(console.toString().contains("Exception"), console.toString());
		assertTrue(bulletDamage[0] > 0.0);
	}
}
