package jp.co.calvero.filesystem;

import java.util.Calendar;
import java.util.TimeZone;

public class DosDateTime implements Cloneable
{
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int millisecond;

	public DosDateTime()
	{
	}

	public DosDateTime( boolean bCurrent )
	{
		setNow();
	}

	static DosDateTime fromDosDate(int dosDate)
	{
		DosDateTime dt = new DosDateTime();
		dt.setFromDosDate( dosDate );
		return dt;
	}

	/**
	 * tenMillis (0 to 199) carries the odd second and the milliseconds: 150 gives 500 ms plus one
	 * second. Zone bit 0x80 marks a quarter-hour offset, with 0x40 as its sign; 0xFC means -4, so
	 * one hour is added to reach UTC, and 0x84 subtracts one hour.
	 */
	static DosDateTime fromRawFields(int date, byte tenMillis, byte zone)
	{
		int mm = (tenMillis & 0xFF) % 100 * 10;
		int ss = (date >> 0 & 0x1F) * 2;
		ss = ss + (tenMillis & 0xFF) / 100;
		int nn = date >> 5 & 0x3F;
		int hh = date >> 11 & 0x1F;
		int dd = date >> 16 & 0x1F;
		int mo = date >> 21 & 0x0F;
		int yy = date >> 25 & 0x7F;
		yy += 1980;

		Calendar rt;
		if ((zone & 0x80) != 0)
		{
			rt = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
			rt.set( yy, mo - 1, dd, hh, nn, ss );
			rt.set( Calendar.MILLISECOND, mm );
			// The zone byte holds the offset in 15-minute units
			if ((zone & 0x40) != 0)
			{
				int quarters = (~zone + 1) & 0x3F;
				rt.setTimeInMillis( rt.getTimeInMillis() + quarters * 15 * 60 * 1000 );
			}
			else
			{
				int quarters = zone & 0x3F;
				rt.setTimeInMillis( rt.getTimeInMillis() - quarters * 15 * 60 * 1000 );
			}
		}
		else
		{
			rt = Calendar.getInstance( TimeZone.getDefault() );
			rt.set( yy, mo - 1, dd, hh, nn, ss );
			rt.set( Calendar.MILLISECOND, mm );
		}
		rt.setTimeZone( TimeZone.getDefault() );

		DosDateTime ret = new DosDateTime();
		ret.setFromMillis( rt.getTimeInMillis() );
		return ret;
	}

	static DosDateTime fromFileTime(long fileTime)
	{
		Calendar rt = Calendar.getInstance( TimeZone.getDefault() );
		// Subtracts a fixed tick offset, then divides by 10000 to get epoch milliseconds.
		rt.setTimeInMillis( (fileTime - 116444736000000000L) / 10000L );

		DosDateTime ret = new DosDateTime();
		ret.setFromMillis( rt.getTimeInMillis() );
		return ret;
	}

	/**
	 * For 2000-01-02 03:04:06 the date half is (20<<9)|(1<<5)|2 = 0x2822 and the time half is
	 * (3<<11)|(4<<5)|3 = 0x1883, giving 0x18832822. Years before 1980 give 0.
	 */
	public int toDosDate()
	{
		if (year < 1980)
		{
			return 0;
		}
		// Date in the low 16 bits, time in the high 16 bits
		return ((year - 1980 << 9) & 0xFE00) |
                   ((((hour << 11) & 0xF800) | ((minute << 5) & 0x7E0) | ((second >> 1) & 0x1F)) << 16) |
                   ((month << 5) & 0x1E0) | ((day << 0) & 0x1F);
	}

	/**
	 * The hundredths in tenMillis[0] include the odd second (second 7 with 250 ms gives 125).
	 * zoneOffset[0] is the zone plus DST offset in quarter hours, OR 0x80 (UTC+9 gives 0xA4).
	 * Before 1980 both arrays stay untouched.
	 */
	public int toRawFields(byte[] tenMillis, byte[] zoneOffset)
	{
		if (year < 1980)
		{
			return 0;
		}

		int ret = ((year - 1980 << 25) & 0xFE000000) | ((((month << 21) & 0x1E00000) | (((day << 16) & 0x1F0000) |
				  ((((hour << 11) & 0xF800) | (((minute << 5) & 0x7E0 | ((second >> 1) & 0x1F))))))));

		tenMillis[0] = (byte) ((millisecond % 1000 + second % 2 * 1000) / 10);

		Calendar rst = Calendar.getInstance();
		rst.set( year, month - 1, day, hour, minute, second );
		zoneOffset[0] = (byte) ((rst.get( Calendar.ZONE_OFFSET ) + rst.get( Calendar.DST_OFFSET )) / (15 * 60 * 1000) | 0x80);

		return ret;
	}

	public void setNow()
	{
		Calendar rst = Calendar.getInstance();
		year = rst.get( Calendar.YEAR );
		month = rst.get( Calendar.MONTH ) + 1;
		day = rst.get( Calendar.DAY_OF_MONTH );
		hour = rst.get( Calendar.HOUR_OF_DAY );
		minute = rst.get( Calendar.MINUTE );
		second = rst.get( Calendar.SECOND );
		millisecond = rst.get( Calendar.MILLISECOND );
		rst.get( Calendar.DAY_OF_WEEK );
	}

	/**
	 * Seconds always come out even, and millisecond keeps its previous value.
	 */
	public void setFromDosDate(int dosdate)
	{
		int a;
		a = dosdate >> 0;
		year = (a >> 9 & 0x7F) + 1980;
		month = a >> 5 & 0xF;
		day = a >> 0 & 0x1F;

		a = dosdate >> 16;
		hour = a >> 11 & 0x1F;
		minute = a >> 5 & 0x3F;
		second = (a >> 0 & 0x1F) * 2;

		Calendar rst = Calendar.getInstance();
		rst.set( year, month - 1, day );
		rst.get( Calendar.DAY_OF_WEEK );
	}

	public void setFromMillis(long millisSinceEpoch)
	{
		Calendar rst = Calendar.getInstance();
		rst.setTimeInMillis( millisSinceEpoch );
		year = rst.get( Calendar.YEAR );
		month = rst.get( Calendar.MONTH ) + 1;
		day = rst.get( Calendar.DAY_OF_MONTH );
		hour = rst.get( Calendar.HOUR_OF_DAY );
		minute = rst.get( Calendar.MINUTE );
		second = rst.get( Calendar.SECOND );
		millisecond = rst.get( Calendar.MILLISECOND );
		rst.get( Calendar.DAY_OF_WEEK );
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError( e.toString() );
		}
	}
}
