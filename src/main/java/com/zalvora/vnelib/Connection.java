/*
 * Abstract socket connection driven by a manager thread in one of two modes. Live mode keeps one
 * socket open, watches the reader thread, pings once per heartbeat interval, and reconnects after
 * a random wait when connecting, reading or pinging fails. Poll mode repeatedly connects, waits up
 * to 30 seconds for a subscribe ack, closes and sleeps one heartbeat interval. Subclasses supply
 * the protocol through the abstract hooks, which startConnection calls in a fixed order. A null
 * socket means a new connection may start.
 */
package com.zalvora.vnelib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Connection implements Runnable {
  private static int CHECK_INTERVAL = 5; // 5ms
  public DataReader reader;
  private Thread readerThread;
  protected Socket socket;
  public    boolean stop_requested;
  /**
   * Volatile because the ack listener, the 30-second timer and the polling loop run on different
   * threads.
   */
  private volatile boolean ackReceived = false;
  public ConnectionSettings connection_settings;
  protected Thread connection_manager;

  public abstract void emitLogMessage(LogMessage msg);
  public abstract void emitConnectionStateChange(ConnectionState state);
  public abstract DataReader getDataReader() throws VNEException;
  public abstract void onConnectionStarting() throws VNEException;
  public abstract void onConnectionStarted() throws VNEException;
  public abstract void ping() throws VNEException;
  public abstract void addSubscribeAckListener(SubscribeAckListener listener);

  Connection(ConnectionSettings cs) {
    connection_settings = cs;
    connection_manager = null;
  }

  Connection(String host, int port, String ident, String node, int mode) {
    connection_settings = new ConnectionSettings(host, port, ident, node, mode);
    connection_manager = null;
  }

  /**
   * Sets the stop flag before interrupting the manager, so a sleep or join it wakes from sees the
   * flag and the loop exits; connection_manager starts null until initializeConnection runs.
   */
  public void shutdown() throws VNEException {
    stop_requested = true;
    close();
    connection_manager.interrupt();
  }

  /**
   * Nulls the socket after closing so startConnection, which refuses a non-null socket, can run
   * again.
   */
  public void close() throws VNEException {
    try {
      if (readerThread != null) {
        readerThread.interrupt();
      }
      if (socket != null) {
        socket.close();
        socket = null;
      }
    } catch (IOException e) {
      throw new VNEConnectionException("Socket close failed: " + e);
    }
  }

  public void initializeConnection() throws VNEException {
    // Only start connection manager if it's not running already. It's
    // entirely possible the manager is running already because the initial
    // connection failed.
    if (connection_manager == null || (!connection_manager.isAlive())) {
      // When called from the manager thread itself, as startReconnection and run_polling do, that
      // thread is alive, so nothing new starts.
      connection_manager = new Thread(this);
      connection_manager.start();
    }
  }

  public void startConnection() throws VNEException {
    if (socket != null) {
      throw new VNEException("startConnection called while socket was not null");
    }
    String target = connection_settings.host;
    try {
      // Picks one resolved address at random; if resolution fails, the host name is kept and the
      // Socket constructor reports the failure.
      InetAddress[] addr = InetAddress.getAllByName(connection_settings.host);
      Random rand = new Random();
      target = addr[rand.nextInt(addr.length)].getHostAddress();
    } catch (java.net.UnknownHostException e) {
    }
    try {
      onConnectionStarting();
      socket = new Socket(target, connection_settings.port);
    } catch (UnknownHostException e) {
      throw new VNEConnectionException("Unknown host " + target + ":" + connection_settings.port);
    } catch (IOException e) {
      throw new VNEConnectionException("IO Error " + e.getMessage());
    }
    stop_requested = false;
    reader = getDataReader();
    readerThread = new Thread(reader);
    readerThread.start();
    onConnectionStarted();
  }

  public void startReconnection() throws VNEException {
    ConnectionState cstate = new ConnectionState(ConnectionState.DISCONNECTED_RETRYING);
    emitConnectionStateChange(cstate);
    try {
      Random rgen = new Random();
      // The wait is uniform in [min, max): with defaults 30000 and 60000 it is 30000 to 59999 ms.
      // Max must exceed min, since Random.nextInt throws IllegalArgumentException on a bound of
      // zero or less.
      int waitms = rgen.nextInt(connection_settings.reconnectWaitTimeMax - connection_settings.reconnectWaitTimeMin);
      waitms += connection_settings.reconnectWaitTimeMin;
      emitLogMessage(new LogMessage(LogMessage.DEBUG, "Waiting " + Integer.toString(waitms) + "ms to reconnect."));
      Thread.sleep(waitms);
    } catch (InterruptedException e) {
    }
    // A shutdown during the wait interrupts the sleep, and this check then skips reconnecting.
    if (stop_requested) {
      return;
    }
    // Errors are only logged here; in live mode the next loop pass finds the null socket or dead
    // reader and tries again.
    try {
      close();
      initializeConnection();
      startConnection();
    } catch (Exception e) {
      emitLogMessage(new LogMessage(LogMessage.ERROR, "Reconnection Error: " + e));
    }
  }

  @Override
  public void run() {
    if (connection_settings.mode == ConnectionSettings.MODE_LIVE) {
      run_live();
    } else if (connection_settings.mode == ConnectionSettings.MODE_POLL) {
      run_polling();
    }
  }

  public void run_live() {
      try {
          while (true) {
            if (this.stop_requested) {
              emitLogMessage(new LogMessage(LogMessage.DEBUG, "Service shutdown requested"));
              ConnectionState icstate = new ConnectionState(ConnectionState.DISCONNECTED_REQUESTED);
              emitConnectionStateChange(icstate);
              break;
            }
            // Keep trying initial connection until it works.
            try {
              if (socket == null) {
                startConnection();
              }
            } catch ( VNEException e) {
              startReconnection();
              continue;
            }

            // Monitor reader thread
            try {
              // Blocks up to one heartbeat interval (300000 ms by default) but returns early if
              // the reader thread ends, so a dropped reader is handled without waiting out the
              // interval.
              readerThread.join(connection_settings.heartbeatInterval);
            } catch (InterruptedException e) {
            }

            // On a stop request the loop goes back to the top, where the stop check ends it.
            if (this.stop_requested || (!readerThread.isAlive())) {
                // close should stop reader thread if this is stop request
                if (!this.stop_requested) {
                    startReconnection();
                }
                continue;
            }

            // Send heartbeat if healthy
            try {
              // Reached only when the reader outlived the whole wait, so one ping goes out per
              // heartbeat interval while healthy.
              ping(); continue;
            } catch ( VNEException e) {
              emitLogMessage(new LogMessage(LogMessage.ERROR, "Heartbeat failed, reconnecting: " + e));
              startReconnection();
              continue;
            }

          } // while(true)

    } catch ( VNEException e ) {
      // A VNEException escaping the loop ends live mode for good after reporting
      // DISCONNECTED_FATAL.
      ConnectionState icstate = new ConnectionState(ConnectionState.DISCONNECTED_FATAL);
      emitConnectionStateChange(icstate);
      emitLogMessage(new LogMessage(LogMessage.ERROR, "Failed to set up DataReader connection: " + e));
    }
  } // run_live

  public void run_polling() {
    try {
        while (!this.stop_requested) {
          // Reset before connecting so an ack from an earlier cycle does not end this wait.
          ackReceived = false;
          addSubscribeAckListener(new SubscribeAckListener() {
            public void handleSubscribeAck(SubscribeAckMessage m) {
              ackReceived = true;
            }
          });

          if (socket == null) {
            initializeConnection();
          }
          // Each cycle can call this because the previous cycle's close nulled the socket.
          startConnection();
          // Stop waiting for the ack after 30 seconds
          Timer ackSentinel = new Timer();
          // If no ack has come after 30000 ms, the timer sets the flag itself, so the wait loop
          // below ends either way.
          ackSentinel.schedule(new TimerTask() {
            public void run() {
              if (!ackReceived) {
                ackReceived = true;
              }
            }
          }, 30000);
          while(!ackReceived) {
            try {
              Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
            }
          }
          // Cancel ends the timer thread and discards the pending timeout task.
          ackSentinel.cancel();
          ackSentinel.purge();
          close();
          try {
            Thread.sleep(connection_settings.heartbeatInterval);
          } catch (InterruptedException e) { }
        }
    } catch ( VNEException e ) {
      // Unlike live mode, a failed connect ends polling with DISCONNECTED_FATAL and no retry.
      ConnectionState icstate = new ConnectionState(ConnectionState.DISCONNECTED_FATAL);
      emitConnectionStateChange(icstate);
      emitLogMessage(new LogMessage(LogMessage.ERROR, "Polling System Failed"));
    }
  }
}
