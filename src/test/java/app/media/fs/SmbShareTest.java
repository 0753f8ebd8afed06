/*
 * Runs MediaFile against a live SMB share. Each test writes files straight into the share folder
 * on local disk and sets the credentials list. It then reaches those files through paths of the
 * form ROOT/SMB/workgroup/server/share/name. The tests cover a full read, the handler a refused
 * login installs, and how credentials are matched to a path.
 */
package app.media.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifsx.SmbAuthExceptionCG;

/**
 * Files on the share of the loopback samba that the build starts (src/test/smb/start-samba.sh);
 * the pom hands its server name, share folder and account in as system properties. Robolectric,
 * since MediaFile loads jcifs through Android's DexClassLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbShareTest {
    private static final String ROOT = "/mnt/media";
    private static final String SERVER = System.getProperty("smb.server");
    private static final String USER = System.getProperty("smb.user");
    private static final String PASSWORD = System.getProperty("smb.password");
    private static final File SHARE = new File(System.getProperty("smb.share"));

    @Before
    public void setUp() {
        // The jcifs jar and the class-loader directory both sit in the share folder's parent.
        MediaFile.setSmbLibrary(new File(SHARE.getParentFile(), "jcifs.jar"), SHARE.getParentFile());
        MediaFile.initDevices(null, null, true, ROOT, false);
    }

    private static MediaFile smb(String workgroup, String server, String name) {
        // For example, smb("WORKGROUP", "nas", "a.ts") gives
        // /mnt/media/SMB/WORKGROUP/nas/share/a.ts; the share name is always share.
        return new MediaFile(ROOT + "/SMB/" + workgroup + "/" + server + "/share/" + name);
    }

    private static void login(String password) {
        MediaFile.setCredentials(new ConnectInfo[] {new ConnectInfo(SERVER, USER, password, "WORKGROUP")});
    }

    @Test
    public void shareFileReadsWithTheUsersCredentials() throws Exception {
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            // The i/251 term shifts the pattern every 251 bytes, so it does not repeat with the
            // 256-byte period of i*13, and a read from a wrong offset shows up as different bytes.
            data[i] = (byte) (i * 13 + i / 251);
        }
        Files.write(new File(SHARE, "clip.ts").toPath(), data);
        login(PASSWORD);

        MediaFile file = smb("WORKGROUP", SERVER, "clip.ts");
        assertTrue(file.exists());
        assertTrue(file.isFile());
        assertEquals(data.length, file.length());
        assertEquals(7, file.getMediaType());
        try (ShareInputStream in = new ShareInputStream(file)) {
            assertEquals(data.length, in.available());
            assertArrayEquals(data, in.readAllBytes());
        }
        assertFalse(smb("WORKGROUP", SERVER, "missing.ts").exists());
    }

    @Test
    public void wrongPasswordGoesThroughTheAuthHandler() throws Exception {
        Files.write(new File(SHARE, "locked.ts").toPath(), new byte[] {1});
        // Clears the static handler through reflection, so the later instanceof check proves that
        // this failed login set it.
        Field handler = MediaFile.class.getDeclaredField("authExceptionHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        login("not-" + PASSWORD);

        // A refused login makes exists() return false rather than throw.
        assertFalse(smb("WORKGROUP", SERVER, "locked.ts").exists());
        assertTrue(handler.get(null) instanceof SmbAuthExceptionCG);
    }

    private static String user(MediaFile file) {
        // Reads the user name jcifs will log in with from the file's SmbFile, reached through the
        // smbFile field because the test shares MediaFile's package.
        return ((NtlmPasswordAuthentication) ((SmbFile) file.smbFile).getPrincipal()).getUsername();
    }

    @Test
    public void credentialsComeFromTheFirstEntryMatchingWorkgroupAndServer() {
        MediaFile.setCredentials(new ConnectInfo[] {
            new ConnectInfo("nas", "other-group", "p1", "HOME"),
            new ConnectInfo("NAS", "first", "p2", "workgroup"),
            new ConnectInfo("nas", "second", "p3", "WORKGROUP")});
        // Matching ignores case on both workgroup and server, and the first matching entry wins.
        // Entry two beats entry three, while entry one fails on its workgroup HOME.
        assertEquals("first", user(smb("WorkGroup", "Nas", "a.ts")));
        // No entry names workgroup OFFICE, and for SERVER3 only the workgroup matches; the
        // expected users then come from MediaFile, not from this list.
        assertEquals("guest", user(smb("OFFICE", "nas", "a.ts")));
        assertEquals("demo_user", user(smb("WORKGROUP", "SERVER3", "a.ts")));
    }
}
