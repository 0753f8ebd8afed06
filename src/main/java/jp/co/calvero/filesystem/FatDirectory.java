/*
 * Reads one FAT directory into a doubly linked list of DirEntry objects and serves name lookups,
 * child-directory opens, file streams and in-place rewrites of short-name slots. openRoot reads
 * through the volume's root buffer. openAt and openEntry instead allocate a two-cluster window,
 * which loadClusters fills with a cluster and its chain successor, backed by a per-directory
 * clusterCache that flushClusters keeps in step with disk writes. readEntries walks the slots
 * through IndexCursor, decodes names, attributes and dates, and counts short names in nameCounts,
 * so duplicates and names with embedded blanks raise flags. repair uses those flags to rename
 * entries through writeEntry, then recurses depth-first into child directories opened by openNode.
 */
package jp.co.calvero.filesystem;

import android.annotation.SuppressLint;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import lombok.SneakyThrows;

@SuppressLint ({ "NewApi" })
public class FatDirectory implements FileSystem {

	// Encodes long names to bytes in generateShortName and decodes the short names of every entry
	// that lacks the volume-label attribute bit.
	private static final Charset asciiCharset = Charset.forName("US-ASCII");
	// Public and mutable; readEntries uses it only to decode short names of entries with attribute
	// bit 0x08 set.
	public static Charset oemCharset = Charset.forName("US-ASCII");
	
    // Single-permit semaphore held between acquire and release; no other method in this class
    // touches it.
    private Semaphore	lock;

	private FatVolume volume;
	// Nesting level below the directory repair started from; the parent sets it to its own depth
	// plus one before recursing.
	private int depth;
	private String path;
	// Stays 0 for the root, because openRoot relies on reset and never assigns it; it is passed to
	// IndexCursor.open.
	private int firstCluster;
	private DirEntry ownEntry;		// 親ディレクトリ内のエントリ情報を格納
	// Head and tail of the entry list built by addEntry in slot order; both are null when the
	// directory is empty or was reset.
	private DirEntry head;
	private DirEntry tail;
	private long rootStartSector;	// IndexCursor#open の引数として使用するフィールド
	private int rootEntryCount;		// IndexCursor#open の引数として使用するフィールド

	// Searched linearly by findCache; loadClusters appends a record after each disk read, and
	// nothing in this class removes records.
	ArrayList<CachedCluster> clusterCache;
	private byte[] window;			// 2クラスタ分のディレクトリデータを格納するバッファ
	// 0 means no cluster is held; loadClusters sets it to 0 and zeroes the half whenever a read
	// fails.
	private int curCluster;			// windowに設定中のクラスタ番号
	private int otherCluster;		// windowに格納されたもう1つのクラスタ番号

    private FatDirectory     cachedDir;     // 前回開いた子ディレクトリ
    private String          cachedName;     // 前回開いた子ディレクトリの名前

	// Keyed by the exact short-name string, so names that differ only in case count separately; a
	// count above 1 marks a duplicate.
	private HashMap<String, Integer> nameCounts;	// 短いファイル名の重複チェック用
	private boolean hasDuplicates;					// 重複定義があったらtrue
	private boolean hasIncSpace;					// 空白入りファイル名があったらtrue

    // Builds an empty directory at depth 0; openRoot, openAt or openEntry must run before lookups,
    // since head stays null until then.
    public FatDirectory(FatVolume volume) {
		this.volume = volume;
		clusterCache = new ArrayList<CachedCluster>();
        lock = new Semaphore(1);

        nameCounts = new HashMap<String,Integer>();
		hasDuplicates = false;
		hasIncSpace = false;
		depth = 0;

    }

	public void onFlush(boolean data) {		// dummy
	}

	/**
	 * 指定のエントリを書き込む
	 * @param entry 書き込むエントリを保持しているDirEntryインスタンス
	 * @return 操作結果のResultインスタンス
	 */
	private Result writeEntry(DirEntry entry) {
		// Encodes the entry's short name and flags, plus long-name slots, then writes the run
		// starting at entry.entryIndex. Root entries go into the volume's root buffer. Other
		// entries go into the window after loadClusters has made dirCluster the first half. Result
		// 16 means the volume is read-only, 17 means the encoder could not allocate, and 7 means
		// an invalid name.
		if (!volume.isWritable()) {						// リードオンリーなら終了
			return new Result(16);
		}

		ShortNameEncoder generator = new ShortNameEncoder();

		// validateName returns 0 for any name of 1 to 255 valid characters and 2 otherwise, so the
		// long-name branch is taken for every accepted name.
		int validate = validateName(entry.name);

		if (validate == 0) {							// ロングファイル名エントリ
			if (!generator.allocate(entry.name)) {
				return new Result(17);
			}
			generator.writeLongName(entry.name);
		} else if (validate == 1) {						// 普通の8.3ファイル名
			if (!generator.allocate(null)) {
				return new Result(17);
			}
		} else {										// ファイル名として不正、作成不可
			return new Result(7);
		}

		// A short name the encoder rejects is reported with the same code, 7, as an invalid long
		// name.
		if (!generator.encodeShortName(entry.shortName)) {
			return new Result(7);
		}

		generator.writeFlags(entry);

		Result retval;

		if (entry.dirCluster == 0) {						// ルートディレクトリ内のエントリ
			generator.writeTo(volume.getDirEntryBuffer(entry.entryIndex).asSlice());
			retval = volume.writeRootDir();
		} else {
			retval = loadClusters(entry.dirCluster);
			if (!retval.isOk()) {
				return retval;
			}
			generator.writeTo(getEntryBytes(entry.entryIndex).asSlice());
			// The second half is written only when the entry's nextCluster is valid. readEntries
			// zeroes nextCluster for the last run, so a final entry flushes just one cluster.
			retval = flushClusters(volume.isValidCluster(entry.nextCluster));
		}

		if (retval.isOk()) {
			return retval;
		}

		return retval;
	}


