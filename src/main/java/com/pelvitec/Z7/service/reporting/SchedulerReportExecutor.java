/*
 * Sends queued report entries to a server in packages through the task manager, and keeps sending
 * until the provider reports no entries left. startTransfer registers this object as the
 * protocol's listener, counts the entries and submits a task whose Runnable calls executeReport.
 * That method hands the protocol a writer that fills one package and records each entry's
 * timestamp, grouped by entry type, in blocksMap. The protocol then calls finishSuccess or
 * finishNotSuccess, which use blocksMap to remove the sent entries from the provider. On success
 * another task is submitted while entries remain; otherwise the listener is told the outcome.
 */
package com.pelvitec.Z7.service.reporting;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.asimov.reporting.IReportExecutor;
import com.pelvitec.asimov.reporting.IReportExecutorListener;
import com.pelvitec.asimov.reporting.IReportProvider;
import com.pelvitec.asimov.reporting.entry.ReportEntry;
import com.pelvitec.asimov.reporting.protocol.IProtocolListener;
import com.pelvitec.asimov.reporting.protocol.IReportProtocol;
import com.pelvitec.crcs.ReportDumpResponse;
import com.pelvitec.transport.AbstractZ7TransportMultiplexer;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/***
 * Custom implementation of the IReportExecutor. Should schedule transfer execution.
 */
public class SchedulerReportExecutor implements IReportExecutor, IProtocolListener {

    /************************************** Members ********************************************/
    public static final String TAG = "SchedulerReportExecutor";
    private IReportProtocol protocol;
    private IReportProvider provider;
    /**
     * The list in blocksMap that is being filled for the current run of entries of one type; null
     * after resetStates.
     */
    private List<Long> currentBlock;
    private IReportExecutorListener execListener;
    /**
     * Maps entry type to the nano timestamps of the entries written into the current package. A
     * TreeMap iterates keys in ascending signed byte order, and finishNotSuccess relies on that
     * order to number the blocks.
     */
    private Map<Byte, List<Long>> blocksMap = new TreeMap<Byte, List<Long>>();
    /**
     * Static, so one count is shared by all instances; set in startTransfer and lowered in
     * finishSuccess by the number of entries removed.
     */
    private static int recordsToSend;
    private final Z7Account mAccount;
    private final TaskManager mTaskManger;


    /************************************* Constructors ****************************************/
    public SchedulerReportExecutor(Z7Account account, TaskManager taskManager){
        mAccount = account;
        mTaskManger = taskManager;
    }


    /***************************************** Methods *****************************************/
    /*
     *  (non-Javadoc)
     * @see com.pelvitec.asimov.reporting.IReportExecutor#startTransfer(com.pelvitec.asimov.reporting.protocol.IReportProtocol, com.pelvitec.asimov.reporting.IReportProvider, com.pelvitec.asimov.reporting.IReportExecutorListener)
     */
    public synchronized void startTransfer(IReportProtocol protocol,
            IReportProvider provider, IReportExecutorListener listener) {
        this.protocol = protocol;
        // The listener must be registered before the first task runs, because the finish callbacks
        // drive the next step of the transfer.
        this.protocol.addListener(this);
        this.provider = provider;
        this.execListener = listener;
        SchedulerReportExecutor.recordsToSend = provider.getEntryCount();
        Z7Logger.d(TAG, "Records count to send "+recordsToSend );

        // Only the first package is scheduled here; each later package is submitted from
        // finishSuccess.
        submitTask();
    }

    /**
     *  @param reportTask Task which holds report's job and completion handle's.
     */
    public synchronized void executeReport(final SDTask reportTask){
        Z7Logger.d(TAG, "Start execution...");
        Map<String, Object> params = new HashMap<String, Object>();
        // The protocol receives the task's token and, further down, the writer under the "writer"
        // key.
        params.put("token", reportTask.getToken());

        try {
            AbstractZ7TransportMultiplexer.DataWriter writer = new AbstractZ7TransportMultiplexer.DataWriter() {
                public void write(OutputStream os) throws IOException {
                    ReportEntry entry;
                    // -1 is the starting marker, so the first entry normally opens a new block.
                    byte lastEntryType = (byte) -1;

                    long time = System.currentTimeMillis();

                    // If the protocol does not start a package, nothing is written and blocksMap
                    // stays empty.
                    boolean packageStarted = protocol.start(os);
                    if (packageStarted) {
                        while (true) {
                            // The protocol's addEntry decides when the package ends; a false
                            // return stops the loop before the rejected entry is recorded.
                            entry = provider.getNext();
                            // Check to see if we can add this entry to the current package
                            if (!protocol.addEntry(entry)) {
                                break;
                            }
                            // A change of entry type between consecutive entries starts a new
                            // list, so each list holds the timestamps in write order for its type.
                            if (lastEntryType != entry.getEntryType()) {
                                lastEntryType = entry.getEntryType();
                                currentBlock = new ArrayList<Long>();
                                blocksMap.put(Byte.valueOf(lastEntryType), currentBlock);
                            }
                            // Timestamps are kept so that the finish callbacks can tell the
                            // provider how far to remove entries of each type.
                            currentBlock.add(Long.valueOf(entry.getNanoTimestamp()));
                        }
                        protocol.finish();
                        provider.resetState();

                        Z7Logger.d(TAG, "Package create took - " + (System.currentTimeMillis() - time));
                    }

                    return;
                }
            };
            params.put("writer", writer);

            // A false return marks the task failed without calling resetStates, unlike the
            // exception path below.
            if(!protocol.executeTransfer(params)){
                reportTask.put(SDTask.RESULT, Z7Result.Z7_E_FAIL);
            }
        } catch (Exception ex){
            Z7Logger.d(TAG, "Exception was during transfer entries...");
            ex.printStackTrace();
            // Clears the recorded blocks so a later callback does not remove entries from a
            // package that was never sent.
            resetStates();
            reportTask.put(SDTask.RESULT, Z7Result.Z7_E_FAIL);
        } finally {
            // Runs on every path, so both protocol and provider leave this method with their state
            // reset.
            protocol.resetState();
            provider.resetState();
        }
    }

