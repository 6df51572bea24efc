/*
 * Maps a command id to a fixed name. Ids 15–16, 17–18 and 19–20 each share a name.
 */
package IDTech.MSR.uniMag;

/**
 * The names of the reader commands by StateMachine.commandID, for timer names and logs.
 */
public class StateList {

	public static String getInfoFromCommandID(int commandID) {
		switch (commandID) {
		case 1: return "Connect";
		case 2: return "SetBaudRate";
		case 3: return "TurnOnTDES";
		case 4: return "TurnOnAES";
		case 6: return "GetVersion";
		case 7: return "GetSetting";
		case 8: return "SwipeCard";
		case 9: return "GetPowerupString";
		case 10: return "HealthCheck";
		case 11: return "HexCommand";
		case 12: return "SetDefaultAll";
		case 13: return "GetSerialNumber";
		case 14: return "GetNextKSN";
		// Falls through, so 15 and 16 both give DisplayErrorNotification.
		case 15:
		case 16: return "DisplayErrorNotification";
		case 17:
		case 18: return "DisplayExpirationDate";
		case 19:
		case 20: return "ForceEncryption";
		case 21: return "SetPrePAN";
		case 22: return "ClearBuffer";
		case 23: return "TestSwipeCard";
		case 24: return "TestCommand";
		case 25: return "GetAttachedReaderType";
		case 30: return "SetBaudRateForAutoConfig";
		// Ids with no case, such as 5, 0 or 26, give text like "Command 5", so the result is never
		// null.
		default: return "Command " + commandID;
		}
	}
}
