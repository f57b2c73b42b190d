package com.solsaza.nmp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An NMPMonitor is used to monitor for changes on systems using the NDCP protocol.
 * It polls the monitored systems every few seconds and raises an event through its callback
 * when a change is detected, or when a system stops responding.
 * 
 * The NMPMonitor runs as a task in a separate thread, so there is some disconnect between when a
 * change is detected and the data refresh is completed.
 */
public class NMPMonitor extends Thread implements AutoCloseable
{
	/**
	 * Our callback to perform actions on the store when a monitor event occurs.
	 */
	private NMPMonitorCallback _callback = null;
	
	/**
	 * Per-system state. This class reads and writes it only while holding the monitorList
	 * lock.
	 */
	private class NMPMonitorInfo
	{
		/**
		 * The system identifier
		 */
		public final String systemID;
		/**
		 * The last known IPv4 address(es) of the system.
		 */
		public List<InetAddress> addresses;
		
		/**
		 * The time (System.nanoTime) the system last responded, or when monitoring started.
		 */
		public Long lastUpdated;
		
		/**
		 * If set this indicates that an update has been received and the time at which a refresh
		 * of the data will be performed. If not yet time for a refresh the value is left as-is.
		 * When a refresh occurs the value is reset to null.
		 */
		public Long refreshTime = null;
		
		/**
		 * The last data content returned from the monitor:
		 * empty = no data received yet
		 * null = system marked offline
		 */
		public byte[] lastData;
		
		/**
		 * @param SystemID the system identifier
		 * @param IPAddress a comma separated list of the system's addresses
		 */
		public NMPMonitorInfo(String SystemID, String IPAddress)
		{
			this.systemID = SystemID;
			// The clock starts when the system is added, so a system that never answers goes
			// offline one timeout after being added.
			this.lastUpdated = System.nanoTime();
			// An empty array means "never heard from". This selects the immediate first refresh
			// and a null lastContact on going offline.
			this.lastData = new byte[0];
			this.setIPAddress(IPAddress);			
		}
		
		public void setIPAddress(String IPAddress)
		{
			// Replaces the address list. Names that fail to resolve are dropped, so an all-invalid
			// list leaves it empty. Resolution may do a name lookup while the caller holds the
			// monitorList lock.
			this.addresses = new ArrayList<InetAddress>();
			// If there is a comma separated list of IP addresses, add all of them
			for (String ipAddress : IPAddress.split(","))
			{
				ipAddress = ipAddress.trim();
				InetAddress thisAddress = null;
				try
				{
					thisAddress = InetAddress.getByName(ipAddress);
				}
				catch (Exception e)
				{
					
				}				
				if (thisAddress != null) this.addresses.add(thisAddress);
			}
		}
	}
	
	/**
	 * Construct a new monitor task.
	 * @param callback an object that implements the doNMPMonitorEvent and doNMPMonitorOffline callbacks.
	 */
	public NMPMonitor(NMPMonitorCallback callback)
	{
		_logger.trace("Created NMP monitor task");
		this._callback = callback;
	}
	
