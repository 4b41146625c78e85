// Stand-in for the WiFi microscope camera, a device that is not rebuilt here: a small HTTP server
// from the JDK alone that keeps the camera's state in memory and answers what the app asks:
//   /snapshot.jpg   one JPEG frame (a light fill with a dark grid) at the current resolution
//   /setting.js     the settings script, built from the current state
//   /command?resolution=INDEX | ?fps=RATE | ?id=CONTROL_ID&value=VALUE   changes the state
//   /               the camera's own web page
// Run: java stubs/camera/CameraStandIn.java PORT
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Serves in-memory camera state over HTTP on the loopback address: start builds one instance and
 * binds four handlers to it, so a change made through /command shows in the next /setting.js and
 * /snapshot.jpg. Each method that reads or writes the resolution index, frame rate or control
 * values is synchronized on that instance. A query is checked for resolution, then fps, then id
 * with value; control values are clamped to their range, so value=100 for Contrast stores 64, and
 * any unparsable pair makes the whole query fail with 400.
 */
public final class CameraStandIn {
    /** Entries "index,1,width,height"; the app offers widths 320 to 1280 only. */
    private static final String[] RESOLUTIONS = {"0,1,640,480", "1,1,1280,720", "2,1,1920,1080"};

    /** A control: name, id, minimum, maximum, default, and its value. */
    private static final class Control {
        final String name;
        final int id, min, max, defaultValue;
        int value;

        Control(String name, int id, int min, int max, int defaultValue, int value) {
            this.name = name;
            this.id = id;
            this.min = min;
            this.max = max;
            this.defaultValue = defaultValue;
            this.value = value;
        }
    }

    private final Control[] controls = {
            new Control("Brightness", 9963776, -64, 64, 0, 10),
            new Control("Contrast", 9963777, 0, 64, 32, 40)};
    private int resolution = 0;
    private int fps = 30;

    private synchronized int[] size() {
        String[] fields = RESOLUTIONS[resolution].split(",");
        return new int[]{Integer.parseInt(fields[2]), Integer.parseInt(fields[3])};
    }

    synchronized byte[] snapshot() throws IOException {
        int[] size = size();
        BufferedImage frame = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, size[0], size[1]);
        g.setColor(new Color(0x303030));
        for (int x = 0; x < size[0]; x += 40) {
            g.fillRect(x, 0, 2, size[1]);
        }
        for (int y = 0; y < size[1]; y += 40) {
            g.fillRect(0, y, size[0], 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(frame, "jpg", out);
        return out.toByteArray();
    }

    synchronized String settingScript() {
        int[] size = size();
        StringBuilder ctrlList = new StringBuilder();
        for (Control c : controls) {
            ctrlList.append(ctrlList.length() == 0 ? "" : ", ").append(String.format(
                    "{name: \"%s\", id: \"%d\", type: \"1\", min: \"%d\", max: \"%d\", step: \"1\", default: \"%d\", value: \"%d\"}",
                    c.name, c.id, c.min, c.max, c.defaultValue, c.value));
        }
        return "var cameraList = \"" + String.join("#", RESOLUTIONS) + "\";\n"
                + "var curWidth = \"" + size[0] + "\";\n"
                + "var curHeight = \"" + size[1] + "\";\n"
                + "var ctrlList = [" + ctrlList + "];\n"
                + "var video_frame_save = \"" + fps + "\";\n"
                + "var only_stream = \"0\";\n";
    }

    /** Applies one command; false when it names nothing the camera has. */
    synchronized boolean command(String query) {
        Map<String, Integer> args = new HashMap<>();
        try {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                args.put(kv[0], Integer.parseInt(kv[1]));
            }
        } catch (RuntimeException e) {
            return false;
        }
        if (args.containsKey("resolution")) {
            int index = args.get("resolution");
            if (index < 0 || index >= RESOLUTIONS.length) {
                return false;
            }
            resolution = index;
            return true;
        }
        if (args.containsKey("fps")) {
            fps = args.get("fps");
            return true;
        }
        for (Control c : controls) {
            if (args.containsKey("value") && Integer.valueOf(c.id).equals(args.get("id"))) {
                c.value = Math.max(c.min, Math.min(c.max, args.get("value")));
                return true;
            }
        }
        return false;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Starts a camera on this machine's loopback address at the port. */
    public static HttpServer start(int port) throws IOException {
        CameraStandIn camera = new CameraStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/snapshot.jpg", e -> reply(e, 200, "image/jpeg", camera.snapshot()));
        server.createContext("/setting.js", e -> reply(e, 200, "application/javascript", text(camera.settingScript())));
        server.createContext("/command", e -> {
            boolean done = camera.command(e.getRequestURI().getRawQuery());
            reply(e, done ? 200 : 400, "text/plain", text(done ? "OK" : "unknown command"));
        });
        server.createContext("/", e -> reply(e, 200, "text/html", text(
                "<html><body><h1>Camera</h1><img src=\"/snapshot.jpg\"></body></html>")));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
