// Stand-in for the bill acceptor framework (a device): each command is traced and answered with answer,
// 0 (accepted) unless a test sets another. It raises no events by itself: its events (102 stacked,
// 200 leave, 210 failed) are delivered through the step loader.
package com.velrivel.ASAICashInFW;

import com.velrivel.util.CCTrcErrEx;

public class ASAICashInFW {

	public static volatile short answer = 0;
	private final CCTrcErrEx trc = new CCTrcErrEx();

	private short command(String name) {
		trc.traceEntry(251, "ASAICashInFW." + name);
		return answer;
	}

	public short Connect() { return command("Connect"); }
	public short SMSHostStatus() { return command("SMSHostStatus"); }
	public short StartTransaction() { return command("StartTransaction"); }
	public short MultitplesTickets() { return command("MultitplesTickets"); }
	public short Stack() { return command("Stack"); }
	public short Disable() { return command("Disable"); }
	public short REJECTNOTEBB() { return command("REJECTNOTEBB"); }
	public short ConsolidateTickets() { return command("ConsolidateTickets"); }
	public short CHARITY() { return command("CHARITY"); }
	public short CHARITYLIST() { return command("CHARITYLIST"); }
	public short CHARITYPROCESS() { return command("CHARITYPROCESS"); }
	public short CHARITYPROCESSSELECT() { return command("CHARITYPROCESSSELECT"); }
	public short CHARITYCONFIRM() { return command("CHARITYCONFIRM"); }
	public short CountersLeft() { return command("CountersLeft"); }
	public short GetStatusLeft() { return command("GetStatusLeft"); }
	public short ResetLeft() { return command("ResetLeft"); }
	public short GetBvInfoLeft() { return command("GetBvInfoLeft"); }
	public short CountersRight() { return command("CountersRight"); }
	public short GetStatusRight() { return command("GetStatusRight"); }
	public short ResetRight() { return command("ResetRight"); }
	public short GetBvInfoRight() { return command("GetBvInfoRight"); }
}
