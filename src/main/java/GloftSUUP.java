/*
 * Acts as the MIDlet entry point. Construction checks whether the "IGP_NEW" record store exists.
 * If it does, a byte read through GameCanvas.loadRecordFlag sets recordFlag; if opening fails, the
 * store is created and true is saved through GameCanvas.saveRecord. startApp builds the single
 * GameCanvas on demand, and the static midlet field lets PlatformRequester reach this MIDlet.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GloftSUUP extends MIDlet {

    public static long counter = -44739962589500707L;
    public static GameCanvas canvas;
    static GloftSUUP midlet;
    static boolean recordFlag = false;

    public GloftSUUP() {
        midlet = this;
        RecordStore store = null;
        try {
            // Passing false means an absent store throws, which sends control to the catch branch
            // instead of creating it here.
            store = RecordStore.openRecordStore("IGP_NEW", false);
            store.closeRecordStore();
            byte res = GameCanvas.loadRecordFlag();
            // Any value other than 1 or 0 leaves recordFlag unchanged.
            if (res == 1) {
                recordFlag = true;
            } else if (res == 0) {
                recordFlag = false;
            }
            System.out.println(" IGP RECORD FROM REOCRD " + recordFlag);
        } catch (Exception e) {
            // The record store does not exist yet: create it and save the default flag
            try {
                store = RecordStore.openRecordStore("IGP_NEW", true);
                store.closeRecordStore();
            } catch (Exception e1) {
                System.out.println("Error in mmmmmmmmmmmmmmmmmmmmmmmmmmm in Gloftsupp midlet  " + e1);
            }

            // This runs even when creating the store above failed.
            GameCanvas.saveRecord(true);
            System.out.println("Error in RecordStore in the Const in GLofSUPP  " + e);
        }

        ++counter;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // The guard keeps one canvas when startApp is called again after a pause.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }

    }

    protected void destroyApp(boolean unconditional) {
        if (midlet != null) {
            midlet = null;
        }
        this.notifyDestroyed();
    }

}
