/*
 * Reads the fields of one directory record at a fixed offset in a shared byte array, using the
 * data and offset held by MlfsEntry. Multi-byte fields are little-endian except 16-bit name
 * characters, which are big-endian. The name area starts at offset 38 plus the length stored at
 * offset 36.
 */
package jp.co.calvero.filesystem;

/**
 * ディレクトリ・レコードを表します。
 */
public class DirectoryRecord extends MlfsEntry
{
	/**
	 * 指定された配列とオフセットに基づいてディレクトリ レコード インターフェイスを作成します。
	 *
	 * @param entryData 対象の配列データ
	 * @param cursor    このレコードの開始点
	 */
	public DirectoryRecord( byte[] entryData, int cursor)
	{
		super( entryData, cursor);
	}


	/**
	 * 名前の前に置かれる領域の長さを返します。
	 *
	 * @return 領域の長さ
	 */
	public int getExtAttrLength()
	{
		return ByteUtils.readUnsignedShortLE( data, offset + 36);
	}


	/**
	 * レコードのオフセット 18 にあるバイト値を返します。
	 *
	 * @return バイト値
	 */
	public int getFileCharacteristics()
	{
		return ByteUtils.readUnsignedByte( data, offset + 18);
	}


	/**
	 * 名前領域の指定した位置にあるバイト値を返します。
	 *
	 * @param index 名前領域内の位置
	 * @return バイト値
	 */
	public int getNameChar( int index)
	{
		return ByteUtils.readUnsignedByte( data, offset + 38 + getExtAttrLength() + index);
	}


	/**
	 * レコード内の名前データの長さを返します。
	 *
	 * @return 名前長
	 */
	public int getNameLength()
	{
		return ByteUtils.readUnsignedByte( data, offset + 19);
	}


	/**
	 * ファイルまたはディレクトリ名を返します。名前がない場合、または文字形式が 8 でも 16 でもない場合は null を返します。
	 *
	 * @return 名前
	 */
	public String getName()
	{
		int nameLength	= getNameLength();
		String name		= null;
		if( nameLength == 0) return null;

		// The stored length includes the leading format byte, so only the bytes after it are
		// characters.
		nameLength--;

		int nameFormat = getNameChar( 0);

		if( nameFormat == 8)
		{
			// 8 ビット文字
			char[] chars = new char[ nameLength];
			for( int i = 0; i < nameLength; i++)
				chars[i] = (char)getNameChar( i + 1);
			name = new String( chars);
		} else if( nameFormat == 16) {
			// 16 ビット文字 (ビッグエンディアン)
			int pos = offset + 38 + getExtAttrLength() + 1;
			// Example: a name length of 9 with format 16 leaves 8 bytes, read as 4 characters; an
			// odd count drops the last byte.
			char[] chars = new char[ nameLength / 2];
			for( int i = 0; i < chars.length; i++)
				chars[i] = (char)ByteUtils.readUnsignedShortBE( data, pos + i * 2);
			name = new String( chars);
		}

		return name;
	}


	/**
	 * ファイル・データの格納場所として登録されている領域の大きさを返します。
	 *
	 * @return データ サイズ
	 */
	public int getDataLength()
	{
		// Only the low 30 bits count: a stored value of 0xC0000010 gives 16.
		return (int)(ByteUtils.readIntLE( data, offset + 20) & 0x3fffffffL);
	}


	/**
	 * レコードのオフセット 24 にある 32 ビット値を返します。
	 *
	 * @return 32 ビット値
	 */
	public long getIcbLocation()
	{
		return ByteUtils.readIntLE( data, offset + 24);
	}


	/**
	 * レコードのオフセット 28 にある 16 ビット値を返します。
	 *
	 * @return 16 ビット値
	 */
	public int getIcbPartition()
	{
		return ByteUtils.readUnsignedShortLE( data, offset + 28);
	}
}