	/**
	 * Run the NMP monitor as a task in its own thread.
	 */
	@Override
	public void run()
	{
		_logger.debug("Starting NMP monitor task");
		
		try
		{
		     this.monitorSocket = new DatagramSocket();
		     // With a timeout equal to the loop interval, receive() returns at least once a
		     // second, so the poll check keeps running when no packets arrive.
		     this.monitorSocket.setSoTimeout(NMP_MONITOR_LOOP_INTERVAL_MS); // 1 second socket timeout
		     // Room for 1000 packets of 1024 bytes (1,024,000 bytes), so a burst of replies to one
		     // round of requests can queue.
		     this.monitorSocket.setReceiveBufferSize(NDCP_MAX_QUEUED_PACKETS * NDCP_MAXIMUM_PACKET_SIZE);
		}		
		catch (Exception e)
		{
			// Could not set up the socket
			_logger.info("Failed to start NMP monitor task", e);
			// Without a socket the thread ends and no system is ever polled.
			return;			
		}
		
		// Zero forces an immediate first scan. After that, scans run once 5000 ms (5,000,000,000
		// ns of nanoTime) have passed.
		long lastScan = 0; // 0 = start now
		// One receive buffer is reused for every packet; only the received bytes are processed.
		byte[] recvData = new byte[NMPMonitor.NDCP_MAXIMUM_PACKET_SIZE];
		while (!this.closeRequested)
		{
			// Every few seconds scan the list of monitored systems
			if ((lastScan == 0) || (System.nanoTime() - lastScan >= NMPMonitor.NMP_MONITOR_POLL_INTERVAL_MS * 1000000L))
			{
				// Update the last checked time
				lastScan = System.nanoTime();
				
				// Build our temporary lists
				ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
				ArrayList<String> rescanList = new ArrayList<String>();
				Map<String, Date> offlineList = new HashMap<String, Date>();
				
				// Get a thread-safe copy of the monitored systems
				synchronized (this.monitorList)
				{
					for (NMPMonitorInfo monitor: this.monitorList.values())
					{
						addresses.addAll(monitor.addresses);
						
						// Run a data refresh for this system
						if ((monitor.refreshTime != null) && (monitor.refreshTime <= lastScan))
						{
							rescanList.add(monitor.systemID);
							// Clearing this under the lock makes each scheduled refresh fire
							// exactly one doNMPMonitorEvent.
							monitor.refreshTime = null;
						}						
						
						// If have not contacted within the offline timeout period we should mark the
						// system as offline
						if (((lastScan - monitor.lastUpdated) >= NMPMonitor.NMP_MONITOR_OFFLINE_TIMEOUT_MS * 1000000L) && (monitor.lastData != null))
						{
							Date lastContact = null;
							// Approximates the wall-clock time of the last reply. For example, 301
							// s since lastUpdated gives now minus 301,000 ms. It stays null for a
							// system that never replied.
							if ((monitor.lastData != null) && (monitor.lastData.length > 0)) lastContact = new Date(System.currentTimeMillis() - ((lastScan - monitor.lastUpdated) / 1000000L));
							offlineList.put(monitor.systemID, lastContact);
							// Null marks the system offline. The lastData != null test then stops
							// repeat offline events, and the next reply counts as a change.
							monitor.lastData = null;
						}
					}					
				}
				
				// Mark systems as offline
				// This is done separately from the synchronized block in case getting
				// fresh data for the system causes it to be removed from the monitor list.
				for (String systemID: offlineList.keySet())
				{
					Date lastContact = offlineList.get(systemID);
					_logger.trace("No response from system " + systemID + " - marking offline");
					// Callbacks run on the monitor thread outside the lock, so they may add or
					// remove systems. A slow callback delays polling and receiving.
					if (this._callback != null) this._callback.doNMPMonitorOffline(systemID, lastContact);
				}
				
				// Trigger a data refresh for systems that have updated
				// This is done separately from the synchronized block in case getting
				// fresh data for the system causes it to be removed from the monitor list.
				for (String systemID: rescanList)
				{
					_logger.trace("Updating system " + systemID);
					if (this._callback != null) this._callback.doNMPMonitorEvent(systemID);
				}				
				
				// Send a notify request to all relevant hosts
				for (int idx = 0; idx < addresses.size(); idx++)
				{
					// The request goes to every address of every system on each scan. Send
					// failures are ignored.
					DatagramPacket sendPacket = new DatagramPacket(NMP_NOTIFY_REQUEST, NMP_NOTIFY_REQUEST.length, addresses.get(idx), NMPMonitor.NDCP_UDP_PORT);
					try
					{
						this.monitorSocket.send(sendPacket);
					}
					catch (Exception sendE)
					{
						// We don't get too excited if we can't send, so just carry on						
					}
				}
			}
			
			// Check for incoming data
			DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);
			try
			{
				this.monitorSocket.receive(recvPacket);
				this.processNotify(Arrays.copyOf(recvPacket.getData(), recvPacket.getLength()));
			}
			catch (SocketTimeoutException te)
			{
				// Ignore a timeout
			}
			catch (Exception e)
			{
				// If we could not receive or the socket was closed then do not process any more data
				// This will happen when we call close()
				_logger.trace("NMP monitor stopped - " + e.getMessage());
				// Any failure other than a timeout ends the loop, including the one caused by
				// close() closing the socket.
				break;
			}
		}
		
		try
		{
			if (this.monitorSocket != null)
			{
				this.monitorSocket.close();
				this.monitorSocket = null;
			}
		}
		catch (Exception e)
			{}
				
