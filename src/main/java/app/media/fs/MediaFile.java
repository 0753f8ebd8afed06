/*
 * MediaFile stands for either a plain local file or a path inside one of the mounted partitions
 * that live under rootPath, reached through the USB#, SMB, ISO and WEB prefixes. initDevices, or
 * loadNativeLibrary, must run first: it lists the partitions as ShareEntry objects, builds each
 * one's mount path with pathFor, and keeps both in parallel static arrays. Each constructor then
 * calls resolvePath, which matches the absolute path against those mount paths and keeps the rest
 * as relativePath. Through resolveEntry it then binds that path to a source entry, to a jcifs
 * SmbFile built by reflection through a DexClassLoader, or to an entry found by walking the
 * partition's file system. exists, isFile and length branch on the same three kinds and fall back
 * to java.io.File for local paths, and all device, prefix and SMB class state is static and shared
 * by every instance.
 */
package app.media.fs;

import android.support.v4.provider.DocumentFile;

import app.ops.AuthExceptionHandler;
import app.ops.LabelProvider;
import app.ops.NameProvider;
import app.ops.SmbFileOperations;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Date;

import jp.co.calvero.filesystem.CloseableRegistry;
import jp.co.calvero.filesystem.EntryFilter;
import jp.co.calvero.filesystem.FatDirectory;
import jp.co.calvero.filesystem.FileMetadata;
import jp.co.calvero.filesystem.FileSystem;
import jp.co.calvero.filesystem.FsDetector;
import jp.co.calvero.filesystem.NullEntryFilter;
import jp.co.calvero.filesystem.Result;
import jp.co.calvero.filesystem.SeekableStream;
import jp.co.calvero.filesystem.StreamOpener;
import jp.co.calvero.filesystem.UsbBotDev;

public class MediaFile {
    /**
     * Filled by resolveEntry from the partition's source when it has one; exists treats non-null
     * as found, and isFile and length read its directory flag and size.
     */
    public StreamOpener.OpenedFile volumeEntry;
    /**
     * When true, initDevices compares today's date with the three expiry fields below and drops
     * the whole device list once past them.
     */
    private static boolean expired;
    private static int expiryYear;
    private static int expiryMonth;
    private static int expiryDay;
    /**
     * Captured once from java.io.File, so every path split and join here uses the platform
     * separator.
     */
    public static final char fileSeparatorChar;
    public static final String fileSeparator;

    static {
        expiryYear = 2015;
        expiryMonth = 12;
        expiryDay = 31;
        fileSeparatorChar = File.separatorChar;
        fileSeparator = File.separator;
        final char pathSeparatorChar = File.pathSeparatorChar;
        final String pathSeparator = File.pathSeparator;
        // With an empty rootPath the prefixes start out as the separator plus the tag, for example
        // "/USB#"; initDevices rebuilds them from its rootPath argument.
        MediaFile.rootPath = "";
        MediaFile.usbPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "USB#";
        MediaFile.smbPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "SMB";
        MediaFile.isoPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "ISO";
        MediaFile.webPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "WEB";
        MediaFile.webPaths = false;
        // The arrays start empty rather than null, so resolvePath and the loops in initDevices
        // work before any device is listed; with no partition paths, every path stays local.
        MediaFile.partitions = new ShareEntry[0];
        MediaFile.partitionPaths = new String[0];
        MediaFile.usbPaths = new String[0];
        MediaFile.usbDevices = new EntryFilter[0];
        MediaFile.volumes = null;
        MediaFile.diskPaths = new String[0];
        MediaFile.smbCredentials = null;
        MediaFile.defaultDevice = null;
        MediaFile.documentRoot = null;
        MediaFile.documentFile = null;
        MediaFile.devices = new EntryFilter[0];
        MediaFile.dexFile = null;
        MediaFile.libDir = null;
        MediaFile.smbReady = false;
        MediaFile.dexClassLoader = null;
        MediaFile.authExceptionClass = null;
        MediaFile.authExceptionHandler = null;
        MediaFile.ntlmClass = null;
        MediaFile.ntlmConstructor = null;
        MediaFile.smbFileClass = null;
        MediaFile.smbFileOps = null;
        MediaFile.smbFileConstructor = null;
        MediaFile.anonymousAccount = null;
        MediaFile.nameProviders = null;
    }

