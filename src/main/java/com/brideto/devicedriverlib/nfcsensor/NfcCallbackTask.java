package com.brideto.devicedriverlib.nfcsensor;

import android.os.Handler;

import app.async.ResultCallable;
import app.async.ResultHolder;
import app.torratec.TorratecPollThread;
import app.files2.Message2;
import app.group.User;
import app.handlers.BackgroundTask;

import com.brideto.cashbox.model.devices.torratec.TorratecDriverNativeCHD6800;

/**
 * Runs one of three callbacks, selected by kind. The fields are set by the constructors
 * or, for kind 1, directly by the caller.
 */
public final class NfcCallbackTask implements Runnable {
    /**
     * 0 delivers a native tag result to the listener. 1 runs a ResultCallable and posts its result
     * to a Handler. Any other value notifies the Torratec callback listener, if set.
     */
    public final int kind;
    public Object owner;
    public Object argument;
    public Object extra;

    /**
     * Before run, the caller must set owner to a Handler, argument to a ResultCallable, and extra
     * to a ResultHolder.
     */
    public NfcCallbackTask() {
	this.kind = 1;
    }

    public NfcCallbackTask(NfcReaderCallback callback, String tagId, Message2 tagStatus) {
	this.kind = 0;
	this.owner= callback;
	this.argument= tagId;
	this.extra= tagStatus;
    }

    public NfcCallbackTask(TorratecPollThread pollThread, User user, String tagIdText) {
	this.kind = 2;
	this.owner= pollThread;
	this.extra= user;
	this.argument= tagIdText;
    }

    @Override
    public final void run() {
	switch(kind) {
	    case 0:
		NfcSensorDriver_Native driver = ((NfcReaderCallback) owner).driver;
		NfcTagListener listener= driver.getListenerInternal();
		String tagId = (String) argument;
		listener.onTagResult((Message2) extra, tagId);
		break;
	    case 1:
		Object result;
		try {
		    result = ((ResultCallable) argument).call();
		} catch (Exception ignore) {
		    result = null;
		}
		ResultHolder holder = (ResultHolder) extra;
		((Handler) owner).post(new BackgroundTask(holder, result, 15, false));
		break;
	    default:
		TorratecDriverNativeCHD6800 torratecDriverNative= ((TorratecPollThread) owner).driver;
		if (TorratecDriverNativeCHD6800.getCallbackListener(torratecDriverNative) != null) {
		    TorratecDriverNativeCHD6800.getCallbackListener(torratecDriverNative).onScanned((User) extra, (String) argument);
		}
		break;
	}
    }
}
