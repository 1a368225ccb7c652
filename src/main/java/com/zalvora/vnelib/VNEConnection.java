package com.zalvora.vnelib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

/**
 * <p>
 * A class that represents a connection to the VNE Router.  The connection remains open until
 * {@link Connection#close()} is called.
 * </p>
 * <p>
 * <i>Note:</i> A connection between the client and the server will not necessarily exist, even after
 * a new instance of <code>VNEConnection</code> has been created.  If it's important to know if there is a 
 * stable connection with the server, a class could implement the {@link ConnectionStateListener}
 * interface to receive notifications when the state of the connection has changed. 
 * </p>
 */
public class VNEConnection extends Connection {
	
	/**
	 * Holds every outgoing frame. Before login completes, ordinary writes are queued here and sent
	 * right after the login frames.
	 */
	VNEOutputBuffer output_buffer = new VNEOutputBuffer();
	/**
	 * Set while a ping awaits its ten-second check, so at most one ping is outstanding at a time.
	 */
	private volatile boolean pingTimerActive = false;
	private volatile boolean pingResponseReceived = false;
	
	/**
	 * Listeners are called in registration order on the thread that emits. Adding to a list from
	 * inside one of its own handlers makes the Vector iterator throw
	 * ConcurrentModificationException.
	 */
	public Vector<PublishMessageListener>       pubMessageListeners;
	public Vector<ControlMessageListener>       controlMessageListeners;
	public Vector<RetractMessageListener>       retMessageListeners;
	public Vector<KVMessageListener>            kvMessageListeners;
	public Vector<ConnectionStateListener>      conStateListeners;
	public Vector<PingMessageListener>          pingMessageListeners;
	public Vector<SubscribeAckListener>         subAckListeners;
	public Vector<LogListener>                  logListeners;
	
	public VNEConnection(ConnectionSettings settings) {
		super(settings);
		initializeListeners();
	}
	
	/**
	 * Constructor to be used for a standard (non-SSL) connection.
	 * @param host The host to connect to.
	 * @param port The port to connect to.
	 * @param ident The client ident that is used to identify the client with the host.
	 * @param node The client's node, which is used as part of the overall client ident.
	 * @param mode The mode of the serialized data that will be passed to the message handlers.
	 */
	public VNEConnection(String host, int port, String ident, String node, int mode) {
		super(host, port, ident, node, mode);
		initializeListeners();
	}
	
	public void connect() throws VNEException {
		initializeConnection();
	}

	/**
	 * Replaces every list with an empty one, so calling this again drops all registered listeners.
	 */
	public void initializeListeners() {
		pubMessageListeners = new Vector <PublishMessageListener>();
		controlMessageListeners = new Vector <ControlMessageListener>();
		retMessageListeners = new Vector <RetractMessageListener>();
		kvMessageListeners  = new Vector <KVMessageListener>();
		conStateListeners   = new Vector <ConnectionStateListener>();
		pingMessageListeners = new Vector <PingMessageListener>();
		subAckListeners     = new Vector <SubscribeAckListener>();
		logListeners        = new Vector <LogListener>();
	}
	
	@Override
	public DataReader getDataReader() throws VNEException {
		try {
			return new DataReader(socket.getInputStream(),this);
		} catch (IOException e) {
			throw new VNEConnectionException("IO Error initializing DataReader: " + e.getMessage());
		}
	}
	
	// Debug logging of protocol traffic is disabled.
	private void VNP_DEBUG(LogMessage m) {
	}
	
