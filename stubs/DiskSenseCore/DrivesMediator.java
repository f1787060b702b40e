package DiskSenseCore;

// Stand-in for the unit's SATA drives mediator (hardware): the controller count is the system property
// unit.controllers (default 1)
public class DrivesMediator
{
	public int ControllerCount() { return Integer.getInteger("unit.controllers", 1); }
}