    /**
     *  Submit Task's to the task manager.
     */
    private void submitTask(){
        final SDTask reportTask = new SDTask(SDTask.Type.REPORT_TRANSFER, mAccount);
        // The Runnable is stored under key 1 of the task; running it calls back into executeReport
        // with the same task.
        reportTask.put(1, new Runnable() {
            @Override
            public void run() {
                executeReport(reportTask);
            }
        });
        reportTask.setConnectionMode(SDTask.USE_CONNECTION);

        mTaskManger.submitTask(reportTask);
    }

    /* (non-Javadoc)
	 * @see com.pelvitec.asimov.reporting.protocol.IProtocolListener#finishNotSuccess(java.lang.Object)
	 */
	public synchronized void finishNotSuccess(Object result) {
	    ReportDumpResponse res = (ReportDumpResponse) result;
        if (res != null){
            Z7Logger.d(TAG, "Transfer not success! result - " + res);
            // lastBlock counts blocks in blocksMap key order; lastRecord is an index into that
            // block's list, and -1 means nothing is removed.
            int lastBlock = res.getLastBlock(), lastRecord = res.getLastRecord(),
                block = 0;
            Map<Byte, Long> lastTypeEntries = new HashMap<Byte, Long>();

            if (lastRecord != -1) {
                for (Byte key : blocksMap.keySet()) {
                    List<Long> list = blocksMap.get(key);

                    // Example: keys 1, 3 and 5 with lists of sizes 4, 2 and 6, lastBlock 1 and
                    // lastRecord 0 give key 1 up to index 3, key 3 up to index 0, and key 5
                    // nothing.
                    if (block == lastBlock)
                        lastTypeEntries.put(key, list.get(lastRecord));
                    else if (block < lastBlock)
                        lastTypeEntries.put(key, list.get(list.size() - 1));

                    block++;
                }

                provider.removeEntries(lastTypeEntries);
            }

            provider.resetState();
        }

        // Unlike finishSuccess, no new task is submitted here, so a failure ends the transfer.
        resetStates();
        if(execListener != null)
            execListener.executionFailed();
	}
	
	/* (non-Javadoc)
	 * @see com.pelvitec.asimov.reporting.protocol.IProtocolListener#finishSuccess(java.lang.Object)
	 */
	public synchronized void finishSuccess(Object result) {
	    ReportDumpResponse res = (ReportDumpResponse) result;
		if (res != null){
		    Z7Logger.d(TAG, "Transfer success!");
		    Map<Byte, Long> lastTypeEntries = new HashMap<Byte, Long>();
		    for (Byte key : blocksMap.keySet()) {
		        List<Long> list = blocksMap.get(key);
		        lastTypeEntries.put(key, list.get(list.size() - 1));
		    }

		    // removeEntries returns how many entries it removed; that number is taken off the
		    // remaining count.
		    recordsToSend -= provider.removeEntries(lastTypeEntries);
		}
	    resetStates();

	    // Example: 120 records to send and 50 removed leave 70, so another package is scheduled;
	    // at 0 or below the listener gets executionSuccess.
	    if (recordsToSend > 0){
	        Z7Logger.d(TAG, "There is at least " + recordsToSend + " more to send. Executing transfer.");
	        submitTask();
	    } else {
	        Z7Logger.d(TAG, "There are no records to transfer left. Stop transfer.");
	        if(execListener != null)
	            execListener.executionSuccess();
	    }
	}

    /**
     *  Reset all members with dynamic content.
     */
    private void resetStates(){
        // Each list is cleared before the map; currentBlock is one of these lists, so it ends up
        // empty as well.
        for (Byte key : blocksMap.keySet()) {
            List<Long> list = blocksMap.get(key);
            list.clear();
        }

        blocksMap.clear();
        if (currentBlock != null){
            currentBlock.clear();
            currentBlock = null;
        }
    }
    /*
	 * (non-Javadoc)
	 * @see com.pelvitec.asimov.reporting.protocol.IProtocolListener#isActiveExecution()
	 */
	public boolean isActiveExecution() {
		// Returns true in every case, whether or not a transfer is running.
		return true;
	}

}
