/*
 * Stand-in for a USB mass-storage stick, which these machines don't have; it is not a device.
 * attach() puts an Android UsbDevice with one Bulk-Only mass-storage interface (class 8,
 * protocol 0x50, a bulk-in and a bulk-out endpoint) into Robolectric's ShadowUsbManager, and this
 * class, a shadow of UsbDeviceConnection, answers GET MAX LUN and the CBW / data / CSW exchange,
 * carrying out the SCSI commands on an image file: a disk image as peripheral type 0 with 512-byte
 * blocks, a disc image as type 5 with 2048-byte blocks. Tests and the start name it in
 * @Config(shadows = UsbStick.class).
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbStick {
    private static final Map<String, Unit> units = new HashMap<>();
    private static int attached;

    @RealObject private UsbDeviceConnection connection;

    private Unit unit;
    private ByteBuffer dataIn;      // the data phase of an IN command
    private ByteBuffer dataOut;     // the data phase of an OUT command, as it arrives
    private byte[] cbw;             // the command whose data or status phase is running
    private int residue;
    private boolean statusNext;

    /** One logical unit over an image file. */
    static final class Unit {
        final RandomAccessFile file;
        final boolean disc;
        final int blockSize;
        byte[] sense = new byte[3];  // key, ASC, ASCQ of the last failed command

        Unit(File image, boolean disc) throws IOException {
            this.file = new RandomAccessFile(image, disc ? "r" : "rw");
            this.disc = disc;
            this.blockSize = disc ? 2048 : 512;
        }

        long blocks() throws IOException {
            return file.length() / blockSize;
        }
    }

    /**
     * Plugs in a stick holding the image (a disc drive when disc is set) and returns its device;
     * with permission unset the app must ask for it.
     */
    public static UsbDevice attach(File image, boolean disc, boolean permission) throws IOException {
        String name = "/dev/bus/usb/001/" + String.format("%03d", 2 + attached++);
        UsbInterface iface = new UsbInterface(0, 0, null, 8, 6, 0x50);
        iface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[] {iface});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in", disc ? "Disc drive" : "USB stick",
                "2.00", new UsbConfiguration[] {config}, "STANDIN" + attached, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STANDIN";
                    }
                });
        units.put(name, new Unit(image, disc));
        usbManager().addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Grants the app the permission for the device, as the user's answer to the system's dialog. */
    public static void grant(UsbDevice device) {
        usbManager().addOrUpdateUsbDevice(device, true);
    }

    public static void detachAll() throws IOException {
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        for (UsbDevice device : manager.getDeviceList().values()) {
            usbManager().removeUsbDevice(device);
        }
        for (Unit unit : units.values()) {
            unit.file.close();
        }
        units.clear();
    }

    private static ShadowUsbManager usbManager() {
        Context context = RuntimeEnvironment.getApplication();
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }

    private Unit unit() {
        if (unit == null) {
            UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
            unit = units.get(device.getDeviceName());
        }
        return unit;
    }

    /**
     * Always succeeds and claims nothing, whatever the interface or the force flag; on a device
     * the real call can return false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /**
     * Releases nothing, so the connection keeps working, unlike UsbDeviceConnection.close, after
     * which transfers fail.
     */
    @Implementation
    protected void close() {
    }

    /**
     * Always -1 because no native descriptor exists here, while a real open connection returns
     * one.
     */
    @Implementation
    protected int getFileDescriptor() {
        return -1;
    }

    /**
     * Gives the same fixed serial for every stick, where the real call reads the device's own
     * serial string.
     */
    @Implementation
    protected String getSerial() {
        return "STANDIN";
    }

    /** GET MAX LUN answers 0, one unit; the stick has no other control requests. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if ((requestType & 0xFF) == 0xA1 && (request & 0xFF) == 0xFE && length >= 1) {
            buffer[0] = 0;
            return 1;
        }
        return -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * The timeout is never used, because every transfer completes at once.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (unit() == null) {
            return -1;
        }
        try {
            return (endpoint.getAddress() & 0x80) == 0 ? bulkOut(buffer, offset, length) : bulkIn(buffer, offset, length);
        } catch (IOException e) {
            return -1;
        }
    }

    private int bulkOut(byte[] buffer, int offset, int length) throws IOException {
        if (dataOut != null) {
            int n = Math.min(length, dataOut.remaining());
            dataOut.put(buffer, offset, n);
            if (!dataOut.hasRemaining()) {
                finish(write(cbw, dataOut.array()), 0);
                dataOut = null;
            }
            return n;
        }
        if (length != 31 || buffer[offset] != 'U' || buffer[offset + 1] != 'S' || buffer[offset + 2] != 'B' || buffer[offset + 3] != 'C') {
            return -1;
        }
        cbw = Arrays.copyOfRange(buffer, offset, offset + 31);
        int transferLength = ByteBuffer.wrap(cbw, 8, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        boolean in = (cbw[12] & 0x80) != 0;
        dataIn = null;
        if (transferLength > 0 && !in) {
            dataOut = ByteBuffer.allocate(transferLength);
            return length;
        }
        byte[] reply = execute(Arrays.copyOfRange(cbw, 15, 15 + cbw[14]), transferLength);
        if (reply != null && transferLength > 0) {
            dataIn = ByteBuffer.wrap(reply, 0, Math.min(reply.length, transferLength));
        }
        finish(reply != null, transferLength - (dataIn == null ? 0 : dataIn.remaining()));
        return length;
    }

    private int bulkIn(byte[] buffer, int offset, int length) {
        if (dataIn != null) {
            int n = Math.min(length, dataIn.remaining());
            dataIn.get(buffer, offset, n);
            if (!dataIn.hasRemaining() || n < length) {
                dataIn = null;
            }
            return n;
        }
        if (!statusNext || length < 13) {
            return -1;
        }
        statusNext = false;
        ByteBuffer csw = ByteBuffer.wrap(buffer, offset, 13).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        csw.put(new byte[] {'U', 'S', 'B', 'S'}).put(cbw, 4, 4).putInt(residue).put((byte) (unit.sense[0] == 0 ? 0 : 1));
        return 13;
    }

    private void finish(boolean good, int residue) {
        if (good) {
            unit.sense = new byte[3];
        }
        this.residue = residue;
        statusNext = true;
    }

    /** Sets the sense data of a failed command and returns null. */
    private byte[] fail(int key, int asc) {
        unit.sense = new byte[] {(byte) key, (byte) asc, 0};
        return null;
    }

    private static long beLong(byte[] b, int offset, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = v << 8 | (b[offset + i] & 0xFF);
        }
        return v;
    }

    /** Runs a command with no data or with data in; returns the data (empty for none), or null on failure. */
    private byte[] execute(byte[] cdb, int allocation) throws IOException {
        long blocks = unit.blocks();
        ByteBuffer out;
        switch (cdb[0] & 0xFF) {
            case 0x00:  // TEST UNIT READY
            case 0x35:  // SYNCHRONIZE CACHE
            case 0xBB:  // SET CD SPEED
                return new byte[0];
            case 0x03: {  // REQUEST SENSE
                byte[] sense = new byte[18];
                sense[0] = 0x70;
                sense[2] = unit.sense[0];
                sense[7] = 10;
                sense[12] = unit.sense[1];
                sense[13] = unit.sense[2];
                unit.sense = new byte[3];
                return sense;
            }
            // Ignores the CDB's vital-product-data bit and page code and always returns the
            // standard data, where a device asked for a VPD page returns that page.
            case 0x12: {  // INQUIRY
                byte[] data = new byte[36];
                data[0] = (byte) (unit.disc ? 5 : 0);
                data[1] = (byte) (unit.disc ? 0x80 : 0);
                data[2] = 4;
                data[3] = 2;
                data[4] = 31;
                System.arraycopy("STANDIN IMAGE FILE      1.00".getBytes(), 0, data, 8, 28);
                return data;
            }
            case 0x25:  // READ CAPACITY(10)
                out = ByteBuffer.allocate(8);
                return out.putInt((int) Math.min(blocks - 1, 0xFFFFFFFFL)).putInt(unit.blockSize).array();
            case 0x9E:  // READ CAPACITY(16)
                if ((cdb[1] & 0x1F) != 0x10) {
                    return fail(5, 0x24);
                }
                out = ByteBuffer.allocate(32);
                return out.putLong(blocks - 1).putInt(unit.blockSize).array();
            // Returns only the header, whatever page the CDB asks for, where a device also returns
            // the requested mode pages.
            case 0x5A: {  // MODE SENSE(10): the header, with write protection for a disc
                byte[] header = new byte[8];
                header[1] = 6;
                header[3] = (byte) (unit.disc ? 0x80 : 0);
                return header;
            }
            // Ignores the format and track the CDB asks for and always answers with this fixed
            // table.
            case 0x43: {  // READ TOC, format 1: one session, starting at block 0
                if (!unit.disc) {
                    return fail(5, 0x20);
                }
                byte[] toc = new byte[12];
                toc[1] = 10;
                toc[2] = 1;
                toc[3] = 1;
                toc[5] = 0x14;
                toc[6] = 1;
                return toc;
            }
            case 0x28:  // READ(10)
                return read(beLong(cdb, 2, 4), (int) beLong(cdb, 7, 2), blocks);
            case 0x88:  // READ(16)
                return read(beLong(cdb, 2, 8), (int) beLong(cdb, 10, 4), blocks);
            // Ignores the CDB's sector-type and field-selection bytes and leaves the EDC and ECC
            // bytes of each frame at zero, where a drive returns the fields those bytes ask for,
            // with computed error codes.
            case 0xBE:  // READ CD: whole 2352-byte mode 1 frames
                return readCd(beLong(cdb, 2, 4), (int) beLong(cdb, 6, 3), blocks);
            default:
                return fail(5, 0x20);
        }
    }

    private byte[] read(long lba, int count, long blocks) throws IOException {
        if (lba < 0 || lba + count > blocks) {
            return fail(5, 0x21);
        }
        byte[] data = new byte[count * unit.blockSize];
        unit.file.seek(lba * unit.blockSize);
        unit.file.readFully(data);
        return data;
    }

    private byte[] readCd(long lba, int count, long blocks) throws IOException {
        if (!unit.disc) {
            return fail(5, 0x20);
        }
        byte[] user = read(lba, count, blocks);
        if (user == null) {
            return null;
        }
        byte[] frames = new byte[count * 2352];
        for (int i = 0; i < count; i++) {
            int f = i * 2352;
            Arrays.fill(frames, f + 1, f + 11, (byte) 0xFF);
            long address = lba + i + 150;
            frames[f + 12] = bcd(address / 4500);
            frames[f + 13] = bcd(address / 75 % 60);
            frames[f + 14] = bcd(address % 75);
            frames[f + 15] = 1;
            System.arraycopy(user, i * 2048, frames, f + 16, 2048);
        }
        return frames;
    }

    /** A header's minute, second or frame, as two decimal digits in a byte. */
    private static byte bcd(long value) {
        return (byte) (value / 10 << 4 | value % 10);
    }

    /** Carries out WRITE(10) or WRITE(16) with the data that arrived; false on failure. */
    private boolean write(byte[] cbw, byte[] data) throws IOException {
        byte[] cdb = Arrays.copyOfRange(cbw, 15, 15 + cbw[14]);
        long lba;
        int count;
        if ((cdb[0] & 0xFF) == 0x2A) {
            lba = beLong(cdb, 2, 4);
            count = (int) beLong(cdb, 7, 2);
        } else if ((cdb[0] & 0xFF) == 0x8A) {
            lba = beLong(cdb, 2, 8);
            count = (int) beLong(cdb, 10, 4);
        } else {
            return fail(5, 0x20) != null;
        }
        if (unit.disc) {
            return fail(7, 0x27) != null;
        }
        if (lba < 0 || lba + count > unit.blocks() || data.length < count * unit.blockSize) {
            return fail(5, 0x21) != null;
        }
        unit.file.seek(lba * unit.blockSize);
        unit.file.write(data, 0, count * unit.blockSize);
        return true;
    }
}
