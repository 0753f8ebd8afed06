/*
 * Exposes an NTFS volume on a MediaDrive through an ntfs3g object that does the file system work.
 * open creates that object, mounts it with a DiskListener, sets state 5 and loads the root
 * NtfsDirectory at path "/". Each NtfsDirectory lists its path through ntfs3g and stats each child
 * by its full path. openNode and openPath build child directories, caching the last one, and
 * openStream opens an NtfsFileStream on a child path. Directory access can be serialized through
 * acquire and release, and releaseResources unmounts before the superclass releases the rest.
 */
package jp.co.calvero.filesystem;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class NtfsVolume extends CachedReader {
	//
	// Local classes
	//
	public class DiskListener implements jp.co.calvero.filesystem.Callbacks {
		/**
		 * Uses the enclosing volume's source, so a listener can only be built inside an
		 * NtfsVolume.
		 */
		public DiskListener() {
			source.createAccessor();
		}
	}
	
	public class NtfsFileStream implements SeekableStream {
		public long length() {
			// TODO: 未実装
			entry.getSize();
			throw null;
		}
		
		public void seek(long position) {
			// TODO: 未実装
			entry.getSize();
			throw null;
		}
		
		public long position() {
			return position;
		}
		
		/**
		 * With no live handle the stream just drops its references; an IOException from the size
		 * query is printed and ends close.
		 */
		public void close() {
			try {
				if (!hasHandle()) {
					handle = null;
					directory = null;
					entry = null;
					return;
				}
				handle.getSize();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// TODO: 未実装
			throw null;
		}
		
		/**
		 * Opens the file at the directory's child path for the entry name, such as "/DOCS/a.txt",
		 * and rewinds to 0. An IOException gives code 3 with no stream.
		 */
		public Result open(NtfsDirectory directory, NtfsEntry entry) {
			this.directory = directory;
			directory.getVolume();
			this.entry = entry;
			
			try {
				handle = ntfs.openFile(directory.childPath(entry.getName()));
				position = 0;
				
				// The anonymous Result subclass sets this stream on the Result as it is built.
				return new Result(0) {{
					setStream(NtfsFileStream.this);
				}};
			} catch (IOException e) {
				e.printStackTrace();
				return new Result(3);
			}
		}
		
		public Result read(byte[] buffer, int offset, int length) {
			if (hasHandle()) {
				// TODO: 未実装
				entry.getSize();
				throw null;
			}
			// Without a live handle, read returns code 6, the same code DiscStream uses for a
			// closed stream.
			return new Result(6);
		}
		
		private boolean hasHandle() {
			// A handle counts as live only when it is present and its handle field is nonzero.
			return (handle == null) ? false : (handle.handle != 0);
		}
		
		private NtfsDirectory directory;
		private NtfsEntry entry;
		private jp.co.calvero.filesystem.FileHandle handle;
		
		private long position;
	}
	
	public class NtfsEntry implements FileMetadata {
		public NtfsEntry(String name, jp.co.calvero.filesystem.FileStat stat) {
			this.name = name;
			this.stat = stat;
		}
		
		public long getSize() {
			// TODO: 未実装
			stat.getSize();
			throw null;
		}
		
		/**
		 * An entry without stat, such as the root entry that open creates, counts as a directory.
		 */
		public boolean isDirectory() {
			if (stat != null) {
				// TODO: 未実装
				stat.isDirectory();
				throw null;
			}
			
			return true;
		}
		
		public boolean isReadOnly() {
			return false;
		}
		
		/**
		 * Drops name, stat and link so releaseEntries can take the list apart.
		 */
		public void clear() {
			name = null;
			stat = null;
			next = null;
		}
		
		public String getName() {
			return name;
		}
		
		protected NtfsEntry next;
		
		private String name;
		private jp.co.calvero.filesystem.FileStat stat;
	}
	
	public class NtfsDirectory implements FileSystem {
		public NtfsDirectory(NtfsVolume volume, NtfsDirectory parent) {
			this.volume = volume;
			this.parent = parent;
			
			path = null;
			entry = null;
			lastEntry = null;
			firstEntry = null;
			
			// The semaphore has one permit, so acquire blocks while another caller holds the
			// directory.
			lock = new Semaphore(1);
		}
		
		private void releaseEntries() {
			NtfsEntry r = firstEntry;
			
			while (r != null) {
				// next is read before clear nulls it.
				NtfsEntry u = r.next;
				
				r.clear();
				r = u;
			}
			
			firstEntry = null;
			lastEntry = null;
		}
		
		/**
		 * Works like FileTree.openNode. A case-insensitive match on the last opened name returns
		 * the cached child; otherwise a new child directory is loaded and cached, with a null
		 * child and a cleared name on failure.
		 */
		public Result openNode(FileMetadata o) {
			NtfsEntry entry = (NtfsEntry) o;
			if (entry == null) return new Result(3);
			if (!entry.isDirectory()) return new Result(8);
			
			if (entry.name.equalsIgnoreCase(lastName)) {
				Result r = new Result(0);
				r.setFileSystem(lastChild);
				return r;
			}
			
			NtfsDirectory directory = new NtfsDirectory(volume, this);
			Result r = directory.load(entry);
			if (!r.isOk()) directory = null;
			
			r.setFileSystem(directory);
			lastChild = directory;
			lastName = r.isOk() ? entry.name : null;
			
			return r;
		}
		
		public void acquire() {
			try {
				lock.acquire();
			} catch (InterruptedException e) {
				// rethrow throws the InterruptedException unchecked; its RuntimeException return
				// type only lets this line compile as a throw.
				throw rethrow(e);
			}
		}
		
		public Result openPath(String name) {
			if (name == null) return new Result(3);
			
			if (name.equalsIgnoreCase(lastName)) {
				Result r = new Result(0);
				r.setFileSystem(lastChild);
				return r;
			}
			
			return openNode(findEntry(name));
		}
		
		public Result openStream(FileMetadata o) {
			// o must belong to this directory's list, matched by identity, or the result is code
			// 3; directories give code 8.
			NtfsEntry entry = containsEntry((NtfsEntry) o);
			if (entry == null) return new Result(3);
			if (entry.isDirectory()) return new Result(8);
			
			NtfsFileStream stream = new NtfsFileStream();
			Result r = stream.open(this, entry);
			// Sets the stream again on success; on failure r carries open's code and no stream.
			if (r.isOk()) r.setStream(stream);
			
			return r;
		}
		
		/**
		 * Gives back the permit taken by acquire, so the two calls must pair.
		 */
		public void release() {
			lock.release();
		}
		
		//
		// Public methods
		//
		public void clear() {
			releaseEntries();
		}
		
		public NtfsVolume getVolume() {
			return volume;
		}
		
		public String getPath() {
			return path;
		}
		
		public String childPath(String name) {
			StringBuilder sb = new StringBuilder();
			
			// The root adds an empty prefix, so its children read "/name" rather than "//name";
			// from "/DOCS", "a.txt" gives "/DOCS/a.txt".
			sb.append(isRoot() ? "" : path);
			sb.append("/");
			sb.append(name);
			
			return sb.toString();
		}
		
		//
		// FileSystem methods
		//
		public NtfsEntry getRoot() {
			return firstEntry;
		}
		
		public NtfsEntry nextSibling(FileMetadata o) {
			if (o != null) return ((NtfsEntry) o).next;
			
			return null;
		}
		
		//
		// Properties
		//
		public boolean isRoot() {
			return parent == null;
		}
		
		public Result load(NtfsEntry entry) {
			if (entry == null) return new Result(3);
			
			// Clearing drops any entries from an earlier load.
			clear();
			
			this.entry = entry;
			
			boolean isRoot = isRoot();
			// Children of the root get "/" + name and deeper directories get parent path + "/" +
			// name, so root, DOCS, X yields "/DOCS" and then "/DOCS/X".
			String path = (isRoot) ? "/" :
				(((parent.isRoot()) ? "" : parent.getPath()) + "/" + this.entry.getName());
			
			this.path = path;
			
			try {
				String[] files = ntfs.listDirectory(path);
				// A null listing is treated like a read error and gives code 10.
				if (files == null) throw new IOException();
				
				for (String file : files) {
					// The . and .. links are skipped, as are names whose stat returns null.
					if (file.equalsIgnoreCase(".")) continue;
					if (file.equalsIgnoreCase("..")) continue;
					
					String absName = childPath(file);
					jp.co.calvero.filesystem.FileStat stat = ntfs.stat(absName);
					if (stat == null) continue;
					
					// TODO: 未実装
					stat.isDirectory();
					throw null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				return new Result(10);
			}
			
			return new Result(0);
		}
		
		/**
		 * Returns the first case-insensitive match, or null; name must not be null.
		 */
		protected NtfsEntry findEntry(String name) {
			NtfsEntry r = firstEntry;
			
			while (r != null) {
				if (name.equalsIgnoreCase(r.name)) break;
				r = r.next;
			}
			
			return r;
		}
		
		protected NtfsEntry containsEntry(NtfsEntry entry) {
			NtfsEntry r = firstEntry;
			
			while (r != null) {
				if (entry == r) break;
				r = r.next;
			}
			
			return r;
		}
		
		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
		
		private NtfsVolume volume;
		private NtfsDirectory parent;
		
		private NtfsDirectory lastChild;
		private String lastName;
		
		private String path;
		private NtfsEntry entry;
		private NtfsEntry firstEntry, lastEntry;
		
		private Semaphore lock;
	}
	
	//
	// Constructors
	//
	public NtfsVolume(MediaDrive drive) {
		super(drive);
	}
	
	public NtfsVolume(MediaDrive drive, long sectorOffset, long deviceIndex) {
		super(drive, sectorOffset, deviceIndex);
	}
	
	//
	// Private fields
	//
	private NtfsDirectory rootDir;
	/**
	 * Created by open; every directory and stream of this volume calls through it.
	 */
	private ntfs3g ntfs;
	/**
	 * Cached file system statistics, filled on first use by refresh.
	 */
	private jp.co.calvero.filesystem.StatFs statFs = null;
	
	//
	// Public methods
	//
	public NtfsDirectory getFileSystem() {
		return rootDir;
	}
	
	public Result open() {
		ntfs = new ntfs3g();
		
		// A failed mount returns code 16 and leaves rootDir unset.
		if (!ntfs.mount(new DiskListener())) {
			return new Result(16);
		}
		
		state = 5;
		
		rootDir = new NtfsDirectory(this, null);
		rootDir.load(new NtfsEntry("/", null));
		
		return new Result(0);
	}
	
	public void releaseResources() {
		try {
			// An unmount failure is printed, and the superclass still releases its resources.
			ntfs.unmount();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		super.releaseResources();
	}
	
	public int getClusterSize() {
		// Loads statistics at most once unless forced; when none are available the result is 0.
		refresh(false);
		
		if (statFs != null) {
			// TODO: 未実装
			statFs.getTotalClusters();
			throw null;
		}
		
		return 0;
	}
	
	//
	// CachedReader
	//
	public Result flush() {
		return new Result(0);
	}
	
	private void refresh(boolean force) {
		// Queries only when nothing is cached or force is set; an IOException leaves the previous
		// value, which may be null.
		if (statFs == null || force) {
			try {
				statFs = ntfs.statFilesystem();
			} catch (IOException e) {}
		}
	}
}
