package com.ti.et.phoenix.license.refresh;

import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.exports.ITILicenseListener;
import com.ti.et.phoenix.license.mediator.CommonLicenseMediator;
import com.ti.et.phoenix.license.model.AuthTokenData;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.storage.LicenseStorageHandler;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background process that refreshes the license at its refresh time
 */
public class TIRefreshHandler extends Thread {

	private static final Logger LOG = Logger.getLogger(TIRefreshHandler.class.getName());

	private final CommonLicenseMediator mediator = new CommonLicenseMediator();
	private final ITILicenseListener listener;
	private final LicenseStorageHandler storageHandler;
	/**
	 * All three flags are read and written only under this object's lock.
	 */
	private boolean paused;
	private boolean stopped;
	private boolean executing;

	public TIRefreshHandler(ITILicenseListener listener, LicenseStorageHandler storageHandler) {
		super("TIRefreshHandler");
		// As a daemon, this thread does not keep the JVM running.
		setDaemon(true);
		this.listener = listener;
		this.storageHandler = storageHandler;
	}

	@Override
	public void run() {
		// Each pass does one refresh; the loop ends once shutdown or an interrupt sets stopped.
		while (awaitRefreshTime()) {
			LicenseStoreData store = LicenseStoreData.getInstance();
			try {
				AuthTokenData authData = store.getAuthTokenData();
				// Tokens are refreshed first when the access token would not last until the
				// license's next refresh time.
				if (mediator.checkAuthorizationRefresh(authData, store.getLicenseData(), Instant.now())) {
					authData = mediator.refreshAuthorizationAction(authData);
				}
				mediator.refreshLicenseAction(authData);
				mediator.saveLicenseInformationAction(storageHandler);
				store.setLastRefreshTime(Instant.now());
			} catch (TILicenseException e) {
				LOG.log(Level.SEVERE, "Refresh failed: " + e.getErrorCode());
				// The application decides what follows a failed refresh; this process ends
				shutdown();
				// The listener is called on this thread, after stopped is set.
				listener.validateLicenseResult(mediator.createLicenseError(e));
			} finally {
				// executing is cleared on every outcome, and callers waiting in waitForCompletion
				// are woken.
				synchronized (this) {
					executing = false;
					notifyAll();
				}
			}
		}
	}

	/**
	 * Waits, unless paused or stopped, until the license's refresh time
	 * 
	 * @return false once stopped
	 */
	private synchronized boolean awaitRefreshTime() {
		try {
			while (!stopped) {
				// Read again after every wake-up, so a newly stored license moves the target. For
				// example, RFR 1000 and a clock of 999500 ms give 500 ms. A license must already
				// be stored.
				long millis = LicenseStoreData.getInstance().getLicenseData().getRFR() * 1000 - System.currentTimeMillis();
				if (!paused && (millis <= 0)) {
					// Set under the same lock as the check, so waitForCompletion cannot miss a
					// refresh that is starting.
					executing = true;
					return true;
				}
				// wait(0) has no limit and lasts until restore or shutdown notifies; otherwise
				// millis is positive and wakes the thread at the refresh time.
				wait(paused ? 0 : millis);
			}
		} catch (InterruptedException e) {
			// An interrupt ends the process the same way shutdown does.
			stopped = true;
		}
		return false;
	}

	/**
	 * Holds the refresh until restore
	 */
	public synchronized void pause() {
		paused = true;
		notifyAll();
	}

	/**
	 * Resumes a paused refresh
	 */
	public synchronized void restore() {
		paused = false;
		notifyAll();
	}

	/**
	 * Ends the process once a running refresh is done
	 */
	public synchronized void shutdown() {
		// A running refresh is not interrupted; the loop ends at its next check.
		stopped = true;
		notifyAll();
	}

	public synchronized boolean isRefreshExecuting() {
		return executing;
	}

	/**
	 * Waits until a running refresh is done
	 * 
	 * @return false when interrupted
	 */
	public synchronized boolean waitForCompletion() {
		try {
			// The loop covers spurious wake-ups and the notifies from pause, restore and shutdown.
			while (executing) {
				wait();
			}
			return true;
		} catch (InterruptedException e) {
			// The interrupt status is restored for the caller.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
