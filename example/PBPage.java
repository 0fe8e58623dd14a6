// Does the host's part for PB, as a browser's Java plug-in and its page would: hands PB
// the page's parameters, calls init() and start(), prints getMode() once a second as the
// page's script polls it, and on Enter or the end of input calls stop() and destroy().
// java -cp 'target/classes:target/dependency/*' example/PBPage.java DEVICEIP PORT USERNAME USERPASS CID
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.List;

public class PBPage {

    public static void main(String[] args) throws Exception {
        List<String> names = List.of("deviceip", "port", "username", "userpass", "cid");
        PB pb = new PB();
        pb.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // Answers by position in names, so the command line must give the five values in that
            // order; any other name has index -1 and throws.
            public String getParameter(String name) { return args[names.indexOf(name)]; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        pb.init();
        pb.start();
        Thread script = new Thread(() -> {
            try {
                while (true) {
                    System.out.println(pb.getMode());
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // the page is left
            }
        });
        script.start();
        // Returns on the first byte (Enter) or at the end of input.
        System.in.read();
        // The interrupt ends the sleep and with it the loop; joining first means getMode is no
        // longer polled once stop() runs.
        script.interrupt();
        script.join();
        pb.stop();
        pb.destroy();
    }
}
