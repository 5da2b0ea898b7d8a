package stubs.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the live-class socket server on 127.0.0.1: one JSON message a line. A client that
 * sends {"action":"connect"} gets {"action":"connected","clientId":...} and stays connected to
 * receive what {@link #broadcast} pushes; any other line is kept in {@link #received} and
 * acknowledged with {"action":"ack"}.
 */
public class ClassSocketServer {

    private final ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final AtomicInteger clients = new AtomicInteger();
    private final List<PrintWriter> listeners = new CopyOnWriteArrayList<>();
    public final List<String> received = new CopyOnWriteArrayList<>();

    public ClassSocketServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.contains("\"action\":\"connect\"")) {
                    out.println("{\"action\":\"connected\",\"clientId\":\"client-" + clients.incrementAndGet() + "\"}");
                    listeners.add(out);
                } else {
                    received.add(line);
                    out.println("{\"action\":\"ack\"}");
                }
            }
        } catch (IOException e) {
            // client went away
        }
    }

    /** Sends one line to every connected listener. */
    public void broadcast(String line) {
        for (PrintWriter out : listeners) {
            out.println(line);
        }
    }

    public int listenerCount() {
        return listeners.size();
    }

    public void stop() throws IOException {
        server.close();
        workers.shutdownNow();
    }
}