	/**
	 * 重複や空白入りの短い名称を修正
	 */
	private boolean repairNames() {
		// Two passes, both of which depend on nameCounts and flags set by readEntries. The first
		// pass renames holders of duplicated short names. The second pass renames short names that
		// contain blanks. Each rename is written to disk at once. Returns false if any name could
		// not be generated or written.
		boolean retval = true;

		if (hasDuplicates) {
			DirEntry entry = head;
			boolean failed = false;

			while (entry != null) {
				// Counts drop as entries are renamed, so the last holder of a name keeps it. For
				// example, with two "FOO.TXT" entries, the first becomes "FOO___~1.TXT", the count
				// falls to 1, and the second stays unchanged.
				Integer count = nameCounts.get(entry.shortName);

				if (count != null && count > 1) {
					String name = null;
					int num;

					// Tries ~1 to ~9999 and stops at the first candidate absent from nameCounts;
					// if every candidate is taken, num ends at 10000 and the entry counts as
					// failed.
					for (num = 1; num < 10000; num++) {
						name = generateShortName(entry.name, num);
						if (!containsName(name)) {
							break;
						}
					}

					if (num < 10000) {
						nameCounts.put(entry.shortName, (count - 1));
						entry.shortName = name;
						entry.hasSpace = false;
						// Registering the new name right away keeps later entries in this pass
						// from picking the same candidate.
						nameCounts.put(name, 1);
						if (!writeEntry(entry).isOk()) {
							failed = true;
						}
					} else {
						failed = true;
					}
				}

				entry = entry.next;
			}
			// The flag stays set only when something failed, so a later repair call retries just
			// in that case.
			hasDuplicates = failed;
			retval &= !failed;
            log("*** repareDup ***");
		}

		if (hasIncSpace) {
			DirEntry entry = head;
			boolean failed = false;

			while (entry != null) {
				// Entries renamed by the duplicate pass already have hasSpace cleared, so they are
				// not renamed twice.
				if (entry.hasSpace) {
					String name = null;
					int num;
					for (num = 1; num < 10000; num++) {
						name = generateShortName(entry.name, num);
						if (!containsName(name)) {
							break;
						}
					}
					if (num < 10000) {
						entry.shortName = name;
						entry.hasSpace = false;
						nameCounts.put(name, 1);
						if (!writeEntry(entry).isOk()) {
							failed = true;
						}
					} else {
						failed = true;
					}
				}
				entry = entry.next;
			}
			hasIncSpace = failed;
			retval &= !failed;
            log("*** repareIncspc ***");
		}
		return retval;
	}

	// Strips trailing characters at or below 0x20 and trailing dots; for example, "README~2.   "
	// becomes "README~2". Null, empty, or all-blank/dot input is returned unchanged.
	public static String trimName(String name) {
		String trimmed = name;

		if (name != null) {
			int len = name.length();
			if (len > 0) {
				int index = len;
				while (index > 0) {
					char c = name.charAt(index - 1);
					if (c > 0x20 && c != '.') {
						break;
					}
					--index;
				}
				// An index of 0 means every character was trailing; in that case the original
				// string is kept rather than returning an empty one.
				if ((index > 0) && (index != len)) {
					trimmed = name.substring(0, index);
				}
			}
		}
		return trimmed;
	}

    // Writes only when FatVolume.debugLog is set.
    private void log(String str){
        if(FatVolume.debugLog){
            Log.d("FatDirectory", str);
        }
    }

	/**
	 * 内部リンクトリストに新しいエントリを追加して、双方向リンクのリスト構成にする
	 * @param entry 対象となるエントリ
	 */
	private void addEntry(DirEntry entry) {
		// Clearing both links first keeps a reused DirEntry from carrying neighbours from an
		// earlier list.
		entry.prev = entry.next = null;
		if (tail == null) {
			tail = head = entry;
		} else {
			tail.next = entry;
			entry.prev = tail;
			tail = entry;
		}

		Integer count = nameCounts.get(entry.shortName);
		if (count == null) {
			nameCounts.put(entry.shortName, 1);
		} else {
			nameCounts.put(entry.shortName, count + 1);
			hasDuplicates = true;
		}
	}

