/*
 * Callbacks for being told when a mission starts and when it finishes.
 */
package ValtaTo;

public interface MissionStateSubscriber {
	public void missionStarted();
	public void missionFinished();
}