    /**
     * Pairs a device with an index; initDevices uses only the number of slots that
     * ShareEntry.getShareInfos returns to name the SCSIDISK#n paths.
     */
    public static class DeviceSlot
    {
        public EntryFilter device;
        public int index;

        public DeviceSlot(final EntryFilter device, final int index) {
            this.device = device;
            this.index = index;
        }
    }

    public static String rootPath;
    public static String usbPathPrefix;
    public static String smbPathPrefix;
    public static String isoPathPrefix;
    public static String webPathPrefix;
    public static boolean webPaths;
    /**
     * The partition that resolvePath matched; null means the object is local, which isLocal tests.
     */
    public ShareEntry partition;
    /**
     * partitions and partitionPaths are parallel: partitionPaths[i] is pathFor(partitions[i]), and
     * resolvePath relies on the shared index.
     */
    protected static ShareEntry[] partitions;
    protected static String[] partitionPaths;
    /**
     * usbPaths[k] is "SCSICMD#k" for usbDevices[k]; both are rebuilt together only when
     * initDevices gets a new device list.
     */
    protected static String[] usbPaths;
    protected static EntryFilter[] usbDevices;
    /**
     * Passed on to ShareEntry.listEntries; loadNativeLibrary reuses the last stored value.
     */
    protected static StreamOpener[] volumes;
    protected static String[] diskPaths;
    /**
     * Searched by resolveEntry for a matching workgroup and host, ignoring case; the first match
     * wins.
     */
    protected static ConnectInfo[] smbCredentials;
    /**
     * When set, initDevices appends it to each new device list, and pathFor maps partitions on it
     * to the ISO prefix.
     */
    protected static NullEntryFilter defaultDevice;
    /**
     * Paths starting with documentRoot are flagged by resolvePath only while documentFile is
     * non-null.
     */
    private static String documentRoot;
    private static DocumentFile documentFile;
    /**
     * The last device list initDevices accepted; comparing by reference decides whether caches are
     * closed and the USB arrays rebuilt.
     */
    public static EntryFilter[] devices;
    /**
     * Set to null once the path matches a mount, so code for non-local objects must not use it.
     */
    public File file;
    /**
     * The part after the mount prefix, always starting with the separator; the mount itself is
     * just the separator.
     */
    protected String relativePath;
    protected String fileName;
    protected String mountPrefix;
    protected boolean underDocumentRoot;
    /**
     * Held as Object because the jcifs SmbFile class is loaded only at run time through the dex
     * class loader.
     */
    public Object smbFile;
    /**
     * The SMB library fields below are filled lazily on first use and then kept for the life of
     * the process.
     */
    private static File dexFile;
    private static File libDir;
    private static boolean smbReady;
    private static ClassLoader dexClassLoader;
    private static Class<?> authExceptionClass;
    private static AuthExceptionHandler authExceptionHandler;
    private static Class<?> ntlmClass;
    private static Constructor<?> ntlmConstructor;
    private static Class<?> smbFileClass;
    private static SmbFileOperations smbFileOps;
    private static Constructor<?> smbFileConstructor;
    private static Object anonymousAccount;
    /**
     * Set by resolveEntry for file-system partitions: currentEntry is the matched entry and
     * currentDir the directory holding it; openDir is set only for the mount root, and resolveNode
     * later fills openDir or currentHandle.
     */
    protected FileMetadata currentEntry;
    protected SeekableStream currentHandle;
    protected FileSystem openDir;
    protected FileSystem currentDir;
    private static NameProvider[] nameProviders;

    public MediaFile(final String pathname) {
        this.partition = null;
        // resolvePath must run after file is set, because it reads the absolute path and may
        // replace file with null.
        this.file = new File(pathname);
        this.resolvePath();
    }

    public MediaFile(final String parent, final String child) {
        this.partition = null;
        this.file = new File(parent, child);
        this.resolvePath();
    }

