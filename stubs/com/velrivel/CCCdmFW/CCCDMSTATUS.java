// Stand-in for the cash dispenser's status record: sDevice is the device status, 0 when ready.
package com.velrivel.CCCdmFW;

import java.util.concurrent.atomic.AtomicInteger;

public class CCCDMSTATUS {

	public final AtomicInteger sDevice = new AtomicInteger();
}
