/*
 * Controls one SCSI block device whose commands are built with ScsiCommands and sent through
 * EntryFilter.accept. Each command method retries on CHECK CONDITION (status 2), sleeping 100 ms
 * between tries and deciding by sense key whether to stop. The constructor sends INQUIRY to fill
 * readOnly and mediaChangeSupported; readCapacity or readCapacity16 must succeed before sector
 * I/O, because geometry sizes and bounds every transfer. Writes mark the drive dirty so flushCache
 * sends SYNCHRONIZE CACHE only when needed, and registerListener starts a once-a-second TEST UNIT
 * READY poll that drives mount and unmount. bufferLock serializes use of the shared sector buffer.
 */
package jp.co.calvero.filesystem;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import app.media.fs.MediaFile;

public class MediaDrive implements CloseableRegistry.Releasable {
	
	/**
	 * log discards its message.
	 */
	private static class Trace {
		
		static void log(String msg) {}
	}
	
	/**
	 * Every command passes through accept; false means the command was not sent.
	 */
	private EntryFilter driver;
	private int driveIndex;
	/**
	 * Block count and size stay unset until a capacity command succeeds.
	 */
	private BlockHeader geometry;
	
	private boolean readOnly;
	private boolean mediaChangeSupported;
	private boolean writeProtected;
	/**
	 * Set by any accepted write and cleared by flushCache.
	 */
	private boolean dirty;
	
	private Semaphore bufferLock;
	private Semaphore writeLock;
	
	/**
	 * 64 KiB, e.g. up to 128 sectors of 512 bytes per transfer through the shared buffer.
	 */
	private byte[] sectorBuffer;
	
	private Timer pollTimer;

	/**
	 * Last known media presence; mount and unmount notify the listener only when it changes.
	 */
	private boolean mounted;
	
	private CompletionListener listener;
	private Void listenerArg;
	
	public MediaDrive(EntryFilter driver, int driveIndex) {
		
		this.driver = driver;
		this.driveIndex = driveIndex;
		geometry = new BlockHeader();
		mediaChangeSupported = false;
		writeProtected = false;
		dirty = false;
		bufferLock = new Semaphore(1);
		writeLock = new Semaphore(1);
		sectorBuffer = new byte[1024 * 64];
		
		// INQUIRY runs at once so readOnly and mediaChangeSupported already hold the device's
		// answer when a caller asks.
		inquiry(null);
		
		// A daemon timer thread, so that a drive whose polling never starts or is never released
		// keeps no JVM running.
		pollTimer = new Timer(true);
		
		mounted = false;
		listener = null;
		listenerArg = null;
	}
	