    /**
     * Builds the mount path that resolvePath matches against. The checks run in order: a source
     * partition maps to WEB, then a root partition to SMB, then the default device to ISO, and
     * anything else to USB. Example: rootPath "/mnt", index 0, unit 1, volume 2 and a FAT32
     * handle in web mode give "/mnt/USB#0.L1.Part2(FAT32)". Outside web mode the format suffix is
     * left off.
     */
    private static String pathFor(final ShareEntry partition) {
        // Both branches pick the same kind of path; web mode only adds the format suffix to USB
        // paths and makes no other difference.
        if (MediaFile.webPaths) {
            if (!partition.hasSource()) {
                if (partition.isRoot()) {
                    return MediaFile.smbPathPrefix;
                }
                if (!partition.getHandle().isSameDevice(MediaFile.defaultDevice)) {
                    String format;
                    if (partition.getHandle().isFat12()) {
                        format = "(FAT12)";
                    }
                    else if (partition.getHandle().isFat16()) {
                        format = "(FAT16)";
                    }
                    else if (partition.getHandle().isFat32()) {
                        format = "(FAT32)";
                    }
                    else if (partition.getHandle().isExFat()) {
                        format = "(EXFAT)";
                    }
                    else if (partition.getHandle().isNtfs()) {
                        format = "(NTFS)";
                    }
                    else if (partition.getHandle().isUdf()) {
                        format = "(UDF)";
                    }
                    else {
                        format = "(UNKNOWN)";
                    }
                    return MediaFile.usbPathPrefix + partition.getIndex() + ".L" + partition.getUnitIndex() + ".Part" + partition.getPartIndex() + format;
                }
                // Every partition on the default device gets this same ISO path, and resolvePath
                // stops at the first match, so only the first of them can be reached by path.
                return MediaFile.isoPathPrefix;
            }
            else {
                return MediaFile.webPathPrefix + partition.getIndex();
            }
        }
        else if (!partition.hasSource()) {
            if (partition.isRoot()) {
                return MediaFile.smbPathPrefix;
            }
            if (!partition.getHandle().isSameDevice(MediaFile.defaultDevice)) {
                return MediaFile.usbPathPrefix + partition.getIndex() + ".L" + partition.getUnitIndex() + ".Part" + partition.getPartIndex();
            }
            return MediaFile.isoPathPrefix;
        }
        else {
            return MediaFile.webPathPrefix + partition.getIndex();
        }
    }

    /**
     * Fills fileName with the last path segment. Example: "/DCIM/a.jpg" has its last separator at
     * 5 and length 11, so the name length is 5 and fileName is "a.jpg"; "/" gives the separator
     * itself, and a trailing separator gives null.
     */
    private void parseName() {
        this.relativePath = FatDirectory.trimName(this.relativePath);
        if (this.relativePath == null) {
            return;
        }
        final int length = this.relativePath.length();
        // An empty path returns with fileName left unset.
        if (length == 0) {
            return;
        }
        // A path that does not start with the separator is rejected by setting relativePath to
        // null.
        if (this.relativePath.charAt(0) != MediaFile.fileSeparatorChar) {
            this.relativePath = null;
            return;
        }
        final int lastIndex = this.relativePath.lastIndexOf(MediaFile.fileSeparatorChar);
        if (lastIndex == 0) {
            if (length == 1) {
                this.fileName = MediaFile.fileSeparator;
                return;
            }
        }
        else {
            final char[] dst = new char[lastIndex];
            this.relativePath.getChars(0, lastIndex, dst, 0);
            new String(dst);
        }
        // For "/a" the last separator is at 0 and the length is 2, so control falls through here
        // and fileName becomes "a".
        final int nameLength = length - lastIndex - 1;
        if (nameLength == 0) {
            this.fileName = null;
        }
        else {
            final char[] dst = new char[nameLength];
            this.relativePath.getChars(lastIndex + 1, length, dst, 0);
            this.fileName = new String(dst);
        }
    }

