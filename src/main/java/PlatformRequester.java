/**
 * Runs platform requests for the MIDlet on a background thread. The constructor writes the URL and
 * flag into static fields shared by every instance, so a later instance overwrites a pending URL.
 * It then starts a thread that never ends. Every 500 ms the thread clears the flag before calling
 * platformRequest, so each request runs once. Failures from that call are swallowed, and other
 * exceptions are logged without stopping the loop.
 */
public final class PlatformRequester implements Runnable {

    Thread t;
    static String url;
    static boolean requested;

    public PlatformRequester(String URL, boolean req) {
        url = URL;
        requested = req;
        t = new Thread(this);
        t.start();
    }

    public final void run() {
        // Polls every 500 ms and performs a pending platform request off the caller's thread
        while (true) {
            try {
                if (requested) {
                    try {
                        requested = false;
                        System.out.println("Executing platform request on different thread for url: " + url);
                        try {
                            GloftSUUP.midlet.platformRequest(url);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        System.out.println("Exception in TEST platform request on different thread for url: " + url + " : " + e.toString());
                        break;
                    }
                }
                Thread.sleep(500);
            } catch (Exception ex) {
                System.out.println("Exception in TEST : " + ex.toString());
            }
        }
    }
}