		_logger.debug("NMP monitor task completed");
	}
	
	/**
	 * Shut down the NMP monitor.
	 */
	@Override
	public void close()
	{
		_logger.trace("NMP monitor task close requested");
		// Closing the socket from another thread makes the blocked receive() throw, which ends
		// run(). A close before run() has made the socket ends the loop at its next turn.
		this.closeRequested = true;
		if (this.monitorSocket != null) this.monitorSocket.close();
	}
	
	/**
	 * Add (or update) a system to the NMP monitor list.
	 * 
	 * @param systemID the ID of the system to monitor.
	 * @param IPAddresses a comma separated list of the system's addresses.
	 */
	public void monitorSystem(String systemID, String IPAddresses)
	{
		// Null or empty IDs are ignored.
		if ((systemID != null) && (systemID.length() > 0))
		{
			synchronized (this.monitorList)
			{
				NMPMonitorInfo monitor = null;
				
				if (this.monitorList.containsKey(systemID)) monitor = this.monitorList.get(systemID);
				
				if (monitor != null) monitor.setIPAddress(IPAddresses);
				else
				{
					_logger.trace("Monitoring system " + systemID + " (" + IPAddresses + ")");
					monitor = new NMPMonitorInfo(systemID, IPAddresses);
				}
							
				// An existing entry keeps its timing and last data when its addresses change. An
				// entry with no resolvable address is dropped or never added.
				if (monitor.addresses.size() > 0) this.monitorList.put(systemID, monitor);
				else this.monitorList.remove(systemID);
			}			
		}
	}
	
	/**
	 * Remove the specified system from monitoring.
	 * @param systemID the ID of the system to remove.
	 */
	public void removeSystem(String systemID)
	{
		_logger.trace("Removing system " + systemID);
		
		if ((systemID != null) && (systemID.length() > 0))
		{
			synchronized (this.monitorList)
			{
				this.monitorList.remove(systemID);
			}
		}
	}
	
	/**
	 * Remove all monitored NMP systems.
	 */
	public void removeAll()
	{
		_logger.trace("Removing all systems");
		
		synchronized (this.monitorList)
		{
			this.monitorList.clear();
		}
	}
	
	/**
	 * Process a notify response
	 * @param ndcp the received packet data
	 */
	private void processNotify(byte[] ndcp)
	{
		String systemID = null;
		byte[] notifyData = null;
		
    	// Verify the response
		boolean valid = true;
		// The packet must be longer than the 18-byte header.
		if (ndcp.length <= NMPMonitor.NDCP_HEADER_SIZE) valid = false;
		if (valid)
		{
			for(int offset = 0; offset < NMPMonitor.NMP_NOTIFY_RESPONSE_PREFIX.length; offset++)

			{
				// The leading bytes must equal the response prefix exactly.
				if (ndcp[offset] != NMPMonitor.NMP_NOTIFY_RESPONSE_PREFIX[offset])
				{
					valid = false;
					break;
				}
			}
			
			// The system ID is the four bytes at offset 10 as eight upper-case hex digits. For
			// example, 0x00 0x1A 0xFF 0x02 gives "001AFF02".
			if (valid)
			{
				// Get system ID
		    	systemID = String.format("%02X%02X%02X%02X", ndcp[NDCP_SYSTEMID_OFFSET], ndcp[NDCP_SYSTEMID_OFFSET + 1], ndcp[NDCP_SYSTEMID_OFFSET + 2], ndcp[NDCP_SYSTEMID_OFFSET + 3]);
		    	
		    	// Look for the notify option
		    	int offset = NMPMonitor.NDCP_HEADER_SIZE;
		    	// Options follow the header as a type byte, a length byte (read unsigned, 0 to
		    	// 255) and the data. The first notification option of at least 21 bytes is taken,
		    	// and shorter ones are stepped over.
		    	while ((offset + 1 < ndcp.length) && (notifyData == null))
		    	{
		    		int optionLength = ndcp[offset + 1] & 0xFF;
		    		if ((ndcp[offset] == NMPMonitor.NDCP_OPT_NOTIFICATION) && (optionLength >= NMPMonitor.NDCP_OPT_NOTIFICATION_LEN))
		    		{
		    			// An option that runs past the packet end stops the search, leaving
		    			// notifyData null so the packet is rejected.
		    			if (offset + 2 + optionLength > ndcp.length) break;
		    			notifyData= Arrays.copyOfRange(ndcp, offset + 2, offset + 2 + optionLength);
		    		}
		    		// For example, an option at offset 18 with length 21 puts the next option at
		    		// 41.
		    		offset += 2 + optionLength;
		    	}
		    	if (notifyData == null) valid = false;
	    	}			
		}
		
		// If the notify data is valid, determine whether this is a change to the system
		// to determine when to act upon the notification
		if (valid)
		{
			valid = false;
			
			// Lock the monitored systems
			synchronized (this.monitorList)
			{
				// If this is a system currently configured for monitoring
				if (this.monitorList.containsKey(systemID))
				{
					NMPMonitorInfo monitor = this.monitorList.get(systemID);
					
					if (monitor != null)
					{
						// If the monitor was set, indicate that we have a response for the current system
						// Note: we always update the last contact time to prevent an offline event
						// occurring after we have responded but not yet refreshed the data
						monitor.lastUpdated = System.nanoTime();
						
						// Test the notify data to see whether we already received a response with this
						// data. If this is a new response it indicates a change has occurred so we should
						// update and refresh the data for the system.
						if ((monitor.lastData == null) || !Arrays.equals(monitor.lastData, notifyData))
						{
							// A first reply from a new system (empty lastData) refreshes at the
							// next scan. Any other change waits 15000 ms (15,000,000,000 ns). An
							// already pending refresh time is not moved, so the delay counts from
							// the first change of a batch.
							_logger.trace("Change detected on system " + systemID);
							
							// We delay processing any updates until a few seconds after a notify change
							// (prevent processing until we get back a large batch of notifies)
							if (monitor.refreshTime == null)
							{
								// If we get an update from a brand new system then do not apply the refresh time
								if ((monitor.lastData != null) && (monitor.lastData.length == 0)) monitor.refreshTime = monitor.lastUpdated;
								else monitor.refreshTime = monitor.lastUpdated + (NMPMonitor.NMP_MONITOR_UPDATE_DELAY_MS * 1000000L);
							}
							
							// notifyData is a separate copy, so reusing the receive buffer does
							// not alter it.
							monitor.lastData = notifyData;
						}
					}
				}
			}
		}
	}
	
	// -------------------------------------------------- //
	// Private fields										//
	// -------------------------------------------------- //		
	
	/**
	 * The logger for the NMPMonitor class
	 */
	private static final Log _logger = LogFactory.getLog(NMPMonitor.class);
	
	/**
	 * NMP Monitoring constants.
	 */
	private static int NMP_MONITOR_LOOP_INTERVAL_MS = 1000;
	/**
	 * Times are in milliseconds and are multiplied by 1,000,000 wherever they are compared with
	 * System.nanoTime.
	 */
	private static int NMP_MONITOR_POLL_INTERVAL_MS = 5000;
	private static int NMP_MONITOR_UPDATE_DELAY_MS = 15000;
	private static int NMP_MONITOR_OFFLINE_TIMEOUT_MS = 300000;
	
	/**
	 * NMP (UDP) connection constants.
	 */
	private static int NDCP_UDP_PORT = 44844;
	private static int NDCP_MAXIMUM_PACKET_SIZE = 1024;
	private static int NDCP_MAX_QUEUED_PACKETS = 1000;
    
	/**
	 * NMP Request/response structures.
	 */
	private static byte[] NMP_NOTIFY_REQUEST = new byte[]{0, 1, 0x15, (byte) 0xAB, 3,1,0,6,0,1,0,0,0,0,0,0,0,0};
	private static byte[] NMP_NOTIFY_RESPONSE_PREFIX = new byte[]{0, 1, 0x15, (byte) 0xAB, 3,1,0,6,0,0};
	
	private static int NDCP_SYSTEMID_OFFSET = 10; // from start of the packet
	private static int NDCP_STATUS_OFFSET = 14; // from start of the packet
	private static int NDCP_HEADER_SIZE = 18; // from start of the packet
	private static byte NDCP_OPT_NOTIFICATION = 0x13;
	private static byte NDCP_OPT_PAD = 0x00;
	private static byte NDCP_OPT_NOTIFICATION_LEN = 21;
	
	/**
	 * The socket on which we are listening for notifications.
	 */
	private volatile DatagramSocket monitorSocket = null;
	
	/**
	 * Set by close(); the monitor loop ends when it sees it.
	 */
	private volatile boolean closeRequested = false;
	
	/**
	 * A list of systems being monitored by the NMPMonitor.
	 */
	Map<String, NMPMonitorInfo> monitorList = new HashMap<String, NMPMonitorInfo>();
}
