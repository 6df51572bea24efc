/*
 * Static mutable state; TimerManageAll reads commandID and setBaudRateState to choose its retries.
 */
package IDTech.MSR.uniMag.UniMagTools;

public class StateMachine {

	public static boolean configurationInitialized = false;
	public static boolean setBaudRateState = false;
	public static int commandID = 5;
	public static int commandRequireType = 0;
}
