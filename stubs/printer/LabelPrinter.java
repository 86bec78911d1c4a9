/*
 * Stand-in for the networked Zebra label printer (a device): it accepts raw ZPL over TCP, as such
 * a printer does on its raw port, and keeps every job it received. Run alone:
 * java printer.LabelPrinter [port].
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LabelPrinter {
    private final ServerSocket socket;
    private final List<String> jobs = new ArrayList<>();

    public LabelPrinter(int port) throws IOException {
        // Listens on localhost only, unlike a networked Zebra printer, which accepts jobs from
        // other hosts; jobs are kept, never printed.
        socket = new ServerSocket(port, 10, InetAddress.getByName("localhost"));
        Thread thread = new Thread(this::serve, "label-printer");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        LabelPrinter printer = new LabelPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("Label printer stand-in at " + printer.address());
    }

    /** The value for the setting phlebio.printer. */
    public String address() {
        return "localhost:" + socket.getLocalPort();
    }

    public synchronized List<String> jobs() {
        return new ArrayList<>(jobs);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept(); InputStream in = client.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0) data.write(buffer, 0, read);
                synchronized (this) {
                    jobs.add(new String(data.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    public void stop() throws IOException {
        socket.close();
    }
}
