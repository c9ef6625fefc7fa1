// Stand-in for the platform's listener of framework events.
package com.velrivel.steploader;

public interface IStepEvent<T> {

	int onFrmEvent(String senderName, int eventID, byte[] eventData);
}
