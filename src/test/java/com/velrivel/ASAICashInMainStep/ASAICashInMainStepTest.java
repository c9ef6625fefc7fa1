/*
 * Tests drive the cash-in step through the step loader and check its return codes and the trace
 * captured from standard output. Commands that answer at once are called on the test thread.
 * Commands that wait for a framework event are called on their own thread, and the test then
 * delivers events or cancels through the host. The static device values ASAICashInFW.answer and
 * CCCdmFW.deviceStatus are shared state: a test sets them and restore resets them. startWaiting
 * returns only once the call is waiting, so each event or cancel reaches a call that is already
 * waiting.
 */
package com.velrivel.ASAICashInMainStep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrivel.ASAICashInFW.ASAICashInFW;
import com.velrivel.CCCdmFW.CCCdmFW;
import com.velrivel.steploader.StepLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The step's jobs, through the step joined with the host's framework as the step loader joins them. */
public class ASAICashInMainStepTest {

	/**
	 * Bounds each test, since a waiting call that never ends would otherwise hang join or the
	 * polling loops.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept so restore can put back the real standard output that load replaces.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * Every trace line accumulates here for the whole test, so traced also matches lines printed
	 * by earlier calls.
	 */
	private final ByteArrayOutputStream trace = new ByteArrayOutputStream();
	/**
	 * Stays -1 until the waiting thread stores its return code; result reads it only after join,
	 * which makes that write visible.
	 */
	private final AtomicInteger waitingResult = new AtomicInteger(-1);
	private StepLoader host;
	private ASAICashInMainStep step;

	@Before
	public void load() {
		// Redirected before the step is built, so the step's load trace is captured; autoflush
		// keeps the buffer current.
		System.setOut(new PrintStream(trace, true));
		host = new StepLoader();
		step = new ASAICashInMainStep(host);
	}

	@After
	public void restore() {
		System.setOut(stdout);
		// Static values outlive a test, so resetting them keeps later tests at 0 (accepted,
		// ready).
		ASAICashInFW.answer = 0;
		CCCdmFW.deviceStatus = 0;
	}

