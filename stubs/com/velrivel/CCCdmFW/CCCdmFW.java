// Stand-in for the cash dispenser framework (a device): it reports deviceStatus, 0 (ready) unless a test
// sets another.
package com.velrivel.CCCdmFW;

public class CCCdmFW {

	public static volatile int deviceStatus = 0;

	public void GetStatus(CCCDMSTATUS status, Object reserved) {
		status.sDevice.set(deviceStatus);
	}
}
