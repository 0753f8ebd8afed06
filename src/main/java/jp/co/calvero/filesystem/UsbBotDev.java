/*
 * Runs SCSI commands on a USB mass-storage device using bulk-only transport. The constructor picks
 * an interface that has a bulk-in and bulk-out pair. accept then opens and claims it lazily, wraps
 * each CommandBlock in a 31-byte CBW, moves data in chunks through dataBuffer and reads the
 * 13-byte CSW. On a failed status it fetches sense data. A nonzero errorState makes every later
 * command fail. ioLock lets one transfer run at a time, and PollTask issues control requests only
 * while no transfer holds that lock.
 */
package jp.co.calvero.filesystem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.Semaphore;

@SuppressLint("NewApi")
public class UsbBotDev implements EntryFilter, CloseableRegistry.Releasable,
		InstanceGuard.Token {
	/**
	 * Gates the one-time xHCI probe and the start of the polling thread inside accept.
	 */
	public static boolean debugEnabled = true;

	private UsbDevice device;
	private int interfaceIndex;
	private int outEndpointIndex;
	private int inEndpointIndex;
	private UsbManager usbManager;
	private UsbDeviceConnection connection = null;
	private boolean headerInitialized = false;
	private byte[] cbwBuffer = new byte[31];
	private byte[] cswBuffer = new byte[13];
	private byte[] dataBuffer = new byte[16384];
	/**
	 * Has one permit and is held around each transfer; it is null when there is no UsbManager.
	 */
	private Semaphore ioLock;

	private PollTask pollTask = new PollTask();
	private Thread pollThread = null;
	boolean probed = false;
	boolean isXhci = false;
	boolean xhciChecked = false;
	boolean lpmSupported = false;

	private UsbEndpoint bulkInEndpoint = null;
	private UsbEndpoint bulkOutEndpoint = null;
	/**
	 * Zero means usable, and accept refuses any other value. The code sets 1 (no UsbManager), 2
	 * (no device), 3 (no suitable interface), 5 (open failed), 6 (claim failed), 7 (transfer
	 * failed) and 8 (released).
	 */
	private int errorState = 0;

	/**
	 * Non-null only when the device reported no interfaces and they were parsed from the
	 * descriptor; every interface lookup then indexes this array instead of the device.
	 */
	private UsbInterface[] interfaces;

	// Issues GET_STATUS requests whenever the I/O lock is free, until stopped.
	class PollTask implements Runnable
	{
		/**
		 * volatile so the write made by cancelPolling on another thread is seen by the loop.
		 */
		volatile boolean stopRequested;
		/**
		 * Released once when run returns; cancelPolling blocks on it until the loop has ended.
		 */
		final Semaphore doneSignal = new Semaphore(0);

		@Override
		public void run() {
			byte[] dummyData = new byte[2];

			while (!this.stopRequested) {
				// A failed transfer releases the connection for good (errorState 7), which ends
				// the polling.
				UsbDeviceConnection polled = connection;
				// Reading the field once into a local keeps a later releaseConnection from handing
				// null to the transfer below.
				if (polled == null) break;
				if (ioLock.availablePermits() > 0) {
					controlTransferSync(polled, 128, 0, 0, 0, dummyData,
							dummyData.length);
				}
			}

			this.doneSignal.release();
		}
	}

	static {
		// Provides nativeClearHalt and must be loaded before any halt is cleared.
		System.loadLibrary("USB");
	}

	/**
	 * When no UsbManager is available, only errorState 1 is set and ioLock stays null.
	 */
	private UsbBotDev(Context c) {
		this.usbManager = ((UsbManager) c.getSystemService(Context.USB_SERVICE));
		if (this.usbManager == null) {
			this.errorState = 1;
		} else {
			this.ioLock = new Semaphore(1);

			new CloseableRegistry(this);
			this.interfaces = null;
		}
	}

	/**
	 * If selectInterface finds nothing, errorState 3 is set and accept refuses every command.
	 */
	public UsbBotDev(Context c, UsbDevice d) {
		this(c);

		if (this.usbManager != null) {
			selectInterface(d);
		}
	}

	/**
	 * Does nothing when a connection already exists. claimInterface with force true detaches any
	 * kernel driver. A failed claim closes and nulls the connection so the next call starts over.
	 */
	private boolean openAndClaim() {
		if (this.connection == null) {
			this.connection = this.usbManager.openDevice(this.device);
			if (this.connection == null) {
				this.errorState = 5;

				return false;
			}
			if (!this.connection.claimInterface(getInterface(), true)) {
				this.errorState = 6;
				this.connection.close();
				this.connection = null;

				return false;
			}
		}

		return true;
	}

	// Sends a REQUEST SENSE command and reads the sense data into buffer.
	private boolean requestSense(UsbDeviceConnection connection,
			UsbEndpoint bulkOut, UsbEndpoint bulkIn, int lun, byte[] buffer,
			int length) {
		byte[] cbw = new byte[31];
		byte[] csw = new byte[13];

		cbw[0] = 85;
		cbw[1] = 83;
		cbw[2] = 66;
		cbw[3] = 67;
		cbw[4] = 18;
		cbw[5] = 52;
		cbw[6] = 86;
		cbw[7] = 120;
		// Only the low byte of the data length is set; the 18 bytes passed here fit in it.
		cbw[8] = (byte) length;
		cbw[12] = -128;
		cbw[13] = (byte) lun;
		// Byte 14 is the CDB length; the six CDB bytes follow from byte 15, with the allocation
		// length again at 19.
		cbw[14] = 6;
		cbw[15] = 3;
		cbw[16] = 0;
		cbw[17] = 0;
		cbw[18] = 0;
		cbw[19] = (byte) length;
		cbw[20] = 0;

		int ret = sendCommand(connection, bulkOut, cbw);
		if (ret < 0) {
			clearHalt(connection, bulkOut);
			return false;
		}

		// A failed data stage only clears the halt; the status is still read so the transport
		// stays in step.
		ret = bulkReceive(connection, bulkIn, buffer, 0, length);
		if (ret < 0) {
			clearHalt(connection, bulkIn);
		}
		// The status read is retried once after clearing a halt on bulk-in.
		ret = readStatus(connection, bulkIn, csw);
		if (ret < 0) {
			clearHalt(connection, bulkIn);
			ret = readStatus(connection, bulkIn, csw);
		}
		if (ret < 0) {
			clearHalt(connection, bulkIn);
		}

		if (ret != 13) {
			return false;
		}

		if ((csw[0] != 85) || (csw[1] != 83) || (csw[2] != 66) || (csw[3] != 83)
				|| (csw[4] != 18) || (csw[5] != 52) || (csw[6] != 86) || (csw[7] != 120)) {
			return false;
		}

		if (csw[12] != 0) {
			return false;
		}

		return true;
	}

	private static native int nativeClearHalt(int fd, int address);

	private int clearHalt(UsbDeviceConnection conn, UsbEndpoint ep) {
		return nativeClearHalt(conn.getFileDescriptor(), ep.getAddress());
	}

	private int readStatus(UsbDeviceConnection connection,
			UsbEndpoint bulkIn, byte[] csw) {
		return bulkTransfer(connection, bulkIn, csw, csw.length);
	}

	private int bulkTransfer(UsbDeviceConnection connection,
			UsbEndpoint endpoint, byte[] buffer, int length) {
		// A timeout of 0 makes the transfer wait without limit.
		return connection.bulkTransfer(endpoint, buffer, length, 0);
	}

	/**
	 * bulkTransfer fills its buffer from index 0, so a nonzero offset goes through a temporary
	 * array, and only the bytes actually received are copied.
	 */
	private int bulkReceive(UsbDeviceConnection connection, UsbEndpoint bulkIn, byte[] buffer,
			int offset, int length) {
		if (offset != 0) {
			byte[] tempBuffer = new byte[length];
			int retval = bulkTransfer(connection, bulkIn, tempBuffer, length);

			if (retval > 0) {
				ByteUtils.copyArray(buffer, offset, tempBuffer, retval);
			}

			return retval;
		}

		return bulkTransfer(connection, bulkIn, buffer, length);
	}

	private void releaseConnection() {
		if (this.connection != null) {
			this.connection.releaseInterface(getInterface());
			this.connection.close();
			this.connection = null;
		}
	}

	private int sendCommand(UsbDeviceConnection connection, UsbEndpoint bulkOut,
			byte[] commandBlock) {
		// The command stage waits at most 180000 ms, that is 180 seconds.
		return connection.bulkTransfer(bulkOut, commandBlock,
				commandBlock.length, 180000);
	}

	/**
	 * Picks the first interface with at least two endpoints that includes both a type-2 (bulk)
	 * endpoint of direction 0 (out) and one of the other direction. The first match of each is
	 * kept: endpoints [interrupt-in, bulk-out, bulk-in] give out 1 and in 2.
	 */
	private boolean selectInterface(UsbDevice device) {
		int ifaceCount = device.getInterfaceCount();

		// no interfaces reported: parse them from the configuration descriptor
		if (ifaceCount == 0) {
			this.interfaces = readInterfaces(this.usbManager, device);
			ifaceCount = this.interfaces != null ? this.interfaces.length : 0;
		}

		if (ifaceCount == 0) {
			this.errorState = 3;
			return false;
		}

		for (int i = 0; i < ifaceCount; i++) {
			UsbInterface iface;

			if (this.interfaces != null ) {
				iface = this.interfaces[i];
			} else {
				iface = device.getInterface(i);
			}

			int epCount = iface.getEndpointCount();
			if (epCount < 2) {
				continue;
			}

			int inIndex = -1;
			int outIndex = -1;
			for (int j = 0; j < epCount; j++) {
				UsbEndpoint ep = iface.getEndpoint(j);

				if (ep.getType() == 2) {
					if (ep.getDirection() == 0) {
						if (outIndex == -1) {
							outIndex = j;
						}
					} else if (inIndex == -1) {
						inIndex = j;
					}
				}
			}

			if ((inIndex == -1) || (outIndex == -1)) {
				continue;
			}
			this.device = device;

			this.interfaceIndex = i;

			this.outEndpointIndex = outIndex;

			this.inEndpointIndex = inIndex;

			return true;
		}

		this.errorState = 3;
		return false;
	}

	/**
	 * Endpoints are looked up again on every call from the current device or the parsed
	 * interfaces, since accept may replace device after a failure.
	 */
	private boolean executeTransfer(UsbDeviceConnection connection,
			CommandBlock block) {
		UsbInterface iface;
		if (this.interfaces != null) {
			iface = this.interfaces[this.interfaceIndex];
		} else {
			iface = this.device.getInterface(this.interfaceIndex);
		}

		this.bulkOutEndpoint = iface.getEndpoint(this.outEndpointIndex);
		if (this.bulkOutEndpoint == null) {
			return false;
		}

		this.bulkInEndpoint = iface.getEndpoint(this.inEndpointIndex);
		if (this.bulkInEndpoint == null) {
			return false;
		}

		byte[] cbw = this.cbwBuffer;
		byte[] csw = this.cswBuffer;

		// CBW signature and tag
		if (!this.headerInitialized) {
			cbw[0] = 85;

			cbw[1] = 83;

			cbw[2] = 66;

			cbw[3] = 67;

			cbw[4] = 18;

			cbw[5] = 52;

			cbw[6] = 86;

			cbw[7] = 120;

			this.headerInitialized = true;
		}
		int dataLength = block.dataLength;

		// Little-endian length: 512 becomes 00 02 00 00 in bytes 8 to 11.
		cbw[8] = (byte) (dataLength >> 0 & 0xFF);

		cbw[9] = (byte) (dataLength >> 8 & 0xFF);

		cbw[10] = (byte) (dataLength >> 16 & 0xFF);

		cbw[11] = (byte) (dataLength >> 24 & 0xFF);

		if (block.dataOut) {
			cbw[12] = 0;
		} else {
			cbw[12] = -128;
		}
		cbw[13] = (byte) block.lun;

		cbw[14] = (byte) block.cdbLength;

		// Zeroing all 16 CDB bytes first leaves no bytes of a longer previous command after a
		// shorter one.
		ByteUtils.fillZero(cbw, 15, 16);

		for (int i = 0; i < block.cdbLength; i++) {
			cbw[(15 + i)] = block.cdb[i];
		}
		block.transferredLength = 0;

		// Stays -1 when the CSW status is neither 0 nor 1.
		block.status = -1;

		int ret = sendCommand(connection, this.bulkOutEndpoint, cbw);
		if (ret < 0) {
			clearHalt(connection, this.bulkOutEndpoint);
			return false;
		}

		if (block.dataLength != 0) {
			int currentDataOffset = 0;

			// The data moves in chunks no larger than dataBuffer. For example, 40000 bytes go as
			// 16384, 16384 and 7232.
			while (currentDataOffset < block.dataLength) {
				int transferLength = block.dataLength - currentDataOffset;

				if (transferLength > this.dataBuffer.length) {
					transferLength = this.dataBuffer.length;
				}
				if (block.dataOut) {
					ByteUtils.copyBytes(this.dataBuffer, 0, block.dataBuffer,
							currentDataOffset, transferLength);

					ret = bulkTransfer(connection, this.bulkOutEndpoint, this.dataBuffer,
							transferLength);
				} else {
					ret = bulkTransfer(connection, this.bulkInEndpoint, this.dataBuffer,
							transferLength);
					if (ret > 0)
					{
						ByteUtils.copyBytes(block.dataBuffer, currentDataOffset,
								this.dataBuffer, 0, ret);
					}

				}

				if (ret > 0) {
					currentDataOffset += ret;
				}

				// A short read breaks without clearing a halt, because the device may just have
				// sent less; any failed write or negative read clears the halt on that endpoint.
				// transferredLength then records only the bytes that moved.
				if (ret != transferLength) {
					UsbEndpoint ep;
					if (block.dataOut) {
						ep = this.bulkOutEndpoint;
					} else {
						if (ret < 0) {
							ep = this.bulkInEndpoint;
						} else {
							break;
						}
					}
					clearHalt(connection, ep);
					break;
				}

			}

			block.transferredLength = currentDataOffset;
		}

		ret = readStatus(connection, this.bulkInEndpoint, csw);
		if (ret < 0) {
			clearHalt(connection, this.bulkInEndpoint);
			ret = readStatus(connection, this.bulkInEndpoint, csw);
		}
		if (ret < 0) {
			clearHalt(connection, this.bulkInEndpoint);
		}

		if (ret != 13) {
			return false;
		}

		if ((csw[0] != 85) || (csw[1] != 83) || (csw[2] != 66) || (csw[3] != 83)
				|| (csw[4] != 18) || (csw[5] != 52) || (csw[6] != 86) || (csw[7] != 120)) {
			return false;
		}

		// CSW status 1 becomes block.status 2, which triggers REQUEST SENSE into senseBuffer
		// below.
		switch (csw[12]) {
		case 0:
			block.status = 0;
			break;
		case 1:
			block.status = 2;
			break;

		}

		// Returns true for every status except 2. With status 2 it returns true only when 18 bytes
		// of sense data were fetched.
		if ((block.status != 2)
				|| (requestSense(connection, this.bulkOutEndpoint,
						this.bulkInEndpoint, block.lun, block.senseBuffer, 18))) {
			return true;
		}

		return false;
	}

	/**
	 * Builds UsbInterface and UsbEndpoint objects from the raw configuration descriptor by writing
	 * their fields into a Parcel; the write order must match what each CREATOR reads back. Returns
	 * null when the device cannot be opened or the descriptor reads fall short.
	 */
	public static UsbInterface[] readInterfaces(
			UsbManager manager, UsbDevice device) {
		UsbDeviceConnection connection = manager.openDevice(device);

		UsbInterface[] intfList = null;
		if (connection != null) {
			byte[] header = new byte[4];
			// GET_DESCRIPTOR for the configuration descriptor header
			int length = connection.controlTransfer(128, 6, 512, 0, header, 4, 0);

			if ((length == 4) && (header[1] == 2)) {
				// wTotalLength is little-endian in bytes 2 and 3: 0x20, 0x00 gives 32.
				int totalLength = ((header[3] & 0xFF) << 8 | (header[2] & 0xFF) << 0);
				byte[] config = new byte[totalLength];

				length = connection.controlTransfer(128, 6, 512, 0, config, totalLength, 0);
				if (length == totalLength) {
					int interfaceCount = 0xFF & config[4];

					intfList = UsbInterface.CREATOR.newArray(interfaceCount);

					// Skips the 9-byte configuration descriptor. A descriptor that is not a 9-byte
					// interface descriptor leaves its slot null and does not advance offset.
					int offset = 9;
					for (int currentInterface = 0; currentInterface < interfaceCount; currentInterface++) {
						if ((config[offset] == 9) && (config[offset + 1] == 4)) {
							Parcel p = Parcel.obtain();
							p.writeInt(0xFF & config[offset + 2]);
							p.writeInt(0xFF & config[offset + 3]);
							p.writeString(null);
							p.writeInt(0xFF & config[offset + 5]);
							p.writeInt(0xFF & config[offset + 6]);
							p.writeInt(0xFF & config[offset + 7]);

							int ifaceEndpointCount = 0xFF & config[offset + 4];
							int endpointOffset = offset + 9;

							UsbEndpoint[] epList = UsbEndpoint.CREATOR.newArray(ifaceEndpointCount);

							for (int i = 0; i < ifaceEndpointCount; i++) {
								// Endpoint descriptors are 7 bytes. A non-matching one leaves its
								// slot null and does not move endpointOffset.
								if ((config[endpointOffset] == 7) && (config[endpointOffset + 1] == 5)) {
									Parcel ep = Parcel.obtain();
									ep.writeInt(0xFF & config[endpointOffset + 2]);
									ep.writeInt(0xFF & config[endpointOffset + 3]);
									ep.writeInt((0xFF & config[endpointOffset + 5]) << 8
											| (0xFF & config[endpointOffset + 4]) << 0);
									ep.writeInt(0xFF & config[endpointOffset + 6]);

									ep.setDataPosition(0);
									epList[i] = UsbEndpoint.CREATOR.createFromParcel(ep);
									ep.recycle();
									endpointOffset += 0xFF & config[endpointOffset];
								}
							}

							p.writeParcelableArray(epList, 0);

							p.setDataPosition(0);
							intfList[currentInterface] = UsbInterface.CREATOR.createFromParcel(p);
							p.recycle();
							// the next interface descriptor follows this one's endpoints
							offset = endpointOffset;
						}
					}
				}
			}

			// This connection is only for the descriptor reads; openAndClaim opens its own later.
			connection.close();
		}
		return intfList;
	}

	/**
	 * Synchronizing on this keeps the poll thread and callers from issuing control transfers at
	 * the same time.
	 */
	private int controlTransferSync(UsbDeviceConnection connection,
			int requestType, int request, int value, int index, byte[] buffer,
			int length) {
		int result;
		synchronized (this) {
			result = connection.controlTransfer(requestType, request, value, index,
					buffer, length, 0);
		}
		return result;
	}

	/**
	 * Returns max LUN plus one, so a reply of 1 means 2 LUNs. It falls back to 1 when the request
	 * does not return one byte or the wait is interrupted, and returns 0 when the device cannot be
	 * opened or claimed.
	 */
	@Override
	public int getLunCount() {
		int lunCount = 0;
		if (openAndClaim()) {
			try {
				byte[] maxLun = new byte[1];

				this.ioLock.acquire();
				// class request GET MAX LUN
				int result = controlTransferSync(this.connection,
						161, 254, 0, 0, maxLun, 1);

				lunCount = result == 1 ? maxLun[0] + 1 : 1;

				this.ioLock.release();
			} catch (InterruptedException localInterruptedException) {
				lunCount = 1;
			}
		}

		return lunCount;
	}

	/**
	 * Stops the poll thread and sets errorState 8, so accept refuses every later command; the
	 * connection itself is not closed here.
	 */
	@Override
	public void releaseResources() {
		cancelPolling();
		this.errorState = 8;
	}

	/**
	 * Returns false without touching the device when errorState is nonzero, the device is unknown,
	 * or opening fails.
	 */
	@Override
	public boolean accept(CommandBlock b) {
		if (this.errorState != 0) {
			return false;
		}
		if ((this.usbManager == null) || (this.device == null)) {
			return false;
		}
		if (!openAndClaim()) {
			return false;
		}

		boolean result = false;

		if (UsbBotDev.debugEnabled)
		{
			// The xHCI and BOS probe runs only on the first command, because probed is never
			// reset.
			if (!probed) {
				probed = true;

				// detect an xHCI host controller
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(new FileInputStream(
									"/sys/bus/usb/devices/usb1/product")));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null)
						builder.append(line);
					reader.close();
					// Any failure reading the product file leaves isXhci false, so no polling
					// thread starts.
					isXhci = (builder.toString().toUpperCase().indexOf("XHCI") != -1);
				} catch (Exception e) {
				}

				if ((!xhciChecked) && (isXhci)) {
					xhciChecked = true;

					int capabilityOffset = 5;
					byte[] deviceDescriptor = new byte[5];
					// BOS descriptor header
					int retval = controlRead(deviceDescriptor, 3840, 5);
					// A full BOS descriptor is read only after its 5-byte header checks out.
					// Capabilities are walked by their own length bytes, starting right after the
					// header, for as many as byte 4 gives.
					if ((retval == 5) && (deviceDescriptor[1] == 15)) {
						int wTotalLength = ((deviceDescriptor[3] & 0xFF) << 8)
								+ ((deviceDescriptor[2] & 0xFF) << 0);
						deviceDescriptor = new byte[wTotalLength];
						retval = controlRead(deviceDescriptor, 3840, wTotalLength);

						if (retval == wTotalLength) {
							for (int i = 0; i < (deviceDescriptor[4] & 0xFF); i++) {
								// device capability descriptor of the USB 2.0 extension type
								if ((deviceDescriptor[capabilityOffset + 1] == 16)
										&& (deviceDescriptor[capabilityOffset + 2] == 2)) {
									// dwAttributes is little-endian in capability bytes 3 to 6,
									// and bit 1 sets lpmSupported.
									int dwAttributes = ((deviceDescriptor[capabilityOffset + 6] & 0xFF) << 24)
											+ ((deviceDescriptor[capabilityOffset + 5] & 0xFF) << 16)
											+ ((deviceDescriptor[capabilityOffset + 4] & 0xFF) << 8)
											+ ((deviceDescriptor[capabilityOffset + 3] & 0xFF) << 0);

									this.lpmSupported = ((dwAttributes & 0x2) != 0);
									break;
								}
								capabilityOffset += (0xFF & deviceDescriptor[(capabilityOffset + 0)]);
							}
						}

					}

					controlRead(deviceDescriptor, 256, deviceDescriptor.length);
				}
			}
			// The polling thread starts at most once, and only when both flags are set.
			if ((this.pollThread == null) && (lpmSupported) && (isXhci)) {
				this.pollThread = new Thread(this.pollTask);

				this.pollThread.start();
			}
		}

		try {
			this.ioLock.acquire();

			result = executeTransfer(this.connection, b);

			// If an exception ends the transfer, false is returned straight away, so the failure
			// handling below does not run.
			this.ioLock.release();
		} catch (Exception exp) { return false;  }

		// On failure errorState becomes 7 and the connection is released. device is then looked up
		// again by name, vendor and product IDs in the current device list.
		if (!result) {
			this.errorState = 7;

			releaseConnection();

			Map<String, UsbDevice> deviceList = this.usbManager.getDeviceList();

			for (UsbDevice curDevice : deviceList.values()) {
				if ((curDevice.getDeviceName().equals(this.device.getDeviceName()))
						&& (curDevice.getVendorId() == this.device.getVendorId())
						&& (curDevice.getProductId() == this.device.getProductId())) {
					this.device = curDevice;

					break;
				}

			}

		}

		return result;
	}

	/**
	 * Issues a standard GET_DESCRIPTOR request whose wValue is descriptorValue, such as 3840
	 * (0x0F00) for the BOS descriptor. It returns 0 when the device cannot be opened or the wait
	 * is interrupted.
	 */
	private int controlRead(byte[] buffer, int descriptorValue,
			int length) {
		boolean connectionReady = openAndClaim();
		int bytesTransferred = 0;

		if (connectionReady) {
			try {
				this.ioLock.acquire();

				bytesTransferred = controlTransferSync(this.connection,
						128, 6, descriptorValue, 0, buffer, length);

				this.ioLock.release();
			} catch (InterruptedException localInterruptedException) {
			}
		}
		return bytesTransferred;
	}

	/**
	 * Blocks until the poll loop has signalled its end; it does nothing if no thread was started.
	 */
	public void cancelPolling() {
		if ((this.pollThread != null) && (this.pollTask != null)) {
			this.pollTask.stopRequested = true;
			try {
				this.pollTask.doneSignal.acquire();
			} catch (InterruptedException localInterruptedException) {
			}
		}
	}

	public UsbDevice getDevice() {
		return this.device;
	}

	/**
	 * Sets errorState 2 when no device was selected, so accept then refuses commands.
	 */
	public UsbInterface getInterface() {
		if (this.device != null) {
			UsbInterface iface;

			if (this.interfaces != null) {
				iface = this.interfaces[this.interfaceIndex];
			} else {
				iface = this.device.getInterface(this.interfaceIndex);
			}

			return iface;
		}
		this.errorState = 2;

		return null;
	}
}
