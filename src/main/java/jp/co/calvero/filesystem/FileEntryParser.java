/*
 * Parses a descriptor held in the inherited data array at the inherited offset. getType checks the
 * header checksum, returns the descriptor type and records whether the extended layout is in use;
 * every other getter picks its field offsets from that flag, so getType must run first for each
 * descriptor. seek stores the logical block of data[offset], and skip advances offset while
 * keeping that block number current, which lets getExtents give inline data a block address.
 */
package jp.co.calvero.filesystem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FileEntryParser extends MlfsEntry {
    public FileEntryParser(byte[] buff) {
        super(buff);
    }

    private boolean extended = false;
    /**
     * Logical block of the byte at offset, or -1 until seek is called; offset2 is the byte
     * position within that 2048-byte block.
     */
    private long position = -1;
    private int offset2 = 0;

    private DosDateTime readTimestamp(int offset) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // After the first two bytes come year, month, day, hour, minute and second; Calendar
        // counts months from 0, so the month byte is lowered by one.
        calendar.set(
            ByteUtils.readUnsignedShortLE(data, this.offset + offset + 2),
            ByteUtils.readUnsignedByte(data, this.offset + offset + 4) - 1,
            ByteUtils.readUnsignedByte(data, this.offset + offset + 5),
            ByteUtils.readUnsignedByte(data, this.offset + offset + 6),
            ByteUtils.readUnsignedByte(data, this.offset + offset + 7),
            ByteUtils.readUnsignedByte(data, this.offset + offset + 8)
        );

        int typeAndZone = ByteUtils.readUnsignedShortLE(data, this.offset + offset + 0);
        int type = (typeAndZone >> 12) & 0xFFFF;

        switch (type) {
            case 0:
            case 1:
                // 12-bit signed offset in minutes
                int timeZone = type != 0 ? typeAndZone & 0xFFF : 0;
                // Sign-extends the 12-bit value: 0xFC4 has bit 0x800 set and becomes -60. A stamp
                // of 09:00 with offset +540 is therefore moved back to 00:00 UTC. Type 0 applies
                // no offset, and other types leave the time unadjusted.
                if ((timeZone & 0x800) != 0) {
                    timeZone = -((~timeZone & 0x7FF) + 1);
                }
                calendar.setTimeInMillis(calendar.getTimeInMillis() - timeZone * 60 * 1000);
                break;
        }
        calendar.setTimeZone(TimeZone.getDefault());

        DosDateTime datetime = new DosDateTime();
        datetime.setFromMillis(calendar.getTimeInMillis());

        return datetime;
    }

    public int getFileType() {
        return ByteUtils.readUnsignedByte(data, offset + 0x1B);
    }

    public int getIcbFlags() {
        return ByteUtils.readUnsignedShortLE(data, offset + 0x22);
    }

    public DosDateTime readCreationTime() {
        return readTimestamp(extended ? 0x5C : 0x54);
    }

    public void seek(long position) {
        this.position = position;
        offset2 = 0;
    }

    @Override
    public int getType() {
        // Sums header bytes 0 to 15 except byte 4; on a mismatch it returns -1, which matches none
        // of the types the callers test for.
        int sum = 0;
        for (int i = 0; i <= 3; i++) {
            sum += ByteUtils.readUnsignedByte(data, offset + i);
        }
        
        for (int i = 5; i <= 15; i++) {
           sum += ByteUtils.readUnsignedByte(data, offset + i);
        }
        // byte 4 holds the checksum of the header bytes
        if (sum % 256 != ByteUtils.readUnsignedByte(data, offset + 4)) return -1;

        int val = ByteUtils.readUnsignedShortLE(data, offset + 0);

        extended = (val == 266) ? true : false;

        return val;
    }

    @Override
    public void skip(int length) {
        offset += length;
        offset2 += length;
        // Counts the whole 2048-byte blocks crossed: an offset2 of 1500 plus a skip of 2048 gives
        // 3548, so position rises by one and offset2 becomes 1500.
        while (offset2 >= 2048) {
            ++position;
            offset2 -= 2048;
        }
    }

    public DosDateTime readModifiedTime() {
        return readTimestamp(extended ? 0x5C : 0x54);
    }

    public int getAllocDescLength() {
        return extended ? ByteUtils.readIntLE(data, offset + 216 - 4) : ByteUtils.readIntLE(data, offset + 172);
    }

    public ExtentDescriptor[] getExtents() {
        ArrayList<ExtentDescriptor> list = new ArrayList<ExtentDescriptor>();

        // The low three bits of the ICB flags select the descriptor format; the descriptors follow
        // the extended attributes, which start at byte 176, or at 216 in the extended layout.
        int type = getIcbFlags() & 7;
        int size = getAllocDescLength();
        int offset = extended ? getExtAttrLength() + 216 : getExtAttrLength() + 176;
        int offset2 = 0;
        boolean stop = false;
        int partRef = -1;
        long block = 0;
        int length = 0;

        while (!stop && offset2 < size) {
            switch (type) {
                case 0:
                    // Only the low 30 bits of the first word form the length; these 8-byte
                    // descriptors carry no partition, so -1 stands for the entry's own partition.
                    length = (int)(ByteUtils.readIntLE(data, this.offset + offset + offset2 + 0) & 0x3FFFFFFF);
                    block = ByteUtils.readIntLE(data, this.offset + offset + offset2 + 4);
                    offset2 += 8;
                    partRef = -1;
                    break;
                case 1:
                    length = (int)(ByteUtils.readIntLE(data, this.offset + offset + offset2 + 0) & 0x3FFFFFFF);
                    block = ByteUtils.readIntLE(data, this.offset + offset + offset2 + 4);
                    partRef = ByteUtils.readUnsignedShortLE(data, this.offset + offset + offset2 + 8);

                    offset2 += 16;
                    break;
                case 2:
                    length = (int)(ByteUtils.readIntLE(data, this.offset + offset + offset2 + 0) & 0x3FFFFFFF);
                    block = ByteUtils.readIntLE(data, this.offset + offset + offset2 + 12);
                    partRef = ByteUtils.readUnsignedShortLE(data, this.offset + offset + offset2 + 16);

                    offset2 += 20;
                    break;
                case 3:
                    // data is stored inside the entry itself
                    stop = true;
                    // Without a prior seek no extent is produced. Otherwise the block is the
                    // entry's block plus the whole blocks spanned by offset2 + offset, and the
                    // remainder is the byte offset inside that block; 0xffffffff is -1 as an int,
                    // so readers map it to the entry's partition.
                    if (position != -1) {
                        block = position;
                        int start = this.offset2 + offset;
                        while (start >= 2048) {
                            ++block;
                            start -= 2048;
                        }
                        list.add(new ExtentDescriptor(0xffffffff, block, start, size));
                        length = size;
                    }
                    break;
                default:
                    stop = true;
                    break;
            }
            if (stop) break;
            list.add(new ExtentDescriptor(partRef, block, 0, length));
        }
        return list.toArray(new ExtentDescriptor[list.size()]);
    }

    public DosDateTime readAccessTime() {
        return readTimestamp(extended ? 0x68 : 0x48);
    }

    public int getExtAttrLength() {
        return extended ? ByteUtils.readIntLE(data, offset + 208) : ByteUtils.readIntLE(data, offset + 168);
    }

    public long getDataLength() {
        // The sum of the extent lengths, rebuilt from the descriptors on every call.
        long size = 0;
        for (ExtentDescriptor extent : getExtents()) {
            size += extent.length;
        }
        return size;
    }
}
