/*
 * Links two devices over Bluetooth L2CAP, with one side hosting and the other searching, then
 * carries game messages between them. To host, startHosting makes the device discoverable and
 * starts a thread whose run opens a notifier at connectionUrl and waits in acceptAndOpen. To join,
 * searchForHosts starts an inquiry, deviceDiscovered collects devices, and repeated advanceSearch
 * calls run one service search per device; the results let connectTo open the link. Each message
 * begins with a type byte; receivePackets is polled and dispatchMessage writes the decoded values
 * into GameCanvas static state. Any failure goes through handleError to abort, which resets the
 * link and records the first error code in failed and errorCode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

// Bluetooth L2CAP link between two players (hosting, discovery and messaging)



public final class Dialog
implements Runnable, DiscoveryListener
{

	public LocalDevice localDevice;
	public DeviceClass deviceClass;
	/**
	 * Filled in arrival order by deviceDiscovered; only the first deviceCount entries are valid.
	 */
	public RemoteDevice[] foundDevices = new RemoteDevice[32];
	/**
	 * Parallel to serviceRecords: entry i is the device whose records are serviceRecords[i], and
	 * both grow together through serviceCount; connectTo takes an index into them.
	 */
	public RemoteDevice[] servicedDevices = new RemoteDevice[32];
	public ServiceRecord[][] serviceRecords = new ServiceRecord[32][];
	/**
	 * Id of the one service search being tracked, or -1 when none is running; callbacks carrying
	 * any other id are ignored.
	 */
	public int searchTransactionId;
	/**
	 * Index into foundDevices of the device being searched; -1 before the first search, so the
	 * next advanceSearch step starts at 0.
	 */
	public int currentDeviceIndex;
	public int deviceCount;
	public int serviceCount;
	public L2CAPConnection connection;
	public L2CAPConnectionNotifier notifier;
	/**
	 * Receive buffer for one incoming packet; its length is also the starting capacity of the
	 * outgoing streams.
	 */
	public byte[] buffer = new byte[100];
	
	public String serviceUuid = "05e46f4f160d4640bcba0a5aa0b4359a";
	public String serviceName = "NBCO";
	
	public String connectionUrl;

	/**
	 * True from searchForHosts until cancelSearch runs.
	 */
	public boolean inquiring = false;
	/**
	 * Gate for advanceSearch: true once the inquiry or the current service search has finished.
	 */
	public boolean searchDone=false;
	/**
	 * Cleared when a type 6 reply arrives and on reset.
	 */
	public boolean pingPending = false;
	/**
	 * Once set, abort keeps the first errorCode until startHosting or searchForHosts clears this
	 * flag.
	 */
	public boolean failed=false;
	public int errorCode;
	public boolean peerPaused = false;

	/**
	 * The URL is built before reset runs, so a later startHosting can open the notifier from it.
	 */
	public Dialog() throws BluetoothStateException
	{
		// TransmitMTU 48 (the L2CAP minimum): BlueCove's emulated stack cannot send from the host without one
		connectionUrl = (new StringBuffer()).append("btl2cap://localhost:").append(serviceUuid).append(";authenticate=false").append(";authorize=false").
		append(";encrypt=false").append(";TransmitMTU=48").append(";name=").append(serviceName).toString();
		localDevice = LocalDevice.getLocalDevice();
		deviceClass = localDevice.getDeviceClass();
		// -1 means no service search is running, which cancelSearch relies on.
		searchTransactionId = -1;
		reset();

	}

	//Discovery agent: only keep devices of the same class as this one
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass remoteClass)
	{
		// A device is kept only if both its major and its minor class equal this device's; dropped
		// devices do not count toward deviceCount.
		if (remoteClass.getMajorDeviceClass() == this.deviceClass.getMajorDeviceClass() && remoteClass.getMinorDeviceClass() == this.deviceClass.getMinorDeviceClass())
			foundDevices[deviceCount++] = remoteDevice;
	}

	/**
	 * With no devices found, the search ends at once and the menu is rebuilt. Otherwise the index
	 * is set to -1 and searchDone is set so that the next advanceSearch call searches device 0.
	 */
	public final void inquiryCompleted(int discType) {
		
		if( deviceCount == 0 )//no devices found
		{
			cancelSearch();
			GameCanvas.buildMenuLabels();
			return;
		}
		//service search starts from the first device
		currentDeviceIndex = -1;
		searchDone = true;
	}

	/**
	 * Asks for the one service UUID on a single device, passing null so the default attribute set
	 * is used. The transaction id is stored so resolveSearchIndex can match the callbacks.
	 * searchDone stays false until serviceSearchCompleted reports this id.
	 */
	private void searchDeviceServices(int index)
	{
		try
		{
			searchDone = false;
			UUID[] uuids = new UUID[1];
			uuids[0] = new UUID(serviceUuid, false);
			currentDeviceIndex = index;
			searchTransactionId = localDevice.getDiscoveryAgent().searchServices(null, uuids, foundDevices[index], this);
		}
		catch (Exception ex)
		{
			handleError();
		}
	}
	
	/**
	 * Returns the device index only for the current transaction; callbacks from a cancelled or
	 * earlier search give -1.
	 */
	private int resolveSearchIndex(int transId)
	{
		if (transId == searchTransactionId)
			return currentDeviceIndex;
		return -1;
	}

	public final void servicesDiscovered(int transId, ServiceRecord[] records)
	{
		int index;
		if((index = resolveSearchIndex(transId)) != -1)
		{
			try
			{
				// Each matching callback adds a new entry, so a device whose records arrive in
				// several callbacks is listed more than once.
				this.serviceRecords[serviceCount] = records;
				servicedDevices[serviceCount] = foundDevices[index];
				serviceCount++;
				GameCanvas.buildMenuLabels();
				return;
			}
			catch (Exception ex)
			{
				handleError();
			}
		}
	}

	/**
	 * respCode is not checked, so a search that ends with an error or finds no records still lets
	 * advanceSearch move on.
	 */
	public final void serviceSearchCompleted(int transId, int respCode)
	{
		if (resolveSearchIndex(transId) != -1)
			searchDone = true;
	}



	/**
	 * Message type 0: one type byte plus a big-endian int, 5 bytes in all.
	 */
	private void sendSeed(int seed)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(0);
			dos.writeInt(seed);
			connection.send(baos.toByteArray());
		}
		catch (Exception ex)
		{
			handleError();
		}
	}

	public final void sendCursor(int cursorX, int cursorY)
	{

		// Masking clears the sign bit, so the top state is compared with 3 whether or not that bit
		// is set; no cursor message is sent in that state.
		if ((GameCanvas.stateStack[GameCanvas.stateIndex] & 0x7fffffff) != 3)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
				DataOutputStream dos = new DataOutputStream(baos);
				// Message type 1: a type byte and two big-endian ints, 9 bytes.
				dos.writeByte(1);
				dos.writeInt(cursorX);
				dos.writeInt(cursorY);
				connection.send(baos.toByteArray());
			}
			catch (Exception ex)
			{
				handleError();
			}
		}
	}

	
	public final void sendFire()
	{// send message type 2 to the other device
		// Same state check as sendCursor; the message is a lone type byte.
		if ((GameCanvas.stateStack[GameCanvas.stateIndex] & 0x7fffffff) != 3)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(2);
				connection.send(baos.toByteArray());
			}
			catch (Exception ex)
			{
				handleError();
			}
		}
	}

	public final void advanceSearch()
	{//Moves search to the next device in list
		// Polled: it acts only during an inquiry that found devices and whose last step has
		// finished. With deviceCount 3 the index goes -1, 0, 1, 2, and the call after device 2
		// completes ends the search.
		if (inquiring && deviceCount > 0 && searchDone)
		{
			if (currentDeviceIndex < deviceCount - 1)
			{
				searchDeviceServices(currentDeviceIndex + 1);
			}
			else
			{//all devices searched
				cancelSearch();
				GameCanvas.buildMenuLabels();
			}
		}
	}

	public final boolean receivePackets()
	{//look for received packets
		// Non-blocking: without a link, or when ready() is false, it returns false and reads
		// nothing.
		if (connection == null)
			return false;
		boolean ready = false;
		try
		{
			if (ready = connection.ready())
			{
				int bytes = connection.receive(buffer);
				DataInputStream packetStream = new DataInputStream(new ByteArrayInputStream(buffer, 0, bytes));
				// One L2CAP packet may hold several messages; each loop pass reads a type byte and
				// the matching case consumes that message's payload.
				while (packetStream.available() > 0) //process every message in the packet
				{
					dispatchMessage(packetStream.readByte(), packetStream);
				}
			}
		}
		catch (Exception ex)
		{
			handleError();
		}
		return ready;
	}

	private void dispatchMessage(byte messageType, DataInputStream dis)
	{
		// Each case must read exactly the payload its sender wrote, or the loop in receivePackets
		// reads the next type byte from the wrong place.
		try
		{
		
			switch (messageType)
			{
				case 21:
					GameCanvas.enemyFaction = dis.readByte();
					// Factions are 0 and 1, and the player takes the other one: an enemy faction
					// of 1 gives a player faction of 0.
					GameCanvas.playerFaction = 1 - GameCanvas.enemyFaction;
					return;

				case 22:
					GameCanvas.enemyPortrait = dis.readByte();
					// Only the host opens a notifier, so null identifies the client side. The host
					// handles this message by only storing the portrait.
					if (this.notifier == null) //client side
					{
						if (GameCanvas.enemyFaction == 1)
						{
							GameCanvas.popPage(false);
							GameCanvas.pushPage(889);
						}
						else
						{
							GameCanvas.popPage(false);
							GameCanvas.pushPage(872);
						}
						return;
					}
					break;

				case 1:
					GameCanvas.pendingCursorX = dis.readInt();
					GameCanvas.pendingCursorY = dis.readInt();
					return;

				case 0:
					GameCanvas.randomSeed = dis.readInt();
					return;

				case 2:
					GameCanvas.remoteFirePending = true;
					return;

				case 3: //a ship the peer placed
				{
					// The payload matches sendShipPlaced: the unit index, then the three bytes
					// written into ship[2], ship[3] and ship[4].
					byte shipIndex = dis.readByte();
					byte ship[] = GameCanvas.unitList[GameCanvas.enemySide][shipIndex];
					ship[2] = dis.readByte();
					ship[3] = dis.readByte();
					ship[4] = dis.readByte();
					if (GameCanvas.unitSprites[GameCanvas.enemySide][ship[1]] != null)
					{
						GameCanvas.addUnit(GameCanvas.enemySide, ship);
						GameCanvas.rebuildQueue(GameCanvas.enemySide);
					}
					GameCanvas.placeUnit(GameCanvas.enemySide, ship);
				}
				return;

				case 4: //the unit the peer selected
				{
					byte unitIndex = dis.readByte();
					byte unit[] = null;
					// Without a unit, selectUnit receives null.
					if (unitIndex != -1) //-1 means no unit
						unit = GameCanvas.unitList[GameCanvas.turnSide][unitIndex];
					GameCanvas.selectUnit(unit);
				}
				return;

				case 5:
					// The payload byte is read only to keep the stream aligned; the reply is type
					// 6 with value 0.
					dis.readByte();
					sendBytePair((byte)6, (byte)0);// reply with message type 6
					return;

				case 6:
					dis.readByte();
					pingPending = false;
					return;

				case 7:
					peerPaused = dis.readByte() != 0;
					return;

				case 8:
					// A peer's type 8 ends the session with error code 1, where local failures use
					// 0.
					abort(1, true);
					return;

				case 9:
				{
					dis.readByte();
					GameCanvas.requestStart();
				}
				break;

				case -125:
					byte stage = dis.readByte();
					GameCanvas.resumeGame = false;

					GameCanvas.loadStage(stage);
					// Sets bits 2 and 4 in gameFlags. The host becomes side 0 and the client side
					// 1, and the enemy is always the other side.
					GameCanvas.gameFlags = GameCanvas.gameFlags | 6;
					GameCanvas.playerSide = notifier == null ? 1 : 0;
					GameCanvas.enemySide = 1 - GameCanvas.playerSide;
					return;

			}
		}
		catch (Exception ex)
		{
			  handleError();
		}
	}

	/**
	 * Sends any two-byte message, a type followed by one value; types 5 and 6 are built this way.
	 */
	public final void sendBytePair(byte type, byte value)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(type);
			dos.writeByte(value);
			connection.send(baos.toByteArray());
		}
		catch (Exception ex)
		{
			  handleError();
		}
	}

	public final void sendShipPlaced(byte unitIndex, byte unit[])
	{
		try
		{
			// Message type 3, 5 bytes, decoded by case 3 of dispatchMessage.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(5);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(3);
			dos.writeByte(unitIndex);
			dos.writeByte(unit[2]);
			dos.writeByte(unit[3]);
			dos.writeByte(unit[4]);
			connection.send(baos.toByteArray());
		}
		catch (Exception ex)
		{
			handleError();
		}
	}

	public final void startHosting()
	{// start hosting ( server mode )
		try
		{
			
			GameCanvas.showHostingPage();
			failed = false;
			// reset closes any earlier link or notifier before a new one is opened. The failed
			// flag is cleared first, so a new error is recorded again.
			reset();
			try
			{
				// A failure to become discoverable is ignored, and hosting goes on.
				localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			}
			catch (Exception ex) { }
			
			//wait for a client in a separate thread
			(new Thread(this)).start();
			return;

		}
		catch (Exception ex)
		{
			  handleError();
		}
		return;

	}



	public final void searchForHosts()
	{//start inquiry
		try
		{
			
			failed = false;
			// reset sets deviceCount and serviceCount to 0 and cancels any earlier search before
			// the new inquiry starts.
			reset();
			inquiring = true;//inquiry is in progress
			searchDone = false;//not finished
			try
			{
				// The device is not discoverable while it searches; a failure here is ignored.
				localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				
			}
			catch (Exception ex)
			{
			}
			try
			{
				localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
			}
			catch (Exception ex)
			{
				// If the inquiry cannot start, handleError resets the link and records error 0.
				handleError();
			}
			try
			{
				GameCanvas.buildMenuLabels();
			}
			catch (Exception ex)
			{
			}
			return;

		}
		catch (Exception ex)
		{
			handleError();
		}
		return;

	}



	/**
	 * index selects an entry of serviceRecords. The URL of its first record is used without
	 * requiring authentication or encryption and without demanding the master role, and the search
	 * is cancelled first.
	 */
	public final void connectTo(int index)
	{//connect to the chosen device
		try
		{
			cancelSearch();
			connection = (L2CAPConnection)Connector.open(serviceRecords[index][0].getConnectionURL(0, false));
			return;

		}
		catch (Exception ex)
		{
			  handleError();
		}
	}




	
	private void cancelSearch()
	{//cancels inquiry and service search
		// Acts only during an inquiry; exceptions from both cancel calls are ignored, so it can
		// run from any state.
		if (inquiring)
		{
			inquiring = false;
			searchDone = false;
			try
			{
				localDevice.getDiscoveryAgent().cancelInquiry(this);
			}
			catch (Exception ex) { }
			currentDeviceIndex = -1;
			int transId;
			if ((transId = searchTransactionId) != -1)
			{
				searchTransactionId = -1;
				try
				{
					localDevice.getDiscoveryAgent().cancelServiceSearch(transId);
				}
				catch (Exception ex) { }
			}
		}
	}


	/**
	 * Returns the link to idle by closing the connection and the notifier, turning off
	 * discoverability, zeroing the counts and cancelling any search. failed and errorCode are left
	 * as they are.
	 */
	public final void reset()
	{
		try
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ex)
				{
					  ;
				}
				connection = null;
			}
			if (notifier != null)
			{
				try
				{
					notifier.close();
				}  
				catch (Exception ex)
				{
					  ;
				}
				notifier = null;
			}
			try
			{
				localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
			}
			catch (Exception ex)
			{
					
			}
			deviceCount = 0;//no devices
			serviceCount = 0;//no services found
			pingPending = false;
			peerPaused = false;
			cancelSearch();
		}
		catch (Exception ex)
		{
			  
		}
	}

	public final void handleError()
	{
		abort(0, true);
	}

	/**
	 * Only the first code is kept: later calls reset the link if asked but leave errorCode alone
	 * until failed is cleared.
	 */
	public final void abort(int code, boolean resetLink)
	{
		if (resetLink)
			reset();
		if (!failed)
		{
			failed = true;
			errorCode = code;
			
		}
	}

	/**
	 * Runs on the thread started by startHosting and blocks in acceptAndOpen until a client
	 * connects. The host then sends its random seed as message type 0. Exceptions end the thread
	 * silently, for example when reset closes the notifier while it is waiting.
	 */
	public final void run()
	{
		try
		{
			if (notifier == null) //if notifier instance not yet created
				notifier = (L2CAPConnectionNotifier)Connector.open(connectionUrl);
			connection = notifier.acceptAndOpen();
			if (connection != null)
			{
				sendSeed(GameCanvas.randomSeed);
				GameCanvas.popPage(false);
				GameCanvas.pushPage(757);
			}
		}
		catch (Exception ex)
		{
			  ;
		}
	}

}
