/*
 * Builds the directory entries for one file in a single buffer: long-name entries first, then the
 * 8.3 short entry at index count. allocate must run first to size and zero the buffer.
 * encodeShortName writes the short name and stamps its checksum into each long entry,
 * writeLongName spreads the UTF-16 name over the long entries, writeFlags fills attributes, times,
 * cluster and size, and writeTo copies the result out. After reset, count is -1 and writeTo copies
 * nothing.
 */
package jp.co.calvero.filesystem;

import android.annotation.TargetApi;

import java.nio.charset.Charset;

/// <summary>
/// Used to create 8.3 short names.
/// </summary>
public class ShortNameEncoder
{
    private byte[] buffer = null;
    private int count = -1;

    private DirectoryEntryView view()
    {
        return new DirectoryEntryView(buffer, count);
    }

    public void reset()
    {
        this.count = -1;
    }

    /// <summary>
    /// Allocate space for a short name and long name entry 
    /// </summary>
    public boolean allocate(String longName)
    {
        reset();
        
    	int entries = 0;
   		if (longName != null)
        {
            // Thirteen chars fit per long entry, rounded up: a 20-char name needs (20+12)/13 = 2
            // entries and a 96-byte buffer, while null gives the short entry alone.
            entries = (longName.length() + 12) / 13;
        }

        buffer = new byte[0x20 * (entries + 1)];
        
        if (buffer == null)
        	return false;

        ByteUtils.clearAll(buffer);
        count = entries;
        return true;
    }

    /// <summary>
    /// Write allocated buffer to target
    /// </summary>
    public void writeTo(ByteSlice target)
    {
        ByteUtils.copyOut( target, buffer, (this.count + 1) * 0x20 );
    }

    /// <summary>
    /// Populate short name record 
    /// </summary>
    @TargetApi(9)
    public boolean encodeShortName(String text)
    {
    	// Each byte is compared with the char at sourceIndex in text; a mismatch marks a char that
    	// had no US-ASCII form.
    	byte[] original = text.getBytes(Charset.forName("US-ASCII"));

        if (original.length == 0 || original[0] == '.' ||
            original[0] == ' '
           )
        {
            return false;
        }

        DirectoryEntryView e = view();
        e.clearName();

        boolean skipped = false;
        boolean lowers = false;
        boolean uppers = false;

        int baseIndex = 0;
        int sourceIndex = 0;
        while (baseIndex < 8)
        {
            if (baseIndex >= original.length)
            {
                break;
            }

            byte c = original[ baseIndex];
            if (c == '\0')
            {
                break;
            }

            // After a mismatch the byte is stored as is and sourceIndex holds back one step, so
            // the following byte is copied without case or validity checks. A mismatch at position
            // 7 marks the base as cut off.
            if (skipped)
            {
                skipped = false;
            }
            else if (text.charAt( sourceIndex ) != c)
            {
                if (baseIndex == 7)
                {
                    baseIndex = -1;
                    break;
                }
                skipped = true;
            }
            else
            {
                if (c == '.')
                {
                    break;
                }

                if (c >= 'A' && c <= 'Z')
                {
                    uppers = true;
                }
                else if (c >= 'a' && c <= 'z')
                {
                    // Clearing bit 0x20 upper-cases a letter: 'a' (0x61) becomes 'A' (0x41).
                    c = (byte)(c & 0xdf);
                    lowers = true;
                }
                else if (!DirectoryEntryView.isValidNameByte( c ))
                {
                    return false;
                }
            }

            e.setByteAt( baseIndex, c );
            if (!skipped)
            {
                sourceIndex += 1;
            }
            baseIndex += 1;
        }

        // A base name that filled all eight characters is treated like a cut-off one
        if (baseIndex == 8)
        {
            baseIndex = -1;
        }

        // A first byte of 0xE5 marks a deleted entry, so such a name is stored starting with 0x05.
        if (e.getByteAt(0) == (byte)0xe5)
        {
            e.setByteAt( 0, (byte)0x05 );
        }

        // Only when there are no long-name entries does an all-lowercase base get NT flag 0x08,
        // and an all-lowercase extension get 0x10, so the case lives in the short entry alone.
        if (this.count == 0 && lowers && !uppers)
        {
            e.setNtFlags( (byte)(e.getNtFlags() | 0x08) );
        }

        // A base cut at eight characters keeps its extension only when a dot comes right after, as
        // in ABCDEFGH.TXT: sourceIndex moves to that dot and the extension is read from
        // original[9] on. LONGNAME1.TXT gets a blank extension.
        if (baseIndex == -1 && original.length > 8 && original[ 8] == '.')
        {
            while (text.charAt( sourceIndex ) != '.')
            {
            	sourceIndex += 1;
            }
            baseIndex = 8;
        }

        if (baseIndex != -1 && baseIndex < original.length && original[baseIndex] == '.')
        {
        	sourceIndex += 1;
            
            uppers = lowers = false;

            int targetIndex = 0;
            while (targetIndex < 3)
            {
                int o = (baseIndex + targetIndex + 1);
                if (o >= original.length)
                {
                    break;
                }

                byte c = original[ o ];
                if (c == '\0')
                {
                    break;
                }

                if (skipped)
                {
                    skipped = false;
                }
                else if (text.charAt( sourceIndex ) != c)
                {
                    if (targetIndex == 2)
                    {
                        break;
                    }
                    skipped = true;
                }
                else if (c >= 'A' && c <= 'Z')
                {
                    uppers = true;
                }
                else if (c >= 'a' && c <= 'z')
                {
                    c = (byte)(c & 0xdf);
                    lowers = true;
                }
                else if (!DirectoryEntryView.isValidNameByte(c))
                {
                    // A second dot in the extension, as in a.b.c, ends up here and refuses the
                    // whole name.
                    return false;
                }

                e.setByteAt( 8 + targetIndex, c );
                if (!skipped)
                {
                	sourceIndex += 1;
                }

                targetIndex += 1;
            }

            if (this.count == 0 && lowers && !uppers)
            {
                e.setNtFlags( (byte)(e.getNtFlags() | 0x10) );
            }
        }

        // The checksum covers the finished 11-byte name, so it is computed after both parts are
        // written, then stored at offset 13 of each long entry.
        if (this.count > 0)
        {
            byte checksum = e.computeChecksum();
            for (int i = 0; i < this.count; ++i)
            {
                e.seekEntry( i );
                e.setChecksum( checksum );
            }
        }

        return true;
    }