	private void login() throws VNEException {
		
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"Logging in"));
		
		try {

			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}
			
			
			// The connection-init bytes must go first, because a fresh VNEDataOutputStream rejects
			// any first write that is not exactly VNP1. Challenge and then authenticate follow in
			// that order.
			byte[] ci = DataMessage.connectionInit();
			byte[] c  = DataMessage.generateChallenge(UUID.randomUUID().toString());
			byte[] b  = DataMessage.generateAuthenticate(0,connection_settings.ident, connection_settings.node);
			
			output_buffer.login_write(ci);
			output_buffer.login_write(c);
			output_buffer.login_write(b);
			// Sends the messages queued before login, after the authenticate frame, then flushes.
			output_buffer.login_flush();
			
		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
		
	}
	
	@Override
	public void onConnectionStarting() throws VNEException {
		// Bytes queued during a failed login attempt are kept for the next attempt. The queue is
		// discarded only when a connection that had logged in restarts.
		if (output_buffer.logged_in) {
			output_buffer.reset();
		}
		output_buffer.logged_in = false;
	}
	
	@Override
	public void onConnectionStarted() throws VNEException {
		
		try {
			// Each connection gets a new VNEDataOutputStream, so the VNP1 check starts over.
			output_buffer.setOutputStream( socket.getOutputStream() );
			login();
			// Set only if login returns normally. Login rethrows IO errors as VNEException, so the
			// catch below sees only getOutputStream failures.
			output_buffer.logged_in = true;
		} catch (IOException e) {
			throw new VNEException("getOutputStream failed");
		}
		
	}
	
	/**
	 * Send a subscribe request for the specified group.
	 * @param group The group to subscribe to.
	 * @throws VNEException An error occurred.
	 */
	public void subscribe(String group) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"subscribe: " + group));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			byte[] subreq = DataMessage.generateSubscribe(group);

			// Before login completes, this only queues the request and flush sends nothing new.
			// The same holds for every send method below.
			output_buffer.write(subreq);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	/**
	 * Send a unsubscribe request for the specified group.
	 * @param group The group to unsubscribe from.
	 * @throws VNEException An error occurred.
	 */
	public void unsubscribe(String group) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"unsubscribe: " + group));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			byte[] unsubreq = DataMessage.generateUnsubscribe(group);

			output_buffer.write(unsubreq);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	/**
	 * Send a key-value get request to the server for the specified key.  The reply will be sent
	 * to any registered KVMessageListeners.
	 * @param key The key to perform the get request on.
	 * @throws VNEException An IO Error occurred when sending the message.
	 */
	public void kvget(String key) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"kvget: " + key));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			byte[] kvreq = DataMessage.generateKVGet(key);

			output_buffer.write(kvreq);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	/**
	 * Send a stat request to the server.
	 * @param statId The statId of the request.  Predefined stat codes can be taken from the {@link StatRequest} class.
	 * @param statType The type of the stat (e.g., {@link StatRequest#STATE} or {@link StatRequest#COUNTER}).
	 * @param value A value to be associated with the stat (can be zero).
	 * @param count A count to be associated with the stat.
	 * @throws VNEException An IO Error occurred when sending the message.
	 */
	public void stat(int statId, int statType, long value, long count) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"stat: " + statId));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			// The generator takes the type before the identifier, the reverse of this method's
			// parameter order.
			byte[] statreq = DataMessage.generateStatRequest(statType, statId, value, count);

			output_buffer.write(statreq);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	/**
	 * Send a ping to the server to check if the connection is still alive.  If no response arrives
	 * within ten seconds, the connection is closed and reestablished.
	 * @throws VNEException An IO Error occurred when sending the message.
	 */
	@Override
	public synchronized void ping() throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"ping"));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			// Further pings within the ten-second window are ignored and send nothing.
			if (pingTimerActive == false) {
				// Cleared before sending so that an acknowledgement of an earlier ping does not
				// count.
				pingResponseReceived = false;
				byte[] header = new DataHeader(DataHeader.PING,0,0,0,0).generate();
				output_buffer.write(header);
				output_buffer.flush();
				pingTimerActive = true;

				Timer pingResponseTimer = new Timer();
				// 10000 ms is the ten-second limit from the method description; the check runs on
				// the Timer's own thread.
				pingResponseTimer.schedule(new PingResponseTimer(), 10000);
			}
			
		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	/**
	 * Only matters while a check is pending. An acknowledgement that arrives after the timer fired
	 * is overwritten when the next ping clears the flag.
	 */
	public synchronized void pingAcknowledged() {
		pingResponseReceived = true;
	}
	
	public void pingResponse() throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"ping response"));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			// Answers a server ping. Differs from the header ping() sends only in the third
			// argument.
			byte[] header = new DataHeader(DataHeader.PING,0,1,0,0).generate();

			output_buffer.write(header);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
		
	}
	
	public void publishMessageResponse(PublishMessage m) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"publish response"));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			byte[] pubAckReq  = DataMessage.generatePublishAck(m.item_serial,m.itemid);

			output_buffer.write(pubAckReq);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	public void controlMessageResponse(ControlMessage m) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"control response"));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}

			// Control messages are acknowledged with the same publish-ack frame as publish
			// messages.
			byte[] pubAckReq  = DataMessage.generatePublishAck(m.item_serial,m.itemid);

			output_buffer.write(pubAckReq);
			output_buffer.flush();

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}
	
	public void retractMessageResponse(RetractMessage m) throws VNEException {
		VNP_DEBUG(new LogMessage(LogMessage.DEBUG,"retract response"));
		try {
			
			if (socket == null) {
				throw new VNEConnectionException("Connection is not open");
			}
			
			// Frame order is header, then serial as uint, then the item id string.
			byte[] header = new DataHeader(DataHeader.RETRACT,0,1,0,0).generate();
			byte[] serial = DataMessage.generateUint(m.item_serial);
			byte[] itemid = DataMessage.serializeString(m.itemid);
			
			synchronized (output_buffer) {
				output_buffer.write(header);
				output_buffer.write(serial);
				output_buffer.write(itemid);
				output_buffer.flush();
			}

		} catch (IOException e) {
			throw new VNEException("IO Error " + e.getMessage());
		}
	}

	@Override
	public void emitConnectionStateChange(ConnectionState m) {
		Iterator i = conStateListeners.iterator();
		while (i.hasNext()) {
			ConnectionStateListener listener = (ConnectionStateListener)i.next();
			listener.handleConnectionStateNotification(m);
		}
	}

	public void emitControlMessage(ControlMessage m) {
		Iterator i = controlMessageListeners.iterator();
		while (i.hasNext()) {
			ControlMessageListener listener = (ControlMessageListener)i.next();
			listener.handleControlMessage(m);
		}
	}

	public void emitPublishMessage(PublishMessage m) {
		Iterator i = pubMessageListeners.iterator();
		while (i.hasNext()) {
			PublishMessageListener listener = (PublishMessageListener)i.next();
			listener.handlePublishedMessage(m);
		}
	}

	public void emitRetractMessage(RetractMessage m) {
		Iterator i = retMessageListeners.iterator();
		while (i.hasNext()) {
			RetractMessageListener listener = (RetractMessageListener)i.next();
			listener.handleRetractMessage(m);
		}
	}
	
	public void emitKVMessage(KVMessage m) {
		Iterator i = kvMessageListeners.iterator();
		while (i.hasNext()) {
			KVMessageListener listener = (KVMessageListener)i.next();
			listener.handleKVMessage(m);
		}
		
	}
	
	public void emitPingMessage(PingMessage m) {
		Iterator i = pingMessageListeners.iterator();
		while (i.hasNext()) {
			PingMessageListener listener = (PingMessageListener)i.next();
			listener.handlePingMessage(m);
		}
	}
	
	/**
	 * Authenticate messages have no listener list and are dropped here.
	 */
	public void emitAuthenticateMessage(AuthenticateRouterMessage m) {
	}
	
	public void emitSubscribeAckMessage(SubscribeAckMessage m) {
		Iterator i = subAckListeners.iterator();
		while (i.hasNext()) {
			SubscribeAckListener listener = (SubscribeAckListener)i.next();
			listener.handleSubscribeAck(m);
		}
	}
	
	@Override
	public void emitLogMessage(LogMessage m) {
		Iterator i = logListeners.iterator();
		while (i.hasNext()) {
			LogListener listener = (LogListener)i.next();
			listener.handleLogMessage(m);
		}
	}
	
	/*********************************************
	 *   LISTENER METHODS
	 */
	
	public void addConnectionStateListener(ConnectionStateListener listener) {
		conStateListeners.add(listener);
	}
	
	public void addControlMessageListener(ControlMessageListener listener) {
		controlMessageListeners.add(listener);
	}
	
	public void addPublishMessageListener(PublishMessageListener listener) {
		pubMessageListeners.add(listener);
	}
	
	public void addRetractMessageListener(RetractMessageListener listener) {
		retMessageListeners.add(listener);
	}
	
	public void addKVMessageListener(KVMessageListener listener) {
		kvMessageListeners.add(listener);
	}
	
	public void addPingMessageListener(PingMessageListener listener) {
		pingMessageListeners.add(listener);
	}
	
	@Override
	public void addSubscribeAckListener (SubscribeAckListener listener) {
		subAckListeners.add(listener);
	}
	
	public void addLogMessageListener(LogListener listener) {
		logListeners.add(listener);
	}
	
	/*********************************************
	 *   HELPER CLASSES
	 */

	class VNEOutputBuffer {
		
		/**
		 * Every method locks this buffer, so frames from different threads are not interleaved.
		 * login_write and login_flush bypass the logged_in queue.
		 */
		private VNEDataOutputStream output_stream = null;
		boolean logged_in = false;
		byte[] buffer = {};
		
		private byte[] concatenateByteArrays(byte[] a, byte[] b) {
		    
			// Builds a new array on each call. With a of 3 bytes and b of 5, result is 8 bytes,
			// with b starting at index 3.
			byte[] result = new byte[a.length + b.length]; 
		    System.arraycopy(a, 0, result, 0, a.length); 
		    System.arraycopy(b, 0, result, a.length, b.length); 
		    return result;
		    
		}
				
		public void setOutputStream(OutputStream out) {
			synchronized(this) {
				output_stream = new VNEDataOutputStream(out);
			}
		}
		
		public void write(byte[] bytes) throws IOException {
			synchronized(this) {
				if (logged_in) {
					output_stream.write(bytes, 0, bytes.length);
				} else {
					emitLogMessage(new LogMessage(LogMessage.DEBUG,"Queued up a message since we're not logged in yet"));
					buffer = concatenateByteArrays(buffer,bytes);
				}
			}
		}
		
		public void reset() {
			synchronized (this) {
				buffer = new byte[0];
			}
		}
		
		public void flush() throws IOException {
			synchronized(this) {
				if (output_stream != null) {
					output_stream.flush();
				}
			}
		}
		
		public void login_write(byte[] bytes) throws IOException {
			synchronized(this) {
				output_stream.write(bytes, 0, bytes.length);
			}
		}
		
		public void login_flush() throws IOException {
			synchronized(this) {
				// Queued frames go out in the order they were written.
				if (buffer.length > 0) {
					output_stream.write(buffer, 0, buffer.length);
					buffer = new byte[0];
				}
				output_stream.flush();
			}
		}
		
	}
	
	class VNEDataOutputStream extends DataOutputStream {

		// The VNP1 header must be sent before any other data is written
		private int bytes_written = 0;
		
		public VNEDataOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] bytes, int offset, int length)
				throws IOException {
			
			synchronized(this) {
				
				// Checked on the first write only: the whole array, decoded with the platform
				// charset, must equal VNP1, and offset and length are ignored. Inherited writeXxx
				// methods and write(int) bypass this override.
				if ((bytes_written == 0) && (! (new String(bytes).equals("VNP1")) )) {
					throw new IOException("VNP1 header not sent first");
				}
				
				super.write(bytes, offset, length);
				bytes_written += length;
			}
		}
		
	}
	
	/**
	 * Runs once on the Timer thread, ten seconds after ping() sends.
	 */
	class PingResponseTimer extends TimerTask {
		@Override
		public void run() {
			emitLogMessage(new LogMessage(LogMessage.DEBUG,"Ping Response Timer Fired"));
			if (pingResponseReceived == false) {
				emitLogMessage(new LogMessage(LogMessage.WARN,"Ping Response Not Received, forcing reconnection"));
				// Close comes first and a failed close is only logged; connection_manager is
				// interrupted either way.
				try {
					close();
				} catch (VNEException e) {
					emitLogMessage(new LogMessage(LogMessage.ERROR,"Could not close Connection Manager connection"));
				}
				connection_manager.interrupt();
			} else {
				emitLogMessage(new LogMessage(LogMessage.DEBUG,"Ping Response Received"));
			}
			// Cleared in both branches, and only after the check, so the next ping starts a fresh
			// window.
			pingTimerActive = false;
		}
	}

}