	/** Runs process on its own thread, as the platform does, and returns once that call waits. */
	private Thread startWaiting(String stepParameter) throws InterruptedException {
		Thread call = new Thread(() -> waitingResult.set(step.process(stepParameter)));
		call.start();
		// Polls until the thread is in an untimed wait; TIMED_WAITING or BLOCKED keep the loop
		// going, and Timeout ends it if the call never waits.
		while (call.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		return call;
	}

	private int result(Thread call) throws InterruptedException {
		call.join();
		return waitingResult.get();
	}

	private boolean traced(String text) {
		return trace.toString().contains(text);
	}

	@Test
	public void loadingTheStepTracesIt() {
		assertTrue(traced(">>ASAICashInMainStep"));
	}

	@Test
	public void commandsAnswerAtOnceWithTheDeviceCodeOrOk() {
		// 7 shows that these commands return the device's answer unchanged, while the second group
		// still returns 0 with the answer set to 7.
		ASAICashInFW.answer = 7;
		for (String parameter : new String[] {"CONNECT", "smsHostStatus", "ISCHARITY", "CHARITYLIST",
				"CHARITYPROCESS", "CHARITYPROCESSSELECT", "CHARITYCONFIRM"}) {
			assertEquals(parameter, 7, step.process(parameter));
		}
		String[][] okCommands = {{"DISABLE_NOTE", "Disable"}, {"REJECT_NOTE", "REJECTNOTEBB"},
				{"CONSOLIDATE_TICKETS", "ConsolidateTickets"}, {"COUNTERSLEFT", "CountersLeft"},
				{"STATUSLEFT", "GetStatusLeft"}, {"RESETLEFT", "ResetLeft"}, {"BVINFOLEFT", "GetBvInfoLeft"},
				{"COUNTERSRIGHT", "CountersRight"}, {"STATUSRIGHT", "GetStatusRight"},
				{"RESETRIGHT", "ResetRight"}, {"BVINFORIGHT", "GetBvInfoRight"}};
		for (String[] command : okCommands) {
			assertEquals(command[0], 0, step.process(command[0]));
			assertTrue(command[1], traced("ASAICashInFW." + command[1]));
		}
	}

	@Test
	public void cashInEndsWithOkWhenTheNoteIsStackedOrTheCustomerLeaves() throws Exception {
		// 102 (stacked) and 200 (customer leaves), each on a fresh call, both end with 0.
		for (int event : new int[] {102, 200}) {
			Thread call = startWaiting("ENABLE_CASHIN");
			assertTrue(traced("ASAICashInFW.StartTransaction"));
			host.deliverEvent("ASAICashInFW", event, null);
			assertEquals(0, result(call));
		}
		assertTrue(traced("ASAICashInFW.Disable"));
	}

	@Test
	public void cashInFailureIsJournalledAndEndsWithError() throws Exception {
		File journal = folder.newFile("journal.log");
		// Sends the journal to a temporary file; the finally block clears the property so other
		// tests write elsewhere.
		System.setProperty("journal.file", journal.getPath());
		try {
			Thread call = startWaiting("ENABLE_CASHIN");
			host.deliverEvent("ASAICashInFW", 210, "failed".getBytes());
			assertEquals(10, result(call));
		} finally {
			System.clearProperty("journal.file");
		}
		String entry = new String(Files.readAllBytes(journal.toPath()));
		// The entry is the id 500001 followed by the dictionary items, where the step's trace item
		// names the failed event.
		assertTrue(entry, entry.startsWith("500001 "));
		assertTrue(entry, entry.contains("ASAIWELCOMETRACE=ASAICashInMainStep onFrmEvent- .ASAICASHIFW_EVT_BB_FAILED"));
		assertTrue(traced("ASAICashInFW.Disable"));
	}

	@Test
	public void cashInWaitsWithoutATransactionWhenTheDispenserIsNotReady() throws Exception {
		// A nonzero dispenser status means not ready.
		CCCdmFW.deviceStatus = 1;
		Thread call = startWaiting("ENABLE_CASHIN");
		// Gives the call time to start a transaction or return; it must still be alive, with no
		// StartTransaction traced.
		Thread.sleep(200);
		assertTrue(call.isAlive());
		assertFalse(traced("ASAICashInFW.StartTransaction"));
		assertEquals(0, step.process("CANCEL_ASYNC_STEPS"));
		assertEquals(10, result(call));
	}

	@Test
	public void stackNoteAndMultipleTicketsEndOnTheOutcomeEvent() throws Exception {
		String[][] waitingCommands = {{"STACK_NOTE", "Stack"}, {"MULTIPLE_TICKETS", "MultitplesTickets"}};
		for (String[] command : waitingCommands) {
			Thread call = startWaiting(command[0]);
			assertTrue(command[1], traced("ASAICashInFW." + command[1]));
			host.deliverEvent("ASAICashInFW", 102, null);
			assertEquals(command[0], 0, result(call));
		}
	}

	@Test
	public void cancelsEndAWaitingCallWithError() throws Exception {
		Thread call = startWaiting("ENABLE_CASHIN");
		assertEquals(0, step.process("CANCEL_ASYNC_STEPS"));
		assertEquals(10, result(call));
		// CANCEL_ASYNC_STEPS ends the wait with 10 and does not disable, while
		// PCSTEP_CANCEL_RUNNING_STEP below also disables.
		assertFalse("the asynchronous cancel leaves the acceptor enabled", traced("ASAICashInFW.Disable"));

		call = startWaiting("STACK_NOTE");
		assertEquals(0, step.process("PCSTEP_CANCEL_RUNNING_STEP"));
		assertEquals(10, result(call));
		assertTrue(traced("ASAICashInFW.Disable"));

		// The note is stacked and a cancel comes before the waiting call has read its result.
		System.setOut(new PrintStream(trace, true) {
			@Override
			public void println(String line) {
				super.println(line);
				// On the step's end-of-process trace for STACK_NOTE, this delivers the stacked
				// event and then a cancel on the calling thread; the call must still return 0.
				if (line.endsWith("End ASAICashInMainStep Process - STACK_NOTE")) {
					host.deliverEvent("ASAICashInFW", 102, null);
					step.process("PCSTEP_CANCEL_RUNNING_STEP");
				}
			}
		});
		assertEquals("stacked", 0, step.process("STACK_NOTE"));
	}

	@Test
	public void aCardInsertedEndsTheWaitWithErrorAndDisablesTheAcceptor() throws Exception {
		Thread call = startWaiting("ENABLE_CASHIN");
		host.deliverEvent("CCCardFW", 11000, null);
		assertEquals(10, result(call));
		// Disable may be traced after the result is returned, so this polls for it.
		while (!traced("ASAICashInFW.Disable")) {
			Thread.sleep(5);
		}
	}

	@Test
	public void otherEventsAndSendersAreIgnored() throws Exception {
		Thread call = startWaiting("ENABLE_CASHIN");
		host.deliverEvent("ASAICashInFW", 101, null);
		host.deliverEvent("CCCardFW", 11001, null);
		host.deliverEvent("OtherFW", 102, null);
		// A wrong id from the right sender, another card event id, and the stacked id from an
		// unknown sender must all leave the call waiting.
		Thread.sleep(200);
		assertTrue(call.isAlive());
		step.process("CANCEL_ASYNC_STEPS");
		assertEquals(10, result(call));
	}
}
