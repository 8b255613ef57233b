import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A first start creates IGP_NEW, loads the data, shows the splash, logos and slides.
 */
public class StartTest {

    /** The first start, and resource skips and reads that take their whole count from short reads. */
    @Test
    public void firstStartShowsSplashLogosSlidesThenLanguageMenu() throws Exception {
        Phone.start(true);
        Phone.waitState(3, 20000);
        assertNotNull(Phone.get("GameCanvas", "texts"));
        assertEquals(10, ((byte[]) Phone.get("GameCanvas", "configBytes")).length);
        Phone.waitState(4, 5000);
        Phone.waitState(5, 5000);
        assertEquals(0, Phone.getInt("GameCanvas", "pageIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.getInt("GameCanvas", "pageIndex"));
        Phone.waitState(10, 5000);
        assertEquals(9, Phone.getInt("GameCanvas", "menuId"));
        assertTrue(new java.io.File(System.getProperty("user.home"), ".microemulator/suite-Platform game/IGP_NEW.rs").exists());
        // a resource stream may deliver fewer bytes per read than asked: skips and reads still
        // take the whole count
        byte[] file = new byte[6000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        Phone.set("GameCanvas", "dataStream", new java.io.DataInputStream(new java.io.ByteArrayInputStream(file) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        }));
        Phone.call("GameCanvas", "skipBytes", new Class<?>[] {int.class}, 5300);
        byte[] data = new byte[300];
        Phone.call("GameCanvas", "readFully", new Class<?>[] {byte[].class}, (Object) data);
        assertArrayEquals(java.util.Arrays.copyOfRange(file, 5300, 5600), data);
    }
}
