/*
 * Runs bill-acceptor commands as a step. `process` either makes a one-shot `ASAICashInFW` call and
 * returns its outcome, or starts a device action and then blocks on a polling thread until the
 * `exit` flag is set. `onFrmEvent` is called by the step framework for registered senders, and its
 * cash-in or card-insert events set `exit` and `retCode` to end that wait. Cancel parameters
 * passed to `process` end the wait the same way. `exit`, `retCode`, `command` and `lastEvent` are
 * shared between the blocked `process` call and the event and cancel callers.
 */
package com.velrivel.ASAICashInMainStep;

import com.velrivel.ASAICashInFW.ASAICashInFW;
import com.velrivel.CCCdmFW.CCCDMSTATUS;
import com.velrivel.CCCdmFW.CCCdmFW;
import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;
import com.velrivel.CCJournalFW.CCJournalFW;
import com.velrivel.steploader.AbstractStep;
import com.velrivel.steploader.IStepEvent;
import com.velrivel.steploader.IStepFramework;
import com.velrivel.util.CCTrcErrEx;

import java.util.concurrent.TimeUnit;

public class ASAICashInMainStep 
    extends AbstractStep<ASAICashInMainStep> 
    implements  IStepEvent<ASAICashInMainStep> 
{


	/**
	 * Holder for the most recent event id received from the cash-in sender.
	 */
	private class BillAcceptorEvent {		
		public int eventID;
	}
		
	
	/**
	 * Written under the instance lock in `onFrmEvent` and reset to 10000 before each wait.
	 */
	BillAcceptorEvent lastEvent = new BillAcceptorEvent();	
	
	// COMMANDS 
	
	public static final String CONNECTCOMMAND = "CONNECT";
	public static final String SMSHOSTSTATUS = "SMSHOSTSTATUS";
	public static final String ENABLECOMMAND = "ENABLE_CASHIN";
	public static final String STACKCOMMAND = "STACK_NOTE";
	public static final String REJECTCOMMAND = "REJECT_NOTE";
	public static final String EMPTYCOMMAND = "";
	
	/**
	 * Result codes returned by `process`; only `RC_OK` and `RC_ERROR` are assigned in this class.
	 */
	public static final int RC_OK = 0;
	public static final int RC_BILLINSERTED = 1;
	public static final int RC_TICKETINSERTED = 2;
	public static final int RC_STACKEDSUCESFULLY = 3;
	public static final int RC_ERROR = 10;
	public static final int RC_CANCELEDSTEP = 18;
	/**
	 * Data id passed to `journal.Write` when the acceptor-failure event is journaled.
	 */
	public static final int WELCOMEJOURNAL = 500001;	
	
	Thread cashInThread = null;
	/**
	 * `volatile` because the polling thread reads it while the event and cancel paths write it
	 * from other threads.
	 */
	volatile boolean exit = false;
	/**
	 * Holds the parameter of the call currently waiting, and is reset to empty when any branch
	 * returns.
	 */
	String command = EMPTYCOMMAND;
	/**
	 * Result of the pending wait: starts at -1, is set to `RC_ERROR` before each wait and to
	 * `RC_OK` by a success event.
	 */
	int retCode = -1;

	private CCTrcErrEx trc = null;	
	private IStepFramework stepFramework = null;
	private ASAICashInFW cashin = new ASAICashInFW();
	private final CCDataDictionaryFW dataDictionary = new CCDataDictionaryFW();
	private CCJournalFW journal = new CCJournalFW();
	
	
    /**
     * Takes the trace object from the framework first, because the entry trace needs it.
     */
    public ASAICashInMainStep(IStepFramework aFrm) {
    	super("ASAICashInMainStep");
    	trc = aFrm.getTrc();
    	trc.traceEntry(251, ">>ASAICashInMainStep");
    	stepFramework = aFrm;
    }
	
	//-----------------------------------------------------------------------------------------------------------
	// onFrmEvent - handles events from the cash-in and card frameworks
	//-----------------------------------------------------------------------------------------------------------		
	public int onFrmEvent(String senderName, int eventID, byte[] eventData)
	{		
		trc.traceEntry(251, "ASAICashInMainStep - OnFrmEvent: sender:", senderName);
		trc.traceEntry(251, "ASAICashInMainStep - OnFrmEvent: eventId:",eventID);
		String eventInfo = "";
		if (eventData != null) {
			// The bytes are decoded with the platform default charset and used only for tracing.
			eventInfo = new String(eventData);
			trc.traceEntry(251, "ASAICashInMainStep - OnFrmEvent: eventData:", eventInfo);
		} else {
			trc.traceEntry(251, "ASAICashInMainStep - OnFrmEvent: eventData:", "null");
		}
				
		trc.traceEntry(251, "ASAICashInMainStep - OnFrmEvent: Queueing EventID: ", eventID);
		
		// Senders are matched case-insensitively; the two sender checks are independent, but a
		// name can match at most one of them.
		if (senderName.equalsIgnoreCase("ASAICashInFW"))
		{
			// save the latest event id
			synchronized (this) {
				lastEvent.eventID = eventID;
			}

			switch (eventID)
			{
				// Event 102: the acceptor is disabled first, then the wait ends with `RC_OK`.
				case 102:
					trc.traceEntry(251, "ASAICashInMainStep onFrmEvent- .ASAICASHIFW_EVT_STACKED");
					cashin.Disable();
					synchronized (this) {
						retCode = RC_OK;
						exit = true;
					}
					break;
					
				// Event 200 ends the wait with `RC_OK` but leaves the acceptor as it is.
				case 200:
					trc.traceEntry(251, "ASAICashInMainStep onFrmEvent- .ASAICASHIFW_EVT_GETOUTOFCOMPLEXGW");
					synchronized (this) {
						retCode = RC_OK;
						exit = true;
					}
					break;

				// Event 210: the text is journaled under `WELCOMEJOURNAL`, the acceptor is
				// disabled, and the wait ends with `RC_ERROR`.
				case 210:
					WriteJournal("ASAICashInMainStep onFrmEvent- .ASAICASHIFW_EVT_BB_FAILED", WELCOMEJOURNAL);
					cashin.Disable();
					synchronized (this) {
						retCode = RC_ERROR;
						exit = true;
					}					
					break;
				default:
					trc.traceEntry(251, "ASAICashInMainStep onFrmEvent- DEFAULT");
					break;		// ignore	
			}
		}
		if (senderName.equalsIgnoreCase("CCCardFW"))
		{
			trc.traceEntry(251, "ASAICashInMainStep - CardFW Event");
			switch (eventID)
			{
				// Card insert: card events are dropped and the wait ends without touching
				// `retCode`, so the blocked call returns the `RC_ERROR` set before waiting. The
				// acceptor is disabled on its own thread so this callback returns without waiting
				// for the device.
				case 11000: 
					stepFramework.deregisterForEvents("CCCardFW", this);
					synchronized (this) {
						exit = true;
					}
	
					Thread disableAcceptor = new Thread(new Runnable() {
						@Override
						public void run() {
							cashin.Disable();
						}
					});
					disableAcceptor.start();
	
					trc.traceEntry(251, "ASAICashInMainStep - OnFrmEvent: CCCardFW.EVT_CARD_INSERT_NOTIFICATION");
					break;
				default:
					break;
			}
		}
		// Returns `RC_OK` for every sender and event id, handled or not.
		return RC_OK;
	}
	
	/**
	 * The parameter selects a branch case-insensitively, and a null parameter throws at the first
	 * check. Immediate branches return without starting a wait. `CONNECT` and `SMSHOSTSTATUS`
	 * register for events and return the framework call's result without waiting. Any other
	 * parameter, including an unknown one, registers for events and blocks until an event or
	 * cancel sets `exit`.
	 */
	public int process(String stepParameter) { 
		trc.traceEntry(251, ">>>>>>>>>ASAICashInMainStep Process- stepParameter",stepParameter);
		
		// Called while another `process` call is blocked: it disables the acceptor and sets
		// `exit`, so the other call's join returns with whatever `retCode` holds.
		if (stepParameter.equalsIgnoreCase("PCSTEP_CANCEL_RUNNING_STEP")) {
			cashin.Disable();
			
			synchronized (this) {
				exit = true;
			}
			command = EMPTYCOMMAND;
			return RC_OK;
		}



		// Ends a pending wait like the cancel above, but leaves the acceptor enabled.
		if (stepParameter.equalsIgnoreCase("CANCEL_ASYNC_STEPS"))
		{

			trc.traceEntry(251, "ASAICashInMainStep/CANCEL_ASYNC_STEPS command: "+command);

			synchronized (this) {
				exit = true;
			}

			trc.traceEntry(251, "ASAICashInMainStep/CANCEL_ASYNC_STEPS - END");
			command = EMPTYCOMMAND;
			return RC_OK;
		}
		
		
		//////////////////////////////////////////////////////////////////
		// Multiple ticket bill acceptor cash in
		//////////////////////////////////////////////////////////////////
		
		if (stepParameter.equalsIgnoreCase("DISABLE_NOTE")) {
			// These immediate branches also set `exit`, which would end any wait in progress on
			// another thread.
			cashin.Disable();
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;
		}
		
		if (stepParameter.equalsIgnoreCase("REJECT_NOTE")) {
			short ret = cashin.REJECTNOTEBB();
			trc.traceEntry(251, "ASAICashInMainStep - REJECT_NOTE:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("CONSOLIDATE_TICKETS")) {
			short ret = cashin.ConsolidateTickets();
			trc.traceEntry(251, "ASAICashInMainStep - CONSOLIDATE_TICKETS:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		//////////////////////////////////////////////////////////////////
		// Charity Donation
		//////////////////////////////////////////////////////////////////
		
		if (stepParameter.equalsIgnoreCase("ISCHARITY")) {
			// The charity branches return the framework's short result, while the counter and
			// status branches below only trace theirs and return `RC_OK`.
			short ret = cashin.CHARITY();
			trc.traceEntry(251, "ASAICashInMainStep - CHARITY:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return ret;			
		}
		
		
		if (stepParameter.equalsIgnoreCase("CHARITYLIST")) {
			short ret = cashin.CHARITYLIST();
			trc.traceEntry(251, "ASAICashInMainStep - CHARITYLIST:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return ret;			
		}
		
		if (stepParameter.equalsIgnoreCase("CHARITYPROCESS")) {
			short ret = cashin.CHARITYPROCESS();
			trc.traceEntry(251, "ASAICashInMainStep - CHARITYPROCESS:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return ret;			
		}
		
		if (stepParameter.equalsIgnoreCase("CHARITYPROCESSSELECT")) {
			short ret = cashin.CHARITYPROCESSSELECT();
			trc.traceEntry(251, "ASAICashInMainStep - CHARITYPROCESSSELECT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return ret;			
		}
		
		if (stepParameter.equalsIgnoreCase("CHARITYCONFIRM")) {
			short ret = cashin.CHARITYCONFIRM();
			trc.traceEntry(251, "ASAICashInMainStep - CHARITYCONFIRM:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return ret;			
		}
		
		//////////////////////////////////////////////////////////////////
		// COUNTER
		//////////////////////////////////////////////////////////////////
		
		if (stepParameter.equalsIgnoreCase("COUNTERSLEFT")) {
			// Left and right unit queries: the result is traced only, and `RC_OK` is returned
			// whatever the device answered.
			short ret = cashin.CountersLeft();
			trc.traceEntry(251, "ASAICashInMainStep - COUNTERSLEFT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("STATUSLEFT")) {
			short ret = cashin.GetStatusLeft();
			trc.traceEntry(251, "ASAICashInMainStep - STATUSLEFT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("RESETLEFT")) {
			short ret = cashin.ResetLeft();
			trc.traceEntry(251, "ASAICashInMainStep - RESETLEFT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("BVINFOLEFT")) {
			short ret = cashin.GetBvInfoLeft();
			trc.traceEntry(251, "ASAICashInMainStep - BVINFOLEFT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("COUNTERSRIGHT")) {
			short ret = cashin.CountersRight();
			trc.traceEntry(251, "ASAICashInMainStep - COUNTERSRIGHT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("STATUSRIGHT")) {
			short ret = cashin.GetStatusRight();
			trc.traceEntry(251, "ASAICashInMainStep - STATUSRIGHT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("RESETRIGHT")) {
			short ret = cashin.ResetRight();
			trc.traceEntry(251, "ASAICashInMainStep - RESETRIGHT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		if (stepParameter.equalsIgnoreCase("BVINFORIGHT")) {
			short ret = cashin.GetBvInfoRight();
			trc.traceEntry(251, "ASAICashInMainStep - BVINFORIGHT:",ret);
			exit = true;
			command = EMPTYCOMMAND;
			retCode = RC_OK;
			return retCode;			
		}
		
		
		// Defaults to RC_ERROR so a wait ended by a cancel or card insert, not by a success event,
		// reports failure. Set after the cancel branches, so a cancel leaves the result of the call it ends.
		retCode = RC_ERROR;
		// Cleared before registering for events, because an `exit` left set by an earlier call or
		// cancel would end this wait at once.
		exit = false;
		lastEvent.eventID = 10000;

		// Busy-waits on `exit`; the loop body never sleeps. For `CONNECT` it also ends itself
		// after 3 whole seconds, e.g. a start of 1000 ms and a now of 4000 ms gives 3 s.
		cashInThread = new Thread(new Runnable() {
			@Override
			public void run() {				

				long startTime = System.currentTimeMillis();
				while(!exit) {
					if (stepParameter.equalsIgnoreCase(CONNECTCOMMAND)) {
						long endTime = System.currentTimeMillis();
						if (TimeUnit.MILLISECONDS.toSeconds(endTime - startTime) >= 3) {
							exit = true;
						}
					}
				}
			}
		});

		command = stepParameter;
		// Registration comes before the device call, so events raised while the action starts are
		// delivered to `onFrmEvent`.
		stepFramework.registerForEvents("ASAICashInFW", this);
		stepFramework.registerForEvents("CCCardFW", this);
		
		if (stepParameter.equalsIgnoreCase(CONNECTCOMMAND)) {			
			trc.traceEntry(251, "ASAICashInMainStep CONNECTCOMMAND");
			// Returns the `Connect` result directly, without starting the polling thread.
			return cashin.Connect();
		} 
		
		if (stepParameter.equalsIgnoreCase(SMSHOSTSTATUS)) {			
			trc.traceEntry(251, "ASAICashInMainStep SMSHOSTSTATUS");
			return cashin.SMSHostStatus();
		}
		if (stepParameter.equalsIgnoreCase(ENABLECOMMAND)) {			
			trc.traceEntry(251, "ASAICashInMainStep DOCASHIN");
			CCCdmFW fw = new CCCdmFW();
			CCCDMSTATUS devStatus = new CCCDMSTATUS();
			// The transaction is started only when `sDevice` reads 0; otherwise the call still
			// waits for an event or cancel.
			fw.GetStatus(devStatus, null);
			
			if (devStatus.sDevice.get() == 0) {
				cashin.StartTransaction();	
			}
		}
		else if (stepParameter.equalsIgnoreCase("MULTIPLE_TICKETS")) {
			// Starts the multiple-ticket action, then falls through to the wait.
			cashin.MultitplesTickets();
			trc.traceEntry(251, "ASAICashInMainStep Process - MULTIPLE_TICKETS");
		}
		else if (stepParameter.equalsIgnoreCase(STACKCOMMAND)) {
			trc.traceEntry(251, "Before ASAICashInMainStep Process - STACK_NOTE");
			// Stacking completion usually arrives as event 102, which ends the wait with `RC_OK`.
			cashin.Stack();
			trc.traceEntry(251, "End ASAICashInMainStep Process - STACK_NOTE");
		}	
				
    	// Wait until an event or a cancel sets exit
        try	
        {
        	// Every parameter not handled above reaches this point, so an unknown parameter also
        	// waits.
        	cashInThread.start();
        } 
        catch (Exception e)	
        {
        	// If the start fails, the thread is not alive, so `join` returns at once and the call
        	// reports the current `retCode`.
        	trc.traceEntry(251,"ASAICashInMainStep.Process - Error Starting Thread "+e.getMessage());        	
        }		
		try {
        	// Blocks this caller until the polling loop sees `exit`, set by `onFrmEvent` or by a
        	// concurrent cancel call to `process`.
        	cashInThread.join();
        } 
        catch(InterruptedException ex)
        {
        	trc.traceEntry(251,"ASAICashInMainStep.Process - Error Joining Thread "+ex.getMessage());        	
        }
		trc.traceEntry(251,"ASAICashInMainStep Process - retCode: "+retCode);
		// Only cash-in events are dropped here; card events stay registered unless the card-insert
		// handler already removed them.
		stepFramework.deregisterForEvents("ASAICashInFW", this);
		
		command = EMPTYCOMMAND;
        return retCode;
	}
	
	//**************************************************************************//
    //* Function Name: WriteJournal									      	   *//
    //* Description: This Method is called when we need to save a lx. message  *//
    //* 			 with dynamic data                                         *//
    //* Input Parameters:  String lcMessage, int aiDataId	                   *//
    //**************************************************************************//
    private void WriteJournal(String lcMessage, int aiDataId)
    {
    	// The message is stored under `ASAIWELCOMETRACE` first, then the journal entry with the
    	// given id is written.
    	dataDictionary.SetDataItem("ASAIWELCOMETRACE", lcMessage);
        journal.Write(aiDataId);
    }
}