	// No duplicate check is made here; loadClusters calls it only after findCache has returned
	// null for that cluster.
	private void addCache(int cluster, int nextCluster, ByteSlice data, int len) {
		clusterCache.add(new CachedCluster(cluster, nextCluster, data, len));
	}

	/**
	 * リンクトリスト構成になっているエントリリストの先頭から順番にエントリをクリアする
	 */
	private void clearEntries() {
		// Nulls the name and date fields of each entry, so DirEntry objects handed out earlier
		// through getRoot or the find methods lose those values. nameCounts is not touched.
		DirEntry entry = head;
		while (entry != null) {
			DirEntry next = entry.next;
			clearEntry(entry);
			entry = next;
		}
		head = null;
		tail = null;
	}

	private void clearEntry(DirEntry entry) {
		entry.name = null;
		entry.shortName = null;
		entry.createDate = null;
		entry.accessDate = null;
		entry.modifyDate = null;
	}

	/**
	 * キャッシュしたエントリ情報の中から、クラスタ番号が合致するものを探す
	 * @param cluster クラスタ番号
	 * @return クラスタ番号に合致するCachedClusterクラスのインスタンス、見つからない場合はnull
	 */
	private CachedCluster findCache(int cluster) {
		// Linear scan that returns the first record whose cluster matches.
		for (CachedCluster cc : clusterCache) {
			if (cc.cluster == cluster) {
				return cc;
			}
		}
		return null;
	}

