import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion portal (an outside ads library, not rebuilt here). It shows a plain
 * page with the loading text and the portal link; select hands the link to PlatformRequester and
 * back leaves. The link is the JAR's URL-PORTAL property.
 */
public final class IgpBridge {

    /**
     * True once init has been given the MIDlet.
     */
    public static boolean available;
    static String link;
    static String text = "";

    public static void init(MIDlet midlet) {
        link = midlet.getAppProperty("URL-PORTAL");
        available = true;
    }

    public static void setLoadingText(String loading, int language) {
        text = loading;
    }

    /**
     * @param command 25 select, 26 back; the others only move on a real portal
     * @return true when the portal is left
     */
    public static boolean update(int command) {
        if (command == 25) {
            new PlatformRequester(link, true);
            return true;
        }
        return command == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString(text, 64, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(link), 64, 80, Graphics.TOP | Graphics.HCENTER);
    }
}