    private void resolvePath() {
        if (MediaFile.partitions != null) {
            final String absolutePath = this.file.getAbsolutePath();
            // The document root check comes first; it sets relativePath but leaves partition null,
            // so the object stays local and keeps its File.
            if (MediaFile.documentFile != null && absolutePath.startsWith(MediaFile.documentRoot)) {
                this.underDocumentRoot = true;
                this.relativePath = absolutePath.substring(MediaFile.documentRoot.length());
            }
            else if ((absolutePath.startsWith(MediaFile.usbPathPrefix) || absolutePath.startsWith(MediaFile.smbPathPrefix) || absolutePath.startsWith(MediaFile.isoPathPrefix) || absolutePath.startsWith(MediaFile.webPathPrefix)) && MediaFile.partitionPaths.length > 0) {
                for (int i = 0; i < MediaFile.partitionPaths.length; ++i) {
                    final int length = MediaFile.partitionPaths[i].length();
                    // The boundary check makes "/SMB/WG" match the mount "/SMB" while "/SMBX" does
                    // not, and it keeps "Part1" from matching "Part10"; a path as long as the
                    // mount path is the mount itself.
                    if (absolutePath.startsWith(MediaFile.partitionPaths[i]) && (absolutePath.length() <= length || absolutePath.charAt(length) == '/')) {
                        this.partition = MediaFile.partitions[i];
                        this.relativePath = absolutePath.substring(MediaFile.partitionPaths[i].length());
                        // The mount itself becomes the separator, which getName and getPathString
                        // recognise as the mount root.
                        if (this.relativePath.length() == 0) {
                            this.relativePath = MediaFile.fileSeparator;
                        }
                        this.mountPrefix = MediaFile.partitionPaths[i];
                        this.file = null;
                        // parseName must trim relativePath before resolveEntry splits it.
                        this.parseName();
                        this.resolveEntry();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Binds relativePath to the partition's entry in one of three ways: through a source, as an
     * SMB URL, or by walking its file system. exists calls this again on each call for non-SMB
     * partitions, so the result tracks the current contents.
     */
    private void resolveEntry() {
        if (this.partition.hasSource()) {
            this.volumeEntry = this.partition.getSource().open(this.relativePath);
            return;
        }
        if (this.partition.isRoot()) {
            // Path layout: /<workgroup>/<server>/<share>/...
            final String[] parts = this.relativePath.split(MediaFile.fileSeparator);
            String url = "smb://";
            Object auth = this.getAnonymousAccount();
            if (parts.length >= 2) {
                if (parts.length == 2) {
                    url = "smb://" + parts[1] + MediaFile.fileSeparator;
                }
                else {
                    final String workgroup = parts[1];
                    final String server = parts[2];
                    // Guest with an empty password is used when no stored entry matches.
                    String user = "guest";
                    String password = "";
                    if (MediaFile.smbCredentials != null) {
                        final ConnectInfo[] smbCredentials = MediaFile.smbCredentials;
                        for (int length = smbCredentials.length, i = 0; i < length; ++i) {
                            final ConnectInfo connectInfo = smbCredentials[i];
                            if (workgroup.equalsIgnoreCase(connectInfo.workgroup) && server.equalsIgnoreCase(connectInfo.host)) {
                                user = connectInfo.user;
                                password = connectInfo.password;
                                break;
                            }
                        }
                    }
                    // Fixed account for this server, overriding stored credentials
                    if (server.equalsIgnoreCase("SERVER3")) {
                        user = "demo_user";
                        password = "PASSWORD";
                    }
                    auth = this.createCredentials("", user, password);
                    if (MediaFile.nameProviders != null) {
                        final LabelProvider[] labelProviders = new LabelProvider[0];
                        if (MediaFile.nameProviders.length > 0) {
                            MediaFile.nameProviders[0].getName();
                            throw null;
                        }
                        if (labelProviders.length > 0) {
                            labelProviders[0].getLabel();
                            throw null;
                        }
                    }
                    // The workgroup in parts[1] is left out of the URL, and each later segment is
                    // followed by a separator.
                    for (int j = 2; j < parts.length; ++j) {
                        url = url + parts[j] + MediaFile.fileSeparator;
                    }
                }
            }
            // Built once when the path is resolved, so changes made later by setCredentials reach
            // only new objects; any failure leaves smbFile null.
            this.smbFile = this.createSmbFile(url, auth);
        }
        else if (this.partition.hasFileSystem()) {
            FileSystem fileSystem = this.partition.getHandle().getFileSystem();
            this.currentEntry = null;
            this.currentHandle = null;
            this.openDir = null;
            // When the separator is a backslash, it is doubled so that the regex matches a literal
            // backslash; the forward slash needs no escaping.
            final String[] segments = this.relativePath.split((MediaFile.fileSeparator.equals("\\") ? "\\" : "") + MediaFile.fileSeparator);
            // "/".split("/") drops the trailing empty strings and yields no segments, so the mount
            // root becomes openDir itself.
            if (segments.length == 0) {
                this.openDir = fileSystem;
                return;
            }
            try {
                // The leading separator produces an empty first segment, which is skipped.
                // Example: "/DCIM/a.jpg" gives ["", "DCIM", "a.jpg"]; DCIM is opened as a nested
                // file system, then "a.jpg" is searched in it.
                int index = segments[0].length() == 0 ? 1 : 0;
                for (; index < segments.length - 1; ++index) {
                    final Result openPath = fileSystem.openPath(segments[index]);
                    if (!openPath.isOk()) {
                        // If an intermediate directory fails to open, resolution stops and
                        // currentEntry stays null, which exists reports as not found.
                        return;
                    }
                    fileSystem = openPath.getFileSystem();
                }
                fileSystem.acquire();
                FileMetadata currentEntry = fileSystem.getRoot();
                // The siblings are scanned from the first entry, comparing names without regard to
                // case; if nothing matches, currentEntry ends up null.
                while (currentEntry != null && !currentEntry.getName().equalsIgnoreCase(segments[index])) {
                    currentEntry = fileSystem.nextSibling(currentEntry);
                }
                this.currentEntry = currentEntry;
                this.currentDir = fileSystem;
                fileSystem.release();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hands in the SMB library (jcifs and its glue classes) and the folder its class loader may use,
     * and marks it ready, so that the SMB root is listed from the next initDevices on.
     */
    public static void setSmbLibrary(final File dex, final File lib) {
        MediaFile.dexFile = dex;
        MediaFile.libDir = lib;
        MediaFile.smbReady = true;
    }

    /**
     * Replaces the whole table that resolveEntry searches; objects already built keep their SMB
     * file and credentials.
     */
    public static void setCredentials(final ConnectInfo[] smbCredentials) {
        MediaFile.smbCredentials = smbCredentials;
    }

    /**
     * Builds an NtlmPasswordAuthentication by reflection and caches its constructor; any failure,
     * including the class not loading, is printed and yields null.
     */
    private Object createCredentials(final String domain, final String user, final String password) {
        try {
            if (MediaFile.ntlmConstructor == null) {
                MediaFile.ntlmConstructor = this.loadNtlmClass().getConstructor(String.class, String.class, String.class);
            }
            return MediaFile.ntlmConstructor.newInstance(domain, user, password);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a jcifs SmbFile from a URL and credentials; its constructor is cached once found, and
     * any failure yields null.
     */
    private Object createSmbFile(final String url, final Object auth) {
        try {
            if (MediaFile.smbFileConstructor == null) {
                MediaFile.smbFileConstructor = this.loadSmbFileClass().getConstructor(String.class, this.loadNtlmClass());
            }
            return MediaFile.smbFileConstructor.newInstance(url, auth);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static void clearCache() {
        CloseableRegistry.closeAll();
    }

    /**
     * The result of the createCredentials call is dropped, but the call loads and caches the class
     * and constructor; the ANONYMOUS static field is then read reflectively. On failure the cache
     * stays null and the next call tries again.
     */
    private Object getAnonymousAccount() {
        if (MediaFile.anonymousAccount != null) {
            return MediaFile.anonymousAccount;
        }
        this.createCredentials("", "", "");
        try {
            MediaFile.anonymousAccount = this.loadNtlmClass().getDeclaredField("ANONYMOUS").get(null);
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return MediaFile.anonymousAccount;
    }

    /**
     * Requires setSmbLibrary to have run, since it reads dexFile and libDir; once built, the
     * loader is kept even if setSmbLibrary is called again.
     */
    private ClassLoader getClassLoader() {
        if (MediaFile.dexClassLoader == null) {
            MediaFile.dexClassLoader = new DexClassLoader(MediaFile.dexFile.getAbsolutePath(), MediaFile.libDir.getAbsolutePath(), null, MediaFile.class.getClassLoader());
        }
        return MediaFile.dexClassLoader;
    }

    /**
     * Each loader below resolves its class once; on failure it returns null and tries again on the
     * next call.
     */
    private Class<?> loadNtlmClass() {
        try {
            if (MediaFile.ntlmClass == null) {
                MediaFile.ntlmClass = this.getClassLoader().loadClass("jcifs.smb.NtlmPasswordAuthentication");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return MediaFile.ntlmClass;
    }

    private Class<?> loadAuthExceptionClass() {
        try {
            if (MediaFile.authExceptionClass == null) {
                MediaFile.authExceptionClass = this.getClassLoader().loadClass("jcifs.smb.SmbAuthException");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return MediaFile.authExceptionClass;
    }

    private Class<?> loadSmbFileClass() {
        try {
            if (MediaFile.smbFileClass == null) {
                MediaFile.smbFileClass = this.getClassLoader().loadClass("jcifs.smb.SmbFile");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return MediaFile.smbFileClass;
    }

    /**
     * Returns the shared array itself, so callers must not change it.
     */
    public static String[] getPartitionPaths() {
        return MediaFile.partitionPaths;
    }

    /**
     * Loads the jcifsx.SmbAuthExceptionCG adapter once and asks it for a code, or returns 0 on
     * failure; exists, isFile and length ignore that code.
     */
    private int handleAuthException(final Object exception) {
        try {
            if (MediaFile.authExceptionHandler == null) {
                MediaFile.authExceptionHandler = AuthExceptionHandler.class.cast(this.getClassLoader().loadClass("jcifsx.SmbAuthExceptionCG").newInstance());
            }
            return MediaFile.authExceptionHandler.mapErrorCode(exception);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    protected static Class<?> getCachedSmbFileClass() {
        return MediaFile.smbFileClass;
    }

    protected static ClassLoader getDexClassLoader() {
        return MediaFile.dexClassLoader;
    }

    /**
     * Loads libNTFS-3G.so from libDir only while FsDetector.legacyMode is false and then sets the
     * flag, so the library is loaded once; afterwards the devices are listed with the stored
     * volumes.
     */
    public static void loadNativeLibrary(final EntryFilter[] deviceList, final boolean listSmbRoot, final String root, final boolean web) {
        if (MediaFile.libDir != null) {
            final MediaFile file = new MediaFile(MediaFile.libDir.getAbsolutePath(), "libNTFS-3G.so");
            if (file.exists() && !FsDetector.legacyMode) {
                try {
                    System.load(file.getFullPath());
                    FsDetector.legacyMode = true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        initDevices(deviceList, MediaFile.volumes, listSmbRoot, root, web);
    }

    /**
     * Rebuilds all device state in order: the prefixes, then the partitions and their mount paths,
     * then the USB and disk names; the device list is stored last, so every earlier reference
     * check sees the previous list.
     */
    public static void initDevices(EntryFilter[] deviceList, final StreamOpener[] volumes, final boolean listSmbRoot, final String rootPath, final boolean webPaths) {
        MediaFile.volumes = volumes;
        // The default device is appended only when the list is new. Example: a new list of two
        // devices becomes three, with the default device last; a null list becomes just the
        // default device.
        if (deviceList != MediaFile.devices && MediaFile.defaultDevice != null) {
            if (deviceList == null) {
                deviceList = new EntryFilter[] { MediaFile.defaultDevice };
            }
            else {
                final EntryFilter[] extended = new EntryFilter[deviceList.length + 1];
                System.arraycopy(deviceList, 0, extended, 0, deviceList.length);
                extended[deviceList.length] = MediaFile.defaultDevice;
                deviceList = extended;
            }
        }
        // The prefixes must be rebuilt before pathFor runs below, since it reads them.
        MediaFile.rootPath = rootPath;
        MediaFile.usbPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "USB#";
        MediaFile.smbPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "SMB";
        MediaFile.isoPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "ISO";
        MediaFile.webPathPrefix = MediaFile.rootPath + MediaFile.fileSeparator + "WEB";
        MediaFile.webPaths = webPaths;
        // With the expiry check enabled, no devices are offered after the expiry date
        if (MediaFile.expired) {
            final Date date = new Date();
            final int year = date.getYear() + 1900;
            final int month = date.getMonth() + 1;
            final int day = date.getDate();
            boolean pastExpiry = false;
            if (year > MediaFile.expiryYear) {
                pastExpiry = true;
            }
            else if (year == MediaFile.expiryYear) {
                if (month > MediaFile.expiryMonth || (month == MediaFile.expiryMonth && day > MediaFile.expiryDay)) {
                    pastExpiry = true;
                }
            }
            if (pastExpiry) {
                deviceList = null;
            }
        }
        // A changed list closes the selected registry entries before new partitions are listed.
        if (deviceList != MediaFile.devices) {
            CloseableRegistry.closeSelected(false);
            FsDetector.trace = false;
        }
        // The SMB root is listed only if it is both requested and its library is ready.
        MediaFile.partitions = ShareEntry.listEntries(deviceList, MediaFile.volumes, listSmbRoot && MediaFile.smbReady);
        MediaFile.partitionPaths = new String[MediaFile.partitions.length];
        for (int i = 0; i < MediaFile.partitions.length; ++i) {
            MediaFile.partitionPaths[i] = pathFor(MediaFile.partitions[i]);
        }
        if (deviceList != MediaFile.devices) {
            if (deviceList != null) {
                // Two passes, counting and then filling, size the arrays exactly. Example: [usb,
                // other, usb] gives usbPaths "SCSICMD#0" and "SCSICMD#1".
                int usbCount = 0;
                for (int length = deviceList.length, j = 0; j < length; ++j) {
                    final EntryFilter entryFilter = deviceList[j];
                    if (entryFilter != null && entryFilter instanceof UsbBotDev) {
                        ++usbCount;
                    }
                }
                MediaFile.usbPaths = new String[usbCount];
                MediaFile.usbDevices = new EntryFilter[usbCount];
                int index = 0;
                for (int length = deviceList.length, k = 0; k < length; ++k) {
                    final EntryFilter entryFilter = deviceList[k];
                    if (entryFilter != null && entryFilter instanceof UsbBotDev) {
                        MediaFile.usbDevices[index] = entryFilter;
                        MediaFile.usbPaths[index] = "SCSICMD#" + index;
                        ++index;
                    }
                }
            }
            else {
                MediaFile.usbPaths = new String[0];
                MediaFile.usbDevices = new EntryFilter[0];
            }
            MediaFile.devices = deviceList;
        }
        final DeviceSlot[] shareInfos = ShareEntry.getShareInfos();
        // Only the number of slots matters here; a null result leaves no disk paths.
        if (shareInfos != null) {
            MediaFile.diskPaths = new String[shareInfos.length];
            for (int l = 0; l < shareInfos.length; ++l) {
                MediaFile.diskPaths[l] = "SCSIDISK#" + l;
            }
        }
        else {
            MediaFile.diskPaths = new String[0];
        }
        new MediaFile(MediaFile.fileSeparator);
    }

    public boolean exists() {
        if (this.isLocal()) {
            return this.file.exists();
        }
        // For SMB, any exception yields false, and exceptions whose class is exactly
        // SmbAuthException are passed to handleAuthException first; a missing adapter also ends up
        // in this catch.
        if (this.partition.isRoot()) {
            try {
                return this.getSmbFileOps().exists(this.smbFile);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getClass() == this.loadAuthExceptionClass()) {
                    this.handleAuthException(ex);
                }
                return false;
            }
        }
        boolean found = false;
        // The entry is resolved again on each call, so a file added or removed since construction
        // is reflected here.
        this.resolveEntry();
        if (this.partition.hasSource()) {
            if (this.volumeEntry != null) {
                found = true;
            }
        }
        else if (this.partition.hasFileSystem() && (this.currentEntry != null || this.openDir != null)) {
            found = true;
        }
        return found;
    }

    public String getFullPath() {
        if (this.isLocal()) {
            return this.file.getAbsolutePath();
        }
        return this.getPathString();
    }

    protected int getClusterSize() {
        return this.partition.getClusterSize();
    }

    /**
     * The checks run in this order and the first match wins. FAT variants are distinguished only
     * for FAT volumes, and everything else yields 1.
     */
    public int getMediaType() {
        if (this.isLocal()) {
            return 0;
        }
        if (this.partition.hasSource()) {
            return 10;
        }
        if (this.partition.isRoot()) {
            return 7;
        }
        if (this.partition.isNtfs()) {
            return 6;
        }
        if (this.partition.isIso()) {
            return 9;
        }
        if (this.partition.isUdf()) {
            return 8;
        }
        if (this.partition.isExFat()) {
            return 5;
        }
        if (this.partition.isFat()) {
            if (this.partition.getHandle().isFat12()) {
                return 2;
            }
            if (this.partition.getHandle().isFat16()) {
                return 3;
            }
            if (this.partition.getHandle().isFat32()) {
                return 4;
            }
        }
        return 1;
    }

    /**
     * The mount root returns its mount path without rootPath and its separator. Example: rootPath
     * "/mnt" and mount "/mnt/SMB" give "SMB". Otherwise it returns the fileName from parseName,
     * which is null for a trailing separator.
     */
    public String getName() {
        if (this.isLocal()) {
            return this.file.getName();
        }
        if (this.mountPrefix != null && this.relativePath.equals(MediaFile.fileSeparator)) {
            return this.mountPrefix.substring(MediaFile.rootPath.length() + 1);
        }
        return this.fileName;
    }

    public String getPathString() {
        if (this.isLocal()) {
            return this.file.getPath();
        }
        // The mount root returns the prefix alone so that no trailing separator is added;
        // otherwise "/SMB" and "/WG/HOST" join to "/SMB/WG/HOST".
        if (this.mountPrefix != null) {
            if (this.relativePath.equals(MediaFile.fileSeparator)) {
                return this.mountPrefix;
            }
            return this.mountPrefix + this.relativePath;
        }
        else {
            return this.relativePath;
        }
    }

    /**
     * Loads the jcifsx.SmbFileCG adapter once; on failure it returns null, and the callers' catch
     * blocks turn the resulting exception into a default value.
     */
    protected SmbFileOperations getSmbFileOps() {
        try {
            if (MediaFile.smbFileOps == null) {
                MediaFile.smbFileOps = SmbFileOperations.class.cast(this.getClassLoader().loadClass("jcifsx.SmbFileCG").newInstance());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return MediaFile.smbFileOps;
    }

    @Override
    public String toString() {
        // Local objects print the path as given, while getFullPath makes it absolute.
        if (this.isLocal()) {
            return this.file.toString();
        }
        return this.getFullPath();
    }

    public boolean isFile() {
        if (this.isLocal()) {
            return this.file.isFile();
        }
        if (this.partition.isRoot()) {
            try {
                return this.getSmbFileOps().isFile(this.smbFile);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getClass() == this.loadAuthExceptionClass()) {
                    this.handleAuthException(ex);
                }
                return false;
            }
        }
        // exists resolves the entry again before the flags are read; the mount root has only
        // openDir set, so it is never reported as a file.
        if (this.exists()) {
            if (this.partition.hasSource()) {
                return !this.volumeEntry.directory;
            }
            if (this.partition.hasFileSystem() && this.currentEntry != null) {
                return !this.currentEntry.isDirectory();
            }
        }
        return false;
    }

    protected boolean isLocal() {
        return this.isLocalPath(false);
    }

    /**
     * A path under the document root counts as local only when includeDocumentRoot is false;
     * isLocal passes false, so such paths use their File.
     */
    protected boolean isLocalPath(final boolean includeDocumentRoot) {
        return this.partition == null && (!this.underDocumentRoot || !includeDocumentRoot);
    }

    public long length() {
        if (this.isLocal()) {
            return this.file.length();
        }
        if (this.partition.isRoot()) {
            try {
                return this.getSmbFileOps().length(this.smbFile);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if (ex.getClass() == this.loadAuthExceptionClass()) {
                    this.handleAuthException(ex);
                }
                return 0L;
            }
        }
        long size = 0L;
        // isFile resolves the entry again, and directories or missing entries give 0.
        if (this.isFile()) {
            if (this.partition.hasSource()) {
                size = this.volumeEntry.size;
            }
            else if (this.partition.hasFileSystem() && this.currentEntry != null) {
                size = this.currentEntry.getSize();
            }
        }
        return size;
    }

    /**
     * Opens the entry that resolveEntry matched, so it must follow a successful resolveEntry: a
     * directory becomes a nested FileSystem in openDir, a file becomes a stream in currentHandle,
     * and a failed open leaves both unchanged.
     */
    protected void resolveNode() {
        if (!this.partition.hasSource() && !this.partition.isRoot() && this.partition.hasFileSystem() && this.currentEntry != null) {
            if (this.currentEntry.isDirectory()) {
                final Result openNode = this.currentDir.openNode(this.currentEntry);
                if (!openNode.isOk()) {
                    return;
                }
                this.openDir = openNode.getFileSystem();
            }
            else {
                final Result stream = this.currentDir.openStream(this.currentEntry);
                if (!stream.isOk()) {
                    return;
                }
                this.currentHandle = stream.getStream();
            }
        }
    }
}
