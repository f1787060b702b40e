package ATADevices.System;

// Stand-in for the unit's device recognizer (hardware): a forensic unit when the system property
// unit.forensic is true
public class DeviceRecognizer
{
	public static boolean IsForensicUnit() { return Boolean.getBoolean("unit.forensic"); }
}