    /**
     * longName must be the string given to allocate, since count came from its length. It must
     * also be under 260 chars so its 0 terminator fits; the slots after the terminator stay
     * 0xFFFF.
     */
    public void writeLongName(String longName)
    {
        DirectoryEntryView e = new DirectoryEntryView(buffer);

        final int MAX_FILE_NAME = 260;
        final int FILE_NAME_PER_ENTRY = 13;

        char[] name = new char[MAX_FILE_NAME];
        for (int i = 0; i < MAX_FILE_NAME; i++)
        {
            name[i] = 0xffff;
        }
        longName.getChars( 0, longName.length(), name, 0 );
        name[longName.length()] = 0;

        for (int i = 0; i < count; ++i)
        {
            // Chunk i goes to entry count-1-i with ordinal i+1. For a 20-char name, entry 1 holds
            // chars 0 to 12, and entry 0 holds 13 to 19, the terminator and the padding, and gets
            // ordinal 0x42.
            e.seekEntry( (count - 1) - i );
            e.setFirstByte( ((byte)(i + 1)) );
            e.setAttributes( (byte)0xf );

            for (int c = 0; c < 5; c += 1)
            {
                e.setLfnNamePart1( c, name[0 + FILE_NAME_PER_ENTRY * i + c] );
            }

            for (int c = 0; c < 6; c += 1)
            {
                e.setLfnNamePart2( c, name[5 + FILE_NAME_PER_ENTRY * i + c] );
            }

            for (int c = 0; c < 2; c += 1)
            {
                e.setLfnNamePart3( c, name[11 + FILE_NAME_PER_ENTRY * i + c] );
            }
        }

        // Mark the first entry as the last long name part
        e.seekEntry( 0 );
        e.setFirstByte( (byte)(e.getFirstByte() | 0x40) );
    }

    /**
     * Sets attribute bits from 0x01 read-only up to 0x20 archive. Volume labels keep only these;
     * other entries also get create tenths, packed create and write date-times, access date,
     * cluster and size.
     */
    public void writeFlags(DirEntry entry)
    {
        DirectoryEntryView e = view();

        byte currentAttributeFlags = 0;
        if (entry.readOnly)
        {
        	currentAttributeFlags |= 0x01;
        }
        if (entry.hidden)
        {
        	currentAttributeFlags |= 0x02;
        }
        if (entry.system)
        {
        	currentAttributeFlags |= 0x04;
        }
        if (entry.volumeLabel)
        {
        	currentAttributeFlags |= 0x08;
        }
        if (entry.directory)
        {
        	currentAttributeFlags |= 0x10;
        }
        if (entry.archive)
        {
        	currentAttributeFlags |= 0x20;
        }

        e.setAttributeFlags( currentAttributeFlags );

        if (entry.volumeLabel)
        {
            return;
        }

        e.setCreateTenths( (byte)(entry.createTime10ms) );
        e.setCreateDateTime( entry.createDate.toDosDate() );
        e.setAccessDate( entry.accessDate.toDosDate() );
        e.setCluster( entry.firstCluster );
        e.setWriteDateTime( entry.modifyDate.toDosDate() );
        e.setFileSize( (int)(entry.fileSize) );
    }
}