	/**
	 * 引数のファイル名が不正な物か検査する
	 * @param name 検査するファイル名
	 * @return 不正ファイル名の場合は2、それ以外は0
	 */
	private int validateName(String name) {
		if (name.length() == 0 || name.length() > 255) {
			return 2;
		}

		for (int i = 0; i < name.length(); ++i) {
			if (!DirectoryEntryView.isValidNameChar(name.charAt(i))) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * 指定のファイル名がnameCountsに含まれるかを調べる
	 * @param name 検査対象のファイル名
	 * @return nameCountsに含まれる場合はtrue、含まれない場合はfalse
	 */
	private boolean containsName(String name) {
		return nameCounts.containsKey(name);
	}

	/**
	 * numの数字が含まれる短いファイル名を生成
	 * 基本名の末尾が~numに置き換えられた8.3形式の名称が作られる
	 * @param longName 基となるファイル名
	 * @param num 名称の末尾に付ける番号
	 *
	 * @return 生成したファイル名
	 */
	@SuppressLint ({ "NewApi" })
	private String generateShortName(String longName, int num) {
		// numLen is where "~num" starts in the 8-byte base, so base plus tail is always 8 bytes:
		// "~1" starts at 6, "~10" at 5, "~100" at 4, and "~1000" at 3.
		int numLen;

		if (num < 10) {
			numLen = 6;
		} else if (num < 100) {
			numLen = 5;
		} else if (num < 1000) {
			numLen = 4;
		} else {
			numLen = 3;
		}

		// 8 base bytes, a dot and 3 extension bytes.
		byte[] name = new byte[12];
		int nameI = 0;

		// 長いファイル名をASCIIのバイト列に変換
		byte[] tempName = longName.getBytes(asciiCharset);

		String tail = String.format("~%d", num);

		int lastDot = 0;
		int infoEnd = 0;

		// 最後のドットの位置を探す
		for (int i = 0; i < tempName.length; ++ i) {
			if (tempName[i] == '.'){
				lastDot = i;
			}
		}
		// A dot found only at index 0 leaves lastDot at 0, so such a name is treated like one
		// without a dot and all of it becomes base.
		if (lastDot == 0) {
			lastDot = tempName.length;
		}

		// 最後のドットまでの部分を基本名として8文字までコピーし、末尾に~番号を付ける
		while (nameI < 8) {
			// '_' is the default, so bytes that fail isValidNameByte and positions past the end of
			// the base both become '_'. For example, "foo.txt" with num 1 gives "FOO___~1".
			byte nameChar = '_';

			if (nameI >= numLen) {
				nameChar = (byte) tail.charAt(nameI - numLen);
			} else if (infoEnd < lastDot) {
				byte longNameChar = tempName[infoEnd];
				// continue skips the space without using an output position, because only infoEnd
				// advances.
				if (longNameChar == ' ') {
					// embedded spaces are ignored
					++ infoEnd;
					continue;
				}
				if (DirectoryEntryView.isValidNameByte(longNameChar)) {
					nameChar = longNameChar;
				}
			}
			if (nameChar >= 'a' && nameChar <= 'z') {
				// Clearing bit 5 turns an ASCII lowercase letter into its uppercase form.
				nameChar &= 0xdf;
			}
			name[nameI++] = nameChar;
			++infoEnd;
		}

		// write the extension starting at the last dot
		name[nameI++] = '.';
		// With no dot, lastDot equals the name length, so the extension becomes three blanks.
		// trimName then drops them along with the dot: "readme" with num 2 gives "README~2".
		++lastDot;
		int extI = 0;
		while (extI < 3) {
			byte nameChar;

			if (lastDot < tempName.length) {
				nameChar = tempName[lastDot++];
				// Like the base, blanks in the extension are dropped without using one of the
				// three positions.
				if (nameChar == ' ') {
					continue;			// spaces are ignored
				}
				if (!DirectoryEntryView.isValidNameByte(nameChar)) {
					nameChar = '_';
				}
			} else {
				nameChar = ' ';
			}
			if (nameChar >= 'a' && nameChar <= 'z') {
				nameChar &= 0xdf;
			}
			name[nameI++] = nameChar;
			++extI;
		}

		return trimName(new String(name, asciiCharset));
	}

	/**
	 * Indent a string by curIndent levels
	 *
	 * @param curIndent the number of levels to indent
	 * @return a string of curIndent double spaces
	 */
	private String indent(int curIndent){
		// Used only to build the log line for each child directory in repair.
		String i = "";

		while (curIndent > 0){
			curIndent--;
			i += "  ";
		}
		return i;
	}


	/**
	 * 指定したパスのファイルが検索可能な状態までロードする
	 * @param firstCluster ディレクトリの先頭クラスタ番号
	 * @param parentPath	ディレクトリ名
	 * @return 操作結果のResultクラスインスタンス
	 */
	public Result openAt(int firstCluster, String parentPath) {
		reset();

		// The buffer holds two clusters: the first half is curCluster and the second half is
		// otherCluster, the cluster after it. An entry run that crosses a cluster boundary can
		// then be read and written as one contiguous range. Callers must set ownEntry first
		// (openEntry does), because it is written to here.
		window = new byte[getClusterSize() * 2];
		if (window == null) {
			return new Result(17);
		}

		// openEntry passes the entry's name here, so path holds only this directory's own name.
		path = parentPath;
		this.firstCluster = firstCluster;

		ownEntry.name = parentPath;
		ownEntry.directory = true;
		ownEntry.firstCluster = firstCluster;

		// On failure, reset empties the list and clears path and firstCluster, so no partly read
		// directory stays visible.
		Result retval = readEntries();
		if (!retval.isOk()) {
			reset();
		}

		return retval;
	}

	/**
	 * entryのディレクトリを開く
	 * @param entry 開くディレクトリのエントリ
	 * @return 操作結果のResultクラスインスタンス
	 */

	public Result openEntry(DirEntry entry) {
		// Returns 3 for a missing entry, the same code openNode and openPath use.
		if (entry == null) {
			return new Result(3);
		}

		// Must be assigned before openAt, which writes name, directory flag and first cluster into
		// ownEntry.
		ownEntry = entry;
		return openAt(entry.firstCluster, entry.name);
	}

	/**
	 * ルートディレクトリを読み込む
	 * @return 操作結果のResultクラスのインスタンス
	 */
	public Result openRoot() {
		reset();

		// The root has no parent slot, so a fresh DirEntry stands in as ownEntry.
		ownEntry = new DirEntry();
		// For the root these fields carry the root directory's start sector and entry count into
		// IndexCursor.open. window is the volume's root buffer here, not a two-cluster buffer.
		rootStartSector = volume.getRootDirStart();
		rootEntryCount = volume.getRootEntryCount();
		ownEntry.directory = true;

		window = volume.getRootDirBuffer();

		Result retval = readEntries();
		if (!retval.isOk()) {
			reset();
		}
		return retval;
	}

	/**
	 * クラスタIDのクラスタをロードする
	 * @param cluster クラスタ番号
	 * @return 操作結果のResultクラスインスタンス
	 */
	public Result loadClusters(int cluster) {
		// Makes cluster the first half of the window and its chain successor the second half. If
		// cluster is already current, its bytes stay. If it is the current second half, those
		// bytes move forward, as when walking down the chain. Otherwise it comes from clusterCache
		// or from disk, and a disk read is cached. The successor is taken from the cache record
		// when one exists, which avoids a FAT lookup.
		ByteSlice primary = getCurClusterSlice();
		ByteSlice secondary = getOtherClusterSlice();
		int size = getClusterSize();

		CachedCluster cc = findCache(cluster);
		int next = (cc != null) ? cc.nextCluster :
				volume.getNextCluster(cluster);

		if (cluster != curCluster){
			if (cluster == otherCluster){
				curCluster = otherCluster;
                ByteUtils.copyBetween(primary, secondary, size);

			} else {
				curCluster = cluster;
				if (cc != null) {
					ByteUtils.copyOut(primary, cc.data, cc.data.length);
				} else {
					Result r = volume.readCluster(cluster, primary);
					if (!r.isOk()) {
						// Zeroing the half and setting the number to 0 keeps stale bytes from
						// being taken for this cluster later.
						curCluster = 0;
						ByteUtils.clearRange(primary, size);
						return r;
					}
					addCache(cluster, next, primary, size);
				}
			}
		}

		// An invalid successor means the chain ends here, so the second half is cleared and
		// otherCluster becomes 0.
		if (volume.isValidCluster(next)) {
			if (next != otherCluster){
				otherCluster = next;
				cc = findCache(next);
				if (cc != null) {
					ByteUtils.copyOut(secondary, cc.data, cc.data.length);
				} else {
					Result r = volume.readCluster(next, secondary);
					if (!r.isOk()) {
						otherCluster = 0;
						ByteUtils.clearRange(secondary, size);
						return r;
					}
					addCache(next, volume.getNextCluster(next),
							secondary, size);
				}
			}
		} else {
			otherCluster = 0;
			ByteUtils.clearRange(secondary, size);
		}
		return new Result(0);
	}

	/**
	 * ディレクトリのエントリを読み込む
	 * @return 操作結果のResultクラスインスタンス
	 */
	@SuppressLint ({ "NewApi" })
	public Result readEntries() {
		// Walks the slots through IndexCursor, which is opened with firstCluster or with the root
		// sector and count. Each live short-name slot, with the long-name slots before it, becomes
		// one DirEntry appended in slot order. The loop ends at the first slot whose first byte is
		// 0x00, or when nextEntry returns null.
		IndexCursor index = new IndexCursor(this);

		Result retval = index.open(firstCluster, rootStartSector, rootEntryCount);
		if (!retval.isOk()) {
			return retval;
		}

		while (true) {
			DirectoryEntryView ent = index.nextEntry(retval);

			if (ent == null) {
				break;
			}

			DirEntry entry = new DirEntry();

			// The position is recorded before any skip. For a long name, entryIndex points at the
			// first long-name slot, and updateEntry adds slotCount - 1 to reach the short-name
			// slot.
			entry.entryIndex = index.currentIndex();
			entry.dirCluster = index.getStartCluster();
			entry.nextCluster = index.getNextCluster();
			entry.hasSpace = false;

			if ((ent.getByteAt(0) & 0xff) == 0x00) {
				break;		// last entry
			}

			if ((ent.getByteAt(0) & 0xff) == 0xe5) {
				continue;	// deleted entry
			}

			// Attribute 0x0F marks a long-name slot. readLongName fills name and slotCount, and
			// skipEntries moves the view onto the short-name slot whose fields are read below.
			if (ent.getAttributes() == 0x0f) {		// long name entry
				if (!index.readLongName(entry)) {
					// long name could not be read, skip it
					continue;
				} else {
					ent.skipEntries(entry.slotCount - 1);
				}
			} else {
				entry.slotCount = 1;
			}


            // Holds 8 base bytes, a dot, 3 extension bytes and a terminator.
            byte newName[] = new byte[14];

			byte lowerCase = ent.getNtFlags();
			byte attribs = ent.getAttributes();

			int entI = 0;
			int newNameI = 0;
			for (; entI < 8; entI++) {
				byte nameChar = ent.getByteAt(entI);

				// In a FAT short name, a leading 0x05 stands for a real 0xE5 byte, because 0xE5 in
				// that position marks a deleted slot.
				if (entI == 0 && nameChar == 0x05) {
					nameChar = (byte)0xe5;
				} else if (nameChar == 0x20) {
					// skip over whitespaces until we reach the first character
					// of ".ext", if there is any
					while (entI < 8 && ent.getByteAt(entI) == 0x20) {
						++entI;
					}
					if (entI < 8) {
						// 名前の途中に空白がある
						entry.hasSpace = true;
					}
					break;
				} else if ((lowerCase & 0x08) != 0
						&& (nameChar >= 'A') && (nameChar <= 'Z')) {
					nameChar += 'a' - 'A';			// CASE!!
				}
				newName[newNameI++] = nameChar;

			}

			if (ent.getByteAt(8) != 0x20) {
				// Volume labels get no dot, so their 11 bytes read as one label.
				if ((attribs & 0x08) == 0) {
					// put the extension
					newName[newNameI++] = 0x2e; // extra character for `.'
				}
				for (int i = 0; i < 3; ++i) {
					byte nameChar = ent.getByteAt(i + 8);
					if (nameChar == 0x20) {
						// skip over whitespaces
						while (i < 3 && ent.getByteAt(i + 8) == 0x20) {
							++i;
						}
						if (i < 3) {
							// 拡張子の途中に空白がある
							entry.hasSpace = true;
						}
						break;
					} else if ((lowerCase & 0x10) != 0
							&& ((nameChar >= 'A') && (nameChar <= 'Z'))) {
						nameChar += 'a' - 'A';			// CASE!!
					}

					newName[newNameI++] = nameChar;
				}
			} else {
				// A blank first extension byte followed by a non-blank one also counts as an
				// embedded blank.
				if (ent.getByteAt(9) != 0x20 || ent.getByteAt(10) != 0x20) {
					entry.hasSpace = true;
				}
			}
			if (entry.hasSpace) {
				hasIncSpace = true;
			}
			newName[newNameI] = 0x00;

			// 短いファイル名を組み立てる
			entry.shortName = new String(newName, 0, newNameI,
					(attribs & 0x08) != 0 ? oemCharset : asciiCharset);


			// if no LongName was assembled, use the short name
			if (entry.name == null || entry.name.length() == 0) {
				entry.name = entry.shortName;
			}

			// Zeroing nextCluster for the last run makes writeEntry and updateEntry flush only the
			// first cluster.
			if (!index.hasSlotsAfter(entry.entryIndex + entry.slotCount)) {
				entry.nextCluster = 0;	// Mark as last
			}

			if ((attribs & 0x01) != 0) {
				entry.readOnly = true;
			}
			if ((attribs & 0x02) != 0) {
				entry.hidden = true;
			}
			if ((attribs & 0x04) != 0) {
				entry.system = true;
			}
			if ((attribs & 0x08) != 0) {
				entry.volumeLabel = true;
			}
			if ((attribs & 0x10) != 0) {
				entry.directory = true;
			}
			if ((attribs & 0x20) != 0) {
				entry.archive = true;
			}
			if (entry.directory && (entry.name.equals(".") || entry.name.equals(".."))) {
				entry.dotEntry = true;
			}
			long time = ent.getCreateDateTime();
			// Keeps only the low 32 bits of the create date-time value.
			entry.timestamp = time & 0xffffffffL;

            // On non-FAT32 volumes, only the low 16 bits of the cluster value are kept.
            entry.firstCluster = (volume.isFat32())
                    ? ent.getCluster()
                    : (ent.getCluster() & 0x0000ffff);
			entry.fileSize = ent.getFileSize();

			entry.createDate = DosDateTime.fromDosDate(ent.getCreateDateTime());
			entry.modifyDate = DosDateTime.fromDosDate(ent.getWriteDateTime());
			entry.accessDate = DosDateTime.fromDosDate(ent.getAccessDate());
            entry.createTime10ms = ent.getCreateTenths();

			// addEntry also updates nameCounts, which sets hasDuplicates when a short name
			// repeats.
			addEntry(entry);
		}

		return retval;
	}

	/**
	 * ディレクトリの整合性を修復する
	 * @return 操作結果のResultクラスインスタンス
	 */
	protected Result repair() {

		// Returns 1 at once when the volume is aborting, and returns 1 again if an abort starts
		// during the walk.
		if (volume.aborting) {
			return new Result(1);
		}

		// With no permit free, acquire blocks until the holder releases, so another thread can
		// pause the check between directories.
		if (volume.abortLock.availablePermits() == 0) {
			try {
				volume.abortLock.acquire();
				volume.abortLock.release();
			} catch (InterruptedException e) {
			}
		}

		++volume.checkedFolders;

		if (depth > volume.checkDepth) {
			volume.checkDepth = depth;
		}

		Result retval = new Result(0);

		boolean good = true;

        // In skip mode, name problems are only reported through volume.direntAbort and nothing is
        // written; otherwise repairNames rewrites them.
        if(FatVolume.DIRENT_CHECK_SKIP){
            if (hasDuplicates) {
                log("*** checkDup ***");
                volume.direntAbort |= true;
            }
            if (hasIncSpace) {
                log("*** checkIncspc ***");
                volume.direntAbort |= true;
            }
        }else{
		    good = repairNames();
        }

        if(!good) {
             return new Result(1);
        }

		DirEntry entry = head;
		while (entry != null && !volume.aborting) {
			// Only entries that are not special and that report needsRepair are opened. The first
			// failing open or child repair ends the walk and is returned.
			if (!entry.isSpecial() && entry.needsRepair()) {
				retval = openNode(entry);
				if (!retval.isOk()) {
					break;
				}
				// On success, openNode attaches the child directory to the Result; a null there is
				// reported as 3.
				FatDirectory childDir = (FatDirectory)retval.getFileSystem();
				if (childDir == null) {
					retval = new Result(3);
					break;
				}
				childDir.depth = depth + 1;

                log("repairAll " + indent(childDir.depth) + childDir.path);
                retval = childDir.repair();

				if (!retval.isOk()) {
					break;
				}
			}
			entry = entry.next;
		}

		if (volume.aborting) {
			retval = new Result(1);
		}

		return retval;
	}

	public DirEntry findEntry(String name) {
		return findEntryMatching(name, false);
	}

	// Returns the first entry, in slot order, whose name (the long name, or the short name when no
	// long name exists) matches, or null. name must not be null, since name.equals is called on
	// it.
	public DirEntry findEntryMatching(String name, boolean caseSensitive) {
		DirEntry entry = head;
		if (caseSensitive) {
			while (entry != null) {
				if (name.equals(entry.name)) {
					break;
				}
				entry = entry.next;
			}
		} else {
			while (entry != null) {
				if (name.equalsIgnoreCase(entry.name)) {
					break;
				}
				entry = entry.next;
			}
		}
		return entry;
	}

	// Tries object identity first, so an entry taken from this list matches even after renaming.
	// Otherwise it falls back to a case-insensitive name match.
	public DirEntry findSame(DirEntry entry) {
		DirEntry e = head;
		while (e != null) {
			if (entry == e) {
				return e;
			}
			e = e.next;
		}
		return findEntry(entry.name);
	}


	/**
	 * 引数のエントリをディレクトリ上で更新する
	 * 更新はショートネーム部分のみ行う
	 * @param entry 更新対象のエントリ
	 * @return 操作結果のResultクラスインスタンス
	 */
	public Result updateEntry(DirEntry entry) {
		// Writes only the short-name slot, encoded from the argument's shortName and flags, at the
		// position of the matching entry. The argument then receives the found entry's attributes,
		// first cluster and dates. Example: a name with two long-name slots at index 4 has
		// slotCount 3, so slot 6 is rewritten.
		if (!volume.isWritable()) {				// 読み込み専用なら終了
			return new Result(16);
		}

		DirEntry foundEntry = findSame(entry);

		if (foundEntry == null) {
			return new Result(3);
		}

		ShortNameEncoder generator = new ShortNameEncoder();
		if (!generator.allocate(null)) {
			return new Result(17);
		}

		if (!generator.encodeShortName(entry.shortName)) {
			return new Result(7);
		}

		generator.writeFlags(entry);

		// 短いファイル名のエントリ位置
		int entryIndex = foundEntry.entryIndex + foundEntry.slotCount - 1;

		Result retval;
		if (foundEntry.dirCluster == 0) {
			generator.writeTo(volume.getDirEntryBuffer(entryIndex).asSlice());
			retval = volume.writeRootDir();
			if (!retval.isOk()) {
				return retval;
			}
		} else {
			retval = loadClusters(foundEntry.dirCluster);
			if (!retval.isOk()) {
				return retval;
			}
			generator.writeTo(getEntryBytes(entryIndex).asSlice());

			retval = flushClusters(volume.isValidCluster(foundEntry.nextCluster));
			if (!retval.isOk()) {
				return retval;
			}
		}
		if (!retval.isOk()) {
			return retval;
		}

        // 引数のDirEntryの各項目に、既存のDirEntryの値をコピー
        entry.readOnly = foundEntry.readOnly;
        entry.hidden = foundEntry.hidden;
        entry.system = foundEntry.system;
        entry.volumeLabel = foundEntry.volumeLabel;
        entry.directory = foundEntry.directory;
        entry.archive = foundEntry.archive;
        entry.dotEntry = foundEntry.dotEntry;

        entry.timestamp = foundEntry.timestamp;
        entry.firstCluster = foundEntry.firstCluster;
        entry.createDate = foundEntry.createDate;
        entry.modifyDate = foundEntry.modifyDate;
        entry.accessDate = foundEntry.accessDate;
		entry.createTime10ms = foundEntry.createTime10ms;

        return new Result(0);
	}

	/**
	 * windowに読み込んだクラスタをキャッシュに反映してから書き戻す
	 * @param both もう1つのクラスタも書き戻す場合はtrue
	 * @return 操作結果のResultクラスインスタンス
	 */
	public Result flushClusters(boolean both) {
		// Each half whose cluster number is valid is copied into its cache record before being
		// written, so a later loadClusters served from cache sees the new bytes. A cluster number
		// of 0, left after a failed read, is skipped.
		if (volume.isValidCluster(curCluster)) {
			CachedCluster cc = findCache(curCluster);
			if (cc != null) {
				ByteUtils.copyFrom(cc.data, getCurClusterSlice(), cc.data.length);
			}
			Result r = volume.updateCluster(curCluster, getCurClusterSlice());
			if (!r.isOk()) {
				return r;
			}
		}
		// Writing the second half only on request leaves a cluster untouched when nothing could
		// have spilled into it.
		if (both && volume.isValidCluster(otherCluster)) {
			CachedCluster cc = findCache(otherCluster);
			if (cc != null) {
				ByteUtils.copyFrom(cc.data, getOtherClusterSlice(), cc.data.length);
			}
			Result r = volume.updateCluster(otherCluster, getOtherClusterSlice());
			if (!r.isOk()) {
				return r;
			}
		}
		return new Result(0);
	}

	// Leaves clusterCache, window, the cluster numbers and the cached child as they are.
	public void reset() {
		clearEntries();
		path = null;
		firstCluster = 0;
	}

	public byte[] getWindow() {
		return window;
	}

	public ByteSlice getCurClusterSlice() {
		return new ByteSlice(window, 0);
	}

	public ByteSlice getOtherClusterSlice() {
		// The second half starts one cluster size into the window.
		return new ByteSlice(window, getClusterSize());
	}

	public int getCurCluster() {
		return curCluster;
	}

	public int getOtherCluster() {
		return otherCluster;
	}

	public int getClusterSize() {
		return volume.getClusterSize();
	}

	/**
	 * ディレクトリのロックを解放する
	 */
	@Override
	public void release() {
		lock.release();
	}

	/**
	 * cached クラスタ情報を格納するクラス
	 */
	private class CachedCluster {
		/**
		 * Cluster number and its successor as read from the FAT when the record was made.
		 */
		public int cluster;			// クラスタ番号
		public int nextCluster;		// 次のクラスタ番号
		/** クラスタデータ */
		public byte[] data;

		public CachedCluster(int cluster, int nextCluster, ByteSlice data, int len) {
			this.cluster = cluster;
			this.nextCluster = nextCluster;
			// The cache holds its own copy, so changes to window reach it only through flushClusters.
			this.data = new byte[len];
			ByteUtils.copyFrom(this.data, data, len);
		}
	}

	/**
	 * 指定ファイルは既に直前に開かれているか？
	 * すでに開かれている場合、既存の情報を返す。
	 *
	 * @param file 開くディレクトリのエントリ
	 * @return 既に開かれているファイルの場合、既存のFatDirectory
	 * 　　　　開かれていいない場合、新規に開いたFatDirectory
	 */
	@Override
	public Result openNode(FileMetadata file) {
        // Opens a child of this directory. If the entry's name matches the last child opened,
        // ignoring case, the cached object is returned without rereading. Otherwise a new
        // FatDirectory, with its own cluster cache, is opened and becomes the cached child.
        FatDirectory childDir = null;
		DirEntry entry = (DirEntry) file;

		if (entry == null) {
			return new Result(3);
		}

        // The comparison ignores case and reuses the last child opened. A failed open is not
        // cached, so the same name is read again.
        if (entry.name.equalsIgnoreCase(cachedName)) { // 前回のファイルと同じか？
            Result result = new Result(0);
            result.setFileSystem(cachedDir);
            return result;
        }

        childDir = new FatDirectory(volume);

		Result retval = childDir.openEntry(entry);
		if (!retval.isOk()) {
			// A failed open attaches null, and cachedDir becomes null as well.
			childDir = null;
		}
		retval.setFileSystem(childDir);

        cachedDir = childDir;
        cachedName    = retval.isOk() ? entry.name : null;

		return retval;

    }

	/**
	 * 指定した名前の子ディレクトリを開く
	 * @param path 開くディレクトリの名前
	 * @return 操作結果のResultクラスインスタンス
	 */
	@Override
	public Result openPath(String path) {

		if (path == null) {
			return new Result(3);
		}

        // Checked before the lookup, so a repeated open skips findEntry; a name not found reaches
        // openNode as null and gives 3.
        if (path.equalsIgnoreCase(cachedName)) { // 前回のファイルと同じか？
            Result result = new Result(0);
            result.setFileSystem(cachedDir);
            return result;
        }

		DirEntry entry = findEntry(path);
		return openNode(entry);
	}

	// ファイル開く
	@Override
	public Result openStream(FileMetadata file) {
		// Resolves the argument to this directory's own entry. Directories and volume labels are
		// refused with 8.
		DirEntry entry = findSame((DirEntry) file);
		if (entry == null) {
			return new Result(3);
		}
		if (entry.directory || entry.volumeLabel) {
			return new Result(8);
		}

		ChainFileReader reader = new ChainFileReader();

		Result retval = reader.open(this, entry);

		// The reader is attached only when open succeeded.
		retval.setStream((retval.isOk()) ? reader : null);
		return retval;
	}

	public FatVolume getVolume() {
		return volume;
	}

    @Override
    public DirEntry getRoot() {
        // Returns the first entry of this directory, not the volume root; it is null when the
        // directory is empty.
        return head;
    }

    @Override
    public DirEntry nextSibling(FileMetadata entry) {
        if (entry != null) {
            return ((DirEntry) entry).next;
        } else {
            return null;
        }
    }

    // The view reads from window, which for an opened root is the volume's root buffer.
    public DirectoryEntryView getEntryBytes(int index) {
		return new DirectoryEntryView(window, index);
	}

    @Override
    @SneakyThrows
    public void acquire() {
        // SneakyThrows lets an InterruptedException from acquire escape without being declared.
        lock.acquire();
    }

}
