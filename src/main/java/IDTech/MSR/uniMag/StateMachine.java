/*
 * Process-wide static ids and flags, such as the current command and connection state, which the
 * timeout handler reads and changes.
 */
package IDTech.MSR.uniMag;

public class StateMachine {
	public static int uniMagUnit = 0;
	public static boolean configurationInitialized = false;
	public static boolean setBaudRateState = false;
	public static boolean connectedState = false;	
	public static int commandRequireType = 0; 
	public static boolean isTriedSetBaudRate = false;
	public static int commandID = 0;
}
