package ATADevices.GPIO;

// Stand-in for the unit's GPIO (hardware): the hard-reset button is pressed when the system property
// unit.hardreset is true
public class GPIOMediator
{
	private static final GPIOMediator __Instance = new GPIOMediator();
	
	public static GPIOMediator Instance() { return __Instance; }
	
	public boolean HardResetButtonPressed() { return Boolean.getBoolean("unit.hardreset"); }
}
