/*
 * Drives MediaDrive.readSectors over FlakyUnit, a fake SCSI unit that answers READ(10) with queued
 * sense data before succeeding, and checks both the resulting status and how many READ(10)s were
 * sent. read builds a new drive for each call, reads the capacity first and then counts only the
 * READ(10)s of a one-sector read.
 */
package jp.co.calvero.filesystem;

import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;

/** MediaDrive's retries on sense data, over a transport whose reads fail with given sense codes first. */
public class MediaDriveTest {
    /** One unit of 64 blocks of 512 bytes whose READ(10)s answer the queued sense codes before succeeding. */
    private static class FlakyUnit implements EntryFilter {
        /**
         * Each entry is {sense key, ASC[, ASCQ]}, used up one per failing READ(10), in order.
         */
        final Deque<int[]> failures = new ArrayDeque<>();
        /**
         * Counts every READ(10), failed or not.
         */
        int reads;

        @Override
        public int getLunCount() {
            return 1;
        }

        @Override
        public boolean accept(CommandBlock b) {
            int opcode = b.cdb[0] & 0xFF;
            reads += opcode == 0x28 ? 1 : 0;
            if (opcode == 0x28 && !failures.isEmpty()) {
                int[] sense = failures.poll();
                // Status 2 is SCSI CHECK CONDITION; fixed-format sense data holds the key in byte
                // 2 and ASC and ASCQ in bytes 12 and 13.
                b.status = 2;
                b.senseBuffer[2] = (byte) sense[0];
                b.senseBuffer[12] = (byte) sense[1];
                b.senseBuffer[13] = (byte) (sense.length > 2 ? sense[2] : 0);
                return true;
            }
            if (opcode == 0x25) {
                // READ CAPACITY(10) reply: last block 63 and block length 0x200, which gives 64
                // blocks of 512 bytes.
                b.dataBuffer[3] = 63;
                b.dataBuffer[6] = 2;
            }
            // Every other command succeeds with the full requested length transferred.
            b.status = 0;
            b.transferredLength = b.dataLength;
            return true;
        }
    }

    private static int read(FlakyUnit unit, int[]... failures) {
        for (int[] failure : failures) {
            unit.failures.add(failure);
        }
        MediaDrive drive = new MediaDrive(unit, 0);
        // The capacity is read before any sector, and the counter is reset after it so only
        // readSectors' READ(10)s count.
        drive.readCapacity();
        unit.reads = 0;
        return new Result(drive.readSectors(0, 1, new byte[512], 0)).getStatus();
    }

    @Test
    public void retriesNotReadyMediumAndAbortedErrorsUntilTheReadSucceeds() {
        FlakyUnit unit = new FlakyUnit();
        // Not ready, medium error and aborted command are each retried: three failures plus the
        // success make 4 reads.
        assertEquals(0, read(unit, new int[] {2, 0x04}, new int[] {3, 0x11}, new int[] {11, 0x47}));
        assertEquals(4, unit.reads);
    }

    @Test
    public void stopsAtOnceWithoutMediumOnUnitAttentionOrOnAnIllegalRequest() {
        FlakyUnit unit = new FlakyUnit();
        // No medium, illegal request and unit attention each stop after one read, each with its
        // own status.
        assertEquals(2, read(unit, new int[] {2, 0x3A}));
        assertEquals(1, unit.reads);
        unit = new FlakyUnit();
        assertEquals(18, read(unit, new int[] {5, 0x21}));
        assertEquals(1, unit.reads);
        unit = new FlakyUnit();
        assertEquals(2, read(unit, new int[] {6, 0x28}));
        assertEquals(1, unit.reads);
        // Code bytes of 0x80 and up count unsigned.
        assertEquals(17, read(new FlakyUnit(), new int[] {5, 0x80, 0x01}));
        SectorHeader header = new SectorHeader();
        header.setValue(0x02058001);
        assertEquals(0x02058001, header.toInt());
    }

    @Test
    public void recoveredErrorCountsAsSuccess() {
        FlakyUnit unit = new FlakyUnit();
        assertEquals(0, read(unit, new int[] {1, 0x17}));
        assertEquals(1, unit.reads);
    }
}
