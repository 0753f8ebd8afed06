package jp.co.calvero.filesystem;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.UsbStick;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class DetectionTest {
    private static final String USB = Images.ROOT + "/USB#0.L0.Part";

    @After
    public void tearDown() throws Exception {
        Images.unmount();
    }

    @Test
    public void unpartitionedFatImageGivesOneVolume() throws Exception {
        File image = Images.blank(8);
        Images.run(null, "mkfs.fat", "-F", "16", "-s", "2", image.getPath());
        assertArrayEquals(new String[] {USB + "0"}, Images.mount(image, false, false));
    }
}
