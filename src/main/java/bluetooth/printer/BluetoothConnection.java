/*
 * Manages one RFCOMM link to a printer named by its Bluetooth address. connectDevice validates the
 * address, creates a socket, connects it under portLock, opens its streams and attaches a fresh
 * RingBuffer to the writer and status threads. Outgoing bytes go through sendBuffered, which hands
 * the buffer to a SendThread and polls that thread's complete flag under receiveLock until the
 * send finishes, fails or times out. reconnectOnState rebuilds the link once the connect state has
 * fallen to 0, and disconnectAll, setReceiving and awaitCompletion tear the streams and socket
 * down. Two BluetoothEventReceiver instances feed back into the connected flag and the frames
 * list.
 */
package bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;

import app.error.ErrorCodeException;
import app.settings.FileLogger;
import app.error.DeviceInfo;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class BluetoothConnection  extends ManagerBase
{ 
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Written under STATE_LOCK both here after a successful connect and by the ACL receiver on
	 * link broadcasts.
	 */
	public boolean connected;
	/**
	 * Records the caller's flag from connectDevice; createSocket takes its secure choice from its
	 * own argument, not from this field.
	 */
	public boolean secure;
	public String address;
	/**
	 * Set true once connectDevice has fully succeeded; reconnectOnState passes it to createSocket
	 * as the secure flag.
	 */
	public boolean started;
	public final UUID uuid;
    public InputStream inputStream;
	public OutputStream outputStream;
	
	/// Thread Instances
	public BluetoothManager2 keepAliveThread;
	public SendThread sendThread;
	
	/// Reconnect Synchronize lock
	public static final Object RECONNECT_LOCK = new Object();
	/**
	 * Both locks are static, so they are shared by every connection instance; STATE_LOCK guards
	 * the connected flag, and selectChannel waits on RECONNECT_LOCK for up to 20 seconds with
	 * waitingReconnect set.
	 */
	public static final Object STATE_LOCK = new Object();
	
	/// Reconnect Waiting Flag 
	public boolean waitingReconnect;
	/**
	 * Kind 0 handles discovery broadcasts and kind 1 handles ACL link broadcasts;
	 * registerAclReceiver registers the second one.
	 */
	public BluetoothEventReceiver discoveryReceiver;
	public BluetoothEventReceiver aclReceiver;
	
	public BluetoothAdapter adapter;
	public BluetoothSocket socket;
	
	public BluetoothConnection(UUID uuid) {
		waitingReconnect = false;
	    connected = false;
	    secure = true;
		
		discoveryReceiver = new BluetoothEventReceiver(this, 0);
		aclReceiver = new BluetoothEventReceiver(this, 1);
		
		// getDefaultAdapter returns null on hardware without Bluetooth, which connectDevice and
		// reconnectOnState check before use.
		adapter = BluetoothAdapter.getDefaultAdapter();
		socket = null;
		
		this.uuid = uuid;
		// Filled with DeviceInfo entries by the discovery receiver, one per distinct address.
		frames = new ArrayList<DeviceInfo>();
		context = null;
		
		address = null;
		started = false;
		
		///
		/// Create and start Thread
		/// @see SendThread, BluetoothManager2
		///
		sendThread = new SendThread(this);
		// Both worker threads start at construction, so every instance owns running threads until
		// releaseResources clears active and joins them; SendThread idles while its complete flag
		// is true.
		sendThread.start();
		
	    keepAliveThread = new BluetoothManager2(this);
	    keepAliveThread.start();
	}
	
	/**
	 * Close inputStream
	 */
	public synchronized void closeInputStream() {
		// The field is nulled in finally, so a failed close still empties it and a second call
		// does nothing.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {

			} finally {
				inputStream = null;
			}
		}
	}

	/**
	 * close outputstream
	 */
	public synchronized void closeOutputStream() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			} finally {
				outputStream = null;
			}
		}
	}
	
	/**
	 * close bluetooth socket
	 */
	public synchronized void closeSocket() {
		// zeroText is removed from openPorts before the close, so connectSocket's duplicate-port
		// check passes again on the next connect even if close throws.
		synchronized (portLock) {
			openPorts.remove(zeroText);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				} finally {
					socket = null;
				}
			}
		}
	}

	
	/**
	 * Connect bluetooth Socket Inner Function
	 * @param funcText Call Function Text.
	 * @throws ErrorCodeException
	 */
	public void connectSocket(String funcText) throws ErrorCodeException {
		///
		/// Summary: Socket Connect Sequence
		///
		try {
			// An ongoing device inquiry slows down or breaks RFCOMM connects, so discovery is
			// cancelled first.
			adapter.cancelDiscovery();

			// A single attempt is made; retry only appears in the failure log.
			int retry = 1;
			try {
				// The open-port check, the connect and the registration in openPorts happen in one
				// portLock hold, so two callers cannot both pass the check and connect the same
				// port.
				synchronized (portLock ) {
					/// Check if Port is already opend?
					for (Object id : openPorts) {
						if (id.equals( zeroText ))
							throw new ErrorCodeException(-11, "Port already open."); // Already opend
					}

					// Precondition: socket is non-null; both callers create it before getting
					// here.
					socket.connect();
					openPorts.add(zeroText);
				}
			} catch (IOException e) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
				}

				FileLogger.writeLog(2, "BluetoothManager",  funcText, "connect() retry=" + retry);

				disconnectAll();

				throw new ErrorCodeException(-21, "Failed to connect.");
			} catch (SecurityException e) {
				FileLogger.writeLog(2, "BluetoothManager",  funcText, "Connection failed. "
						+ e.getMessage());

				disconnectAll();

				throw new ErrorCodeException(-1, "Failed to get handle.");
			}

			// Streams are taken only after connect succeeded; an IOException here reaches the
			// outer catch and tears down the same way.
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			FileLogger.writeLog(2, "BluetoothManager",  funcText, "Connection failed. "
					+ e.getMessage());

			disconnectAll();

			throw new ErrorCodeException(-21, "Failed to connect.");
		} catch (SecurityException e) {
			FileLogger.writeLog(2, "BluetoothManager",  funcText, "Connection failed. "
					+ e.getMessage());

			disconnectAll();

			throw new ErrorCodeException(-1, "Failed to get handle.");
		}
	}
	
	/**
	 * Connect Printer
	 * @param info BlueTooth Device Address
	 * @param mBluetoothSocketSecure secure socket flag
	 * @throws ErrorCodeException
	 */
	public void connectDevice(Object info, boolean mBluetoothSocketSecure) throws ErrorCodeException {
		FileLogger.writeLog(0, "BluetoothManager",  "connect(Object device)", (String)info);
		String address;

		if (!(info instanceof String)) {
			FileLogger.writeLog(2, "BluetoothManager",  "connect(Object device)", "Printer address is invalid.");
			throw new ErrorCodeException(-9999, "Parameter is invalid.:address is not String class.");
		}

		// checkBluetoothAddress accepts only upper-case hex digits, so "00:11:22:aa:bb:cc" must
		// first become "00:11:22:AA:BB:CC".
		address = ((String) (info)).toUpperCase(Locale.ENGLISH);
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			FileLogger.writeLog(2, "BluetoothManager",  "connect(Object device)", "Printer address is invalid.");
			throw new ErrorCodeException(-9999, "Parameter is invalid.:address = " + address);
		}

		// A socket left over with connect state 0 may be replaced; any other state counts as
		// already open.
		if ((socket != null) && (getConnectState() != 0)) {
			throw new ErrorCodeException(-11, "Port already open."); // Already opend
		}

		if (adapter == null) {
			// Check if Bluetooth Adapter is supported

			throw new ErrorCodeException(-1, "Failed to get handle.");
		}
		// Waits out the pause after the last close before the new socket is created and connected.
		pauseBeforeConnect();
		
		// The socket below is created with true as its secure argument, so the first connection
		// always uses createRfcommSocketToServiceRecord.
		secure = mBluetoothSocketSecure;
		
		/// Create Socket
		createSocket(address, "connect(Object device)", true);

		// State is 2 while the connect runs and 3 after it succeeded; a failure inside
		// connectSocket resets it to 0 through disconnectAll and skips every later step.
		setConnectState(2);

		this.connectSocket("connect(Object device)");
		this.address = address;

		started = true;
		setConnectState(3);

		// Each connection gets a new buffer shared by the writer and status threads, so bytes from
		// an earlier link are not carried over.
		receiveBuffer = new RingBuffer();
		writerThread.attachDevice(receiveBuffer);
		statusThread.attachDevice(receiveBuffer);
		
		synchronized (STATE_LOCK) {
			connected = true;
		}
		
		// Keep-alive is switched on only after every step above succeeded; disconnectAll switches
		// it off again.
		BluetoothManager2.setActive(keepAliveThread, true);
		FileLogger.writeLog(1, "BluetoothManager",  "connect(Object device)", null);
	}
	
	/**
	 * Close streams and socket and reset the connect state.
	 */
	public void disconnectAll() {
		// Called from every connect failure path, so the close helpers below tolerate null streams
		// and a null socket.
		BluetoothManager2.setActive(keepAliveThread, false);
		
		closeInputStream();
		closeOutputStream();
		closeSocket();
		
		setConnectState(0);
	}
	
	/**
	 * 
	 * @param address
	 * @param funcText
	 * @param secure
	 * @throws ErrorCodeException
	 */
	public void createSocket(String address, String funcText, boolean secure) throws ErrorCodeException {
		// connectDevice passes an address it has just validated; reconnectOnState passes the one
		// stored by the last successful connect.
		BluetoothDevice d = adapter.getRemoteDevice(address);

		try {
			if (!secure) {
				socket = d.createInsecureRfcommSocketToServiceRecord(uuid);
			}
			else {
				socket = d.createRfcommSocketToServiceRecord(uuid);
			}
			
			FileLogger.writeLog(2, "BluetoothManager",  "getBluetoothSocket", "create bluetooth socket");
		} 
		catch (IOException e) {
			// An IOException while creating the socket leaves the connection state untouched,
			// while a SecurityException below also tears everything down.
			throw new ErrorCodeException(-1, "Failed to get handle.");
		} 
		catch (SecurityException e) {
			FileLogger.writeLog(2, "BluetoothManager",  funcText, "Connection failed. "
					+ e.getMessage());

			disconnectAll();

			throw new ErrorCodeException(-1, "Failed to get handle.");
		}
	}
	
	/**
	 * Reconnects only when state is 12 and the connect state has dropped to 0, then returns true;
	 * any other combination just logs and returns false, and a failed reconnect throws instead.
	 */
	public boolean reconnectOnState(int state, String funcText) throws ErrorCodeException {
		int _state;
		boolean reconnected = false;

		if (state == 12) {
			_state = getConnectState();

			FileLogger.writeLog(2, "BluetoothManager",  funcText, "state =  -> " + _state);

			if (_state == 0) {

				// reconnect siquence
				if (adapter == null) {
					throw new ErrorCodeException(-1, "Failed to get handle.");
				}
				FileLogger.writeLog(2, "BluetoothManager",  funcText, "mBluetoothAdapter = " + adapter.getName());

				// A surviving socket is reused; after disconnectAll it is null, so a new one is
				// built using started as the secure flag.
				if (socket == null) {
					/// Create Socket
					createSocket(address, funcText, started);
				}
				else {
					FileLogger.writeLog(2, "BluetoothManager",  funcText, "mBluetoothSocket = " + socket.toString());
				}

				setConnectState(2);

				// State is 2 during the connect and 3 afterwards, mirroring connectDevice.
				this.connectSocket(funcText);

				setConnectState(3);
				
				reconnected = true;
			}
		}

		FileLogger.writeLog(1, "BluetoothManager", funcText, null);
		return reconnected;
	}
	
	public void registerAclReceiver(Context context) throws ErrorCodeException {
		// If a context was stored, the receiver is first unregistered through the given context,
		// and the exception thrown for an unregistered receiver is ignored.
		if(this.context!= null) {
			try{
				context.unregisterReceiver(aclReceiver);
			} 
			catch(Exception e){
			 
			}
		}
		
		this.context = context;

		if (context!= null) {
			try {
				// Three registrations of the same receiver; one unregisterReceiver call removes
				// all its filters at once.
				context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
				context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
				context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
			} 
			catch (Exception e) {
				// A null context is stored and registration is skipped without error.
				throw new ErrorCodeException(-9999, "Context is invaled. Failed to register ReceiverAcl.");
			}
		}
	}
	
	/**
	 * Release Device Resource from Memory
	 * 
	 */
	public void releaseResources() {
		// Clearing active ends SendThread's run loop, which lets the join below finish within its
		// 5 second limit.
		active = false;
		
		adapter = null;
		socket = null;
		
		inputStream = null;
		outputStream = null;
        
		///
		/// Wait for the worker threads to finish
		///
		try {
			if (sendThread != null) {
				sendThread.join(5000);
			}
		} catch (Exception e) {
		}
		sendThread = null;
		
		try {
			if (this.writerThread != null) {
				this.writerThread.attachDevice(null);
			}
			
			// Any exception here, including one from a null thread, is swallowed so the rest of
			// the release still runs.
			this.writerThread.requestStop();
			this.writerThread.join(5000);
		} 
		catch (Exception e) {
		} 
		
		this.writerThread = null;
		
		try {
			if(this.statusThread != null) {
				this.statusThread.attachDevice(null);
			}
			
			this.statusThread.requestStop();
			this.statusThread.join(5000);
		} catch (Exception e) {
		}
		
		this.statusThread = null;
		
		try{
			if(keepAliveThread != null) {
				if(false == keepAliveThread.stopped) {
					BluetoothManager2.setActive(keepAliveThread, true);
				}
				
				// Waits up to 10 seconds; a thread still alive afterwards is dropped without
				// further action.
				keepAliveThread.join(10000);
			}
		}
		catch(Exception e) {
			
		}
		keepAliveThread = null;
		
		if(context != null) {
			/// Unregister Discovery Receiver
			if (discoveryReceiver != null) {
				try {
					// Exceptions such as the one for a receiver that is not registered are
					// ignored.
					context.unregisterReceiver(discoveryReceiver);
				} catch(Exception e){
					
				}
			}
			
			/// Unregister ACL Receiver
			if (aclReceiver != null) {
				try {
					context.unregisterReceiver(aclReceiver);
				} catch(Exception e){
					
				}
			}
			
			context = null;
		}
		
		discoveryReceiver = null;
		aclReceiver = null;
		receiveBuffer = null;
		frames = null;
		
		address = null;
	}
	
	@Override
	public void prepare() {
		// available() serves as a liveness probe: a stream that throws, or no stream at all, is
		// treated as a dead link and everything is torn down.
		if (inputStream != null)
		{
			try
			{
				inputStream.available();
			}
			catch(Exception e)
			{
				disconnectAll();
			}
		}
		else
		{
			disconnectAll();
		}
	}

	@Override
	public void setReceiving(boolean enable) {
		// Closes the link whatever enable holds: keep-alive off, ACL receiver unregistered,
		// streams and socket closed, state 0, and the close time recorded.
		FileLogger.writeLog(0, "BluetoothManager", "close", null);

		BluetoothManager2.setActive(keepAliveThread, false);

		// unregister receiver
		try {
			if (context != null) {
				context.unregisterReceiver(aclReceiver);
			}
		} catch (Exception e) {

		}
		
		// sendBuffered holds sendLock for its whole polling loop, so the close waits until a
		// running send has finished or timed out.
		synchronized (this.sendLock) {
			closeInputStream();
			closeOutputStream();

			closeSocket();
		}

		setConnectState(0);
		
		startTimeMillis = (new Date()).getTime();
		FileLogger.writeLog(1, "BluetoothManager", "close", null);
	}
	
	@Override
	public void awaitCompletion() {
		FileLogger.writeLog(0, "BluetoothManager", "closeConnection", null);

		// Closes without taking sendLock, then blocks the caller for 5 seconds before reporting
		// state 0; an interrupt cuts the wait short and is only logged.
		closeInputStream();
		closeOutputStream();
		closeSocket();

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			FileLogger.writeLog(2, "BluetoothManager",  "closeConnection", "connection close failed.\n = " + e.getMessage());
		}

		setConnectState(0);

		FileLogger.writeLog(1, "BluetoothManager",  "closeConnection", null);
	}
	
	/// @brief
	/// function for Receiving Thread that require Implementor to define each in ManagerBase class
	
	@Override
	public void sendCommand(int devicetype, Object object, boolean enforce) throws ErrorCodeException 
	{
		// Both entry points ignore the extra arguments and connect to the address in object, using
		// enforce as the secure flag.
		connectDevice(object, enforce);
	}

	@Override
	public void sendData(Object object, boolean enforce) throws ErrorCodeException
	{
		connectDevice(object, enforce);
	}
	
	@Override
	public void onStatusChange(int status) throws ErrorCodeException {
		FileLogger.writeLog(0, "BluetoothManager", "postprocessor", null);

		// The result of the reconnect is discarded; failures still surface as ErrorCodeException.
		reconnectOnState(status, "postprocessor");
	}
	
	@Override
	public boolean handleCommand(int status) throws ErrorCodeException
	{
		FileLogger.writeLog(0, "BluetoothManager", "preprocessor", null);
		// Without a stored address there is nothing to reconnect to, so this fails with -12 before
		// any state check.
		if (address == null) {
			throw new ErrorCodeException(-12, "Port closed.");
		}

		return reconnectOnState(status, "preprocessor");
	}
	
	@Override
	public void selectChannel(int c) throws ErrorCodeException {
		// Pauses first; without a context it returns right away without waiting.
		setPaused(true);

		// check context
		if (context == null) {
			return;
		}

		synchronized (RECONNECT_LOCK) {
			try {
				waitingReconnect = true;

				// wait until notified of reconnection
				long start = (new Date()).getTime();
				RECONNECT_LOCK.wait(20 * 1000);

				// Elapsed time decides the outcome: a notify after, say, 3000 ms gives 3000 <
				// 20000 and returns normally, while a wait that runs the full 20000 ms throws
				// -201.
				if (!((new Date()).getTime() - start < 20 * 1000)) {
					// Failed to reconnect in 20 secounds.
					throw new ErrorCodeException(-201, "Failed to reconnect in 20 secounds.");
				}
			} catch (InterruptedException e) {
				throw new ErrorCodeException(-11, "Failed to wait for reconnect.");
			}
		}
	}
	
	@Override
	public void sendFrame(int t, int timeout, byte[] data) throws ErrorCodeException
	{
		if ((null == data) || (0 == data.length))
		{
			/// The data whose data size is 0 byte was specified.
			throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
		} 

		// The full array length is passed as size, so the whole array is sent.
		sendBuffered(t, data.length, data, timeout);
	}

	@Override
	@SneakyThrows
	public void sendBuffered(int t, int size, byte[] buffer, int timeout) {
		FileLogger.writeLog(0, "BluetoothManager", "send", null);
		// @SneakyThrows lets the checked ErrorCodeException escape although this override declares
		// none.
		if ((null == buffer) || (0 == buffer.length))
		{
			/// The data whose data size is 0 byte was specified.
			throw new ErrorCodeException(-101, "The data whose data size is 0 byte was specified.");
		} 

		if (outputStream == null) {
			throw new ErrorCodeException(-12, "Port closed.");
		}

		// A timeout of 0 or less fails at once instead of sending.
		if (timeout <= 0) {
			throw new ErrorCodeException(-201, "Send timeout.");
		}

		synchronized (sendLock) {
			boolean _t;

			// Despite its name, start holds the deadline: with a timeout of 3000 it lies 3 s
			// ahead, and completion is polled every 10 ms until then.
			long start = (new Date()).getTime()
					+ (long) timeout;

			// startSend clears complete under receiveLock; the worker thread notices and begins
			// writing.
			sendThread.startSend(size, buffer);

			while (true) {
				// sendThread.owner is this connection, so this is the same lock the worker uses
				// when it sets complete.
				synchronized (sendThread.owner.receiveLock) {
					_t = sendThread.complete;
				}

				if (_t) {
					break;
				}

				if (start <= (new Date()).getTime()) {
					sendThread.setmComplete();
					// The stuck thread is marked complete and replaced by a freshly started one,
					// so the next send does not queue behind a blocked write; the old thread keeps
					// looping until active is cleared.
					sendThread = new SendThread(this);
					sendThread.start();

					FileLogger.writeLog(2, "BluetoothManager", "send", "Send timeout.");

					throw new ErrorCodeException(-201, "Send timeout.");
				}
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			// The worker records error before setting complete, so a failed write is rethrown to
			// the caller here.
			if(null != sendThread.error)
			{
				// Send Error detected.
				throw sendThread.error;
			}
		}

		FileLogger.writeLog(1, "BluetoothManager", "send", null);
	}
	
	@Override
	public void initialize() throws ErrorCodeException
	{
		// Registers with whatever context is stored; when none is stored this only stores null
		// again.
		registerAclReceiver(context);
	}
}