	/**
	 * 600 tries 100 ms apart allow about 60 seconds. Requests past the end are refused without
	 * being sent: with 1000 blocks, 4 sectors at LBA 998 reach 1002 and fail.
	 */
	private SectorHeader readSectorsRetry(long atLba, int sectors, byte[] buffer) {
		
		int retryCount = 60 * 10;
		SectorHeader result = new SectorHeader();
		
		do {
			ScsiCommands command = new ScsiCommands();
			
			if (atLba + sectors > geometry.getBlockCount()) {
				
				// illegal request: logical block address out of range
				result.setValue(33890816);
			
			} else {
				
				// READ(10) carries a 32-bit LBA, so larger addresses need the 16-byte command.
				if (atLba > 0xffffffffL) {
					command.readSectors(atLba, sectors);
				} else {
					command.read10((int) atLba, sectors);
				}
				
				command.setDataBuffer(buffer, sectors * geometry.getBlockSize());
				command.setLun(driveIndex);
		
				if (driver.accept(command)) {
					result.parse(command);
				} else {
					// command could not be sent
					result.setValue(50331647);
				}
			}
			if (result.toInt() == 0) {
				break;
			}
			
			// Sense keys 0 and 1 (no sense, recovered error) count as success; 2, 3, 4 and 11 (not
			// ready, medium error, hardware error, aborted command) are retried unless no medium
			// is present; any other key stops. Statuses other than 2 stop at once.
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					break;
				case 2:
				case 3:
				case 4:
				case 11:
					// 0x3a: medium not present
					if (result.getAsc() == 58) {
						done = true;
					}
					break;
				default:
					done = true;
					break;
				}
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}
		} while (retryCount > 0);
		
		return result;
	}

	/**
	 * Same bounds, command choice and retry rules as readSectorsRetry.
	 */
	private SectorHeader writeSectorsRetry(long atLba, int sectors, byte[] buffer) {
		
		int retryCount = 60 * 10;
		SectorHeader result = new SectorHeader();
		
		// Once checkWriteProtect has found the medium write protected, no write command is sent.
		if (!writeProtected) {
		
			do {
				ScsiCommands command = new ScsiCommands();
				
				if (atLba + sectors > geometry.getBlockCount()) {
					
					// illegal request: logical block address out of range
					result.setValue(33890816);
				
				} else {
					
					if (atLba > 0xffffffffL) {
						command.writeSectors(atLba, sectors);
					} else {
						command.write10((int) atLba, sectors);
					}
					
					command.setDataBuffer(buffer, sectors * geometry.getBlockSize());
					command.setLun(driveIndex);
			
					if (driver.accept(command)) {
						// dirty is set once the command is accepted, whatever its status, so
						// flushCache syncs after any write attempt.
						dirty = true;
						result.parse(command);
					} else {
						// command could not be sent
						result.setValue(50331647);
					}
				}
				if (result.toInt() == 0) {
					break;
				}
				
				if (result.getStatus() == 2) {
					
					boolean done = false;
					
					switch (result.getSenseKey()) {
					
					case 0:
					case 1:
						done = true;
						result.setValue(0);
						break;
					case 2:
					case 3:
					case 4:
					case 11:
						// 0x3a: medium not present
						if (result.getAsc() == 58) {
							done = true;
						}
						break;
					default:
						done = true;
						break;
					}
					if (done) {
						break;
					}
					--retryCount;
					
					try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
					
				} else {
					break;
				}
			} while (retryCount > 0);
			
		} else {
			// data protect: write protected
			result.setValue(34023168);
		}
		return result;
	}

	/**
	 * 30 tries take about 3 seconds; only aborted command (sense key 11) is retried.
	 */
	private SectorHeader checkWriteProtect() {
		
		int retryCount = 10 * 3;
		SectorHeader result = new SectorHeader();
		
		byte[] data = new byte[8];

		do {
			CommandBlock command = new ScsiCommands();
			
			// MODE SENSE(10), all pages; bit 7 of header byte 3 is write protect
			command.setCdb10(0x5a, 0, 0x3f, 0, 0, 0, 0, 0, 8, 0);
			
			command.setDataBuffer(data, 8);
			command.setDataOut(false);
			command.setLun(driveIndex);
			if (driver.accept(command)) {
				result.parse(command);
			} else {
				result.setValue(50331647);
			}
			if (result.toInt() == 0) {
				break;
			}
			
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					break;
				
				case 11:
					break;
					
				default:
					done = true;
					break;
				}
				
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}

		} while (retryCount > 0);
		
		if (result.toInt() == 0 && (data[3] & 0x80) != 0) {
			
			// writeProtected is only ever set to true after construction, so it stays true for the life of
			// this object.
			writeProtected = true;
		}
		return result;
	}
	
	/**
	 * Callers pair this with releaseWriteLock; this class never takes writeLock itself.
	 */
	public void acquireWriteLock() throws InterruptedException {
		writeLock.acquire();
	}
	
	/**
	 * Write protection is checked only for devices whose INQUIRY reported removable media.
	 */
	public SectorHeader queryMedia() {
		
		SectorHeader result = inquiry(null);
		
		if (result.toInt() == 0) {
			if (mediaChangeSupported) {
				return checkWriteProtect();
			}
		}
		return result;
	}
	
	public SectorHeader flushCache() {
		
		SectorHeader result = new SectorHeader();
		result.setValue(0);
		
		if (dirty) {
			result = synchronizeCache();
			dirty = false;
		}
		return result;
	}
	
	/**
	 * A caller buffer shorter than the 36-byte standard INQUIRY data is replaced, so that caller
	 * sees none of the reply.
	 */
	public SectorHeader inquiry(byte[] data) {
		
		int retryCount = 10 * 3;
		SectorHeader result = new SectorHeader();
		
		if (data == null || (data != null && data.length < 36)) {
			data = new byte[36];
		}

		do {
			CommandBlock command = new ScsiCommands();
			
			// INQUIRY
			command.setCdb6(0x12, 0, 0, 0, 36, 0);
			command.setDataBuffer(data, 36);
			command.setDataOut(false);
			command.setLun(driveIndex);
			if (driver.accept(command)) {
				result.parse(command);
			} else {
				result.setValue(50331647);
			}
			if (result.toInt() == 0) {
				break;
			}
			
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					break;
				
				case 11:
					break;
					
				default:
					done = true;
					break;
				}
				
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}

		} while (retryCount > 0);

		if (result.toInt() == 0) {
			// peripheral device type
			int deviceType = data[0] & 0x1f;
			switch (deviceType) {
			default:
				result.setValue(50331647);
				break;
			case 5:
			case 0:
				readOnly = (deviceType == 5);
				// Bit 7 of byte 1 is the removable-medium bit.
				if ((data[1] & 0x80) != 0) {
					mediaChangeSupported = true;
				}
				break;
			}
		}
		return (result);
	}
	
	public MediaFile.DeviceSlot createAccessor() {
		
		return new MediaFile.DeviceSlot(driver, driveIndex);
	}
	
	public int getSectorSize() {
		return geometry.getBlockSize();
	}
	
	public long getTotalSectors() {
		return geometry.getBlockCount();
	}
	
	public boolean isReadOnly() {
		
		return readOnly;
	}
	
	public boolean isOwnedBy(EntryFilter driver) {
		return driver == this.driver;
	}
	
	public boolean isMediaChangeSupported() {
		
		return mediaChangeSupported;
	}
	
	public boolean isRemovable() {
		
		return false;
	}
	
	/**
	 * Example: repeated successful polls call the listener only on the first.
	 */
	public void mount() {
		
		if (!mounted) {
			Trace.log("load");
			if (listener != null) {
				listener.onComplete(this, listenerArg, true);
			}
		}
		mounted = true;
	}

	@Override
	public void releaseResources() {
		
		// pollTimer is nulled so a second call does nothing.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}
	
	/**
	 * With offset 0 the device reads straight into the caller's buffer; otherwise a staging buffer
	 * is used and copied from only on status 0. Example: 256 sectors of 512 bytes are 131072
	 * bytes, larger than the shared buffer, so a temporary one is allocated.
	 */
	public SectorHeader readSectors(long atLba, int sectors, byte[] buffer, int offset) {
		
		SectorHeader result;

		if (offset != 0) {
			
			int readSize = getSectorSize() * sectors;
			
			// Transfers larger than the shared buffer get their own buffer and skip bufferLock. At
			// offset 0 the read goes straight into the caller's buffer.
			if (readSize > sectorBuffer.length) {
						
				byte[] tmpBuffer = new byte[readSize];
				
				result = readSectorsRetry(atLba, sectors, tmpBuffer);
				
				if (result.getStatus() == 0) {
					ByteUtils.copyArray(buffer, offset, tmpBuffer, readSize);
				}
				
			} else {
			
				try {
					// bufferLock guards sectorBuffer, not the device; writeSectors takes the same
					// lock for the same buffer.
					bufferLock.acquire();
					result = readSectorsRetry(atLba, sectors, sectorBuffer);
					if (result.getStatus() == 0) {
						ByteUtils.copyArray(buffer, offset, sectorBuffer, readSize);
					}
					bufferLock.release();
					
				} catch (InterruptedException e) {
					result = new SectorHeader();
					result.setValue(33820928);
				}
			}
		} else {
			result = readSectorsRetry(atLba, sectors, buffer);
		}
		return result;
	}
	
	/**
	 * Sector reads and writes size and bound their transfers from geometry, which only this method
	 * and readCapacity16 fill in. 100 tries 100 ms apart allow about 10 seconds.
	 */
	public SectorHeader readCapacity() {
		
		int retryCount = 100;
		SectorHeader result = new SectorHeader();

		do {
			CommandBlock command = new ScsiCommands();
			
			command.readCapacity();
			command.setLun(driveIndex);
			if (driver.accept(command)) {
				result.parse(command);
			} else {
				result.setValue(50331647);
			}
			if (result.toInt() == 0) {
				// Geometry is parsed only on success or a sense key treated as success, so a
				// failed capacity read leaves it unchanged.
				geometry.parse(command);
				break;
			}
			
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					geometry.parse(command);
					break;
				
				case 11:
					break;
					
				default:
					done = true;
					break;
				}
				
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}

		} while (retryCount > 0);
		
		return result;
	}

	/**
	 * Same retries and geometry update as readCapacity, using the 16-byte capacity command.
	 */
	public SectorHeader readCapacity16() {
		
		int retryCount = 100;
		SectorHeader result = new SectorHeader();

		do {
			ScsiCommands command = new ScsiCommands();
			
			command.readCapacity16();
			command.setLun(driveIndex);
			if (driver.accept(command)) {
				result.parse(command);
			} else {
				result.setValue(50331647);
			}
			if (result.toInt() == 0) {
				geometry.parse(command);
				break;
			}
			
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					geometry.parse(command);
					break;
				
				case 11:
					break;
					
				default:
					done = true;
					break;
				}
				
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}

		} while (retryCount > 0);
		
		return result;
	}
	
	/**
	 * Takes effect once, and only on media-change-capable drives. The first TEST UNIT READY sets
	 * mounted without notifying, so the listener hears only later changes.
	 */
	public void registerListener(CompletionListener listener, Void arg) {
		
		Trace.log("registerMediaChecker()");
		
		if (isMediaChangeSupported() && this.listener == null) {
			
			this.listener = listener;
			this.listenerArg = arg;
			
			SectorHeader result = getMediaStatus();
			if (result.toInt() != 50331647) {
				mounted = (result.toInt() == 0);
				new CloseableRegistry(this);
				
				// Polls every second after a one-second delay; a command that could not be sent
				// (50331647) cancels the timer for good.
				pollTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						int resultCode = getMediaStatus().toInt();
						if (resultCode == 50331647) {
							releaseResources();
						} else {
							if (resultCode == 0) {
								mount();
							} else {
								unmount();
							}
						}
					}
				}, 1000, 1000);
			}
		}
	}
	
	public void releaseWriteLock() {
		
		writeLock.release();
	}
	
	/**
	 * 100 tries 100 ms apart allow about 10 seconds.
	 */
	public SectorHeader synchronizeCache() {
		
		int retryCount = 100;
		SectorHeader result = new SectorHeader();

		do {
			ScsiCommands command = new ScsiCommands();
			
			command.sync();
			command.setLun(driveIndex);
			if (driver.accept(command)) {
				result.parse(command);
			} else {
				result.setValue(50331647);
			}
			if (result.toInt() == 0) {
				break;
			}
			
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					break;
				
				case 11:
					break;
					
				default:
					done = true;
					break;
				}
				
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}

		} while (retryCount > 0);
		
		return result;
	}
	
	/**
	 * Only sense key 11 is retried, so a not-ready device returns nonzero quickly and the poll
	 * unmounts.
	 */
	public SectorHeader getMediaStatus() {
		
		int retryCount = 10 * 3;
		SectorHeader result = new SectorHeader();
		
		do {
			CommandBlock command = new ScsiCommands();
			
			command.testUnitReady();
			command.setLun(driveIndex);
			if (driver.accept(command)) {
				result.parse(command);
			} else {
				result.setValue(50331647);
			}
			if (result.toInt() == 0) {
				break;
			}
			
			if (result.getStatus() == 2) {
				
				boolean done = false;
				
				switch (result.getSenseKey()) {
				
				case 0:
				case 1:
					done = true;
					result.setValue(0);
					break;
				
				case 11:
					break;
					
				default:
					done = true;
					break;
				}
				
				if (done) {
					break;
				}
				--retryCount;
				
				try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
				
			} else {
				break;
			}

		} while (retryCount > 0);
		return result;
	}
	
	public void unmount() {
		
		if (mounted) {
			Trace.log("unload");
			if (listener != null) {
				listener.onComplete(this, listenerArg, false);
			}
		}
		mounted = false;
	}
	
	/**
	 * Data is copied into the staging buffer before sending, since the device writes from offset
	 * 0; transfers above 64 KiB use their own buffer instead of taking bufferLock.
	 */
	public SectorHeader writeSectors(long atLba, int sectors, byte[] buffer, int offset) {
		
		SectorHeader result;
		
		if (offset != 0) {
			
			int writeSize = getSectorSize() * sectors;
			
			if (writeSize > sectorBuffer.length) {
						
				byte[] tmpBuffer = new byte[writeSize];
				
				ByteUtils.copyBytes(tmpBuffer, 0, buffer, offset, writeSize);
				
				result = writeSectorsRetry(atLba, sectors, tmpBuffer);
				
			} else {
			
				try {
					bufferLock.acquire();
					ByteUtils.copyBytes(sectorBuffer, 0, buffer, offset, writeSize);
					result = writeSectorsRetry(atLba, sectors, sectorBuffer);
					bufferLock.release();
					
				} catch (InterruptedException e) {
					result = new SectorHeader();
					result.setValue(33819650);
				}
			}
		} else {
			result = writeSectorsRetry(atLba, sectors, buffer);
		}
		return (result);
	}
}
