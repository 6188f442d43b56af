package com.quaririo.masteranburungkenari;

// Stand-in stream server: stands in for a SHOUTcast-style radio station and a web server for runs and tests,
// since no station can be reached here. It serves on a free port of localhost:
//   "stream"        a short live-style audio stream (generated WAV tone, sent at its own bitrate),
//   "7.html"        SHOUTcast stats "currentlisteners,serverstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
//                   computed from the server's own state,
//   "files/<name>"  the files of the given folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInStreamServer {
    private static final int SAMPLE_RATE = 8000;     // 8 kHz, 16-bit mono PCM = 128 kbit/s
    private static final int SECONDS = 3;
    private static final int CHUNKS_PER_SECOND = 10;

    private final File folder;
    private final byte[] wav = makeTone(SAMPLE_RATE, SECONDS, 440);
    private final Set<String> listenerAddresses = new HashSet<String>();
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    private int currentListeners;
    private int peakListeners;
    private final int maxListeners = 32;
    private boolean online = true;
    private String songTitle = "Stand-in Artist - Stand-in Tone";

    public StandInStreamServer(File folder) {
        this.folder = folder;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html", statsPage().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public String url(String path) {
        return "http://localhost:" + port + "/" + path;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Song title reported in 7.html. */
    public synchronized void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Whether a source is on air: off, 7.html reports serverstatus 0 and "stream" answers 404. */
    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    public int getBitrate() {
        return SAMPLE_RATE * 16 / 1000;
    }

    synchronized String statsPage() {
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + listenerAddresses.size() + "," + getBitrate() + "," + songTitle
                + "</body></html>";
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (!online || currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(getBitrate()));
            exchange.sendResponseHeaders(200, wav.length);
            OutputStream out = exchange.getResponseBody();
            // The stream sends one fixed 3-second WAV tone, with its length declared in the
            // headers, paced at 10 chunks a second, and then closes. A real SHOUTcast-style
            // station sends an endless stream with no declared length, so a client that reads to
            // the end finishes here but would not on a real station.
            int chunk = wav.length / (SECONDS * CHUNKS_PER_SECOND);
            for (int offset = 0; offset < wav.length; offset += chunk) {
                out.write(wav, offset, Math.min(chunk, wav.length - offset));
                out.flush();
                Thread.sleep(1000 / CHUNKS_PER_SECOND);
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null) {
            type = name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A RIFF/WAVE file holding a 16-bit mono sine tone. */
    static byte[] makeTone(int sampleRate, int seconds, int frequency) {
        int samples = sampleRate * seconds;
        int dataSize = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataSize);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + dataSize, 4);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);                 // PCM
        writeInt(out, 1, 2);                 // mono
        writeInt(out, sampleRate, 4);
        writeInt(out, sampleRate * 2, 4);    // byte rate
        writeInt(out, 2, 2);                 // block align
        writeInt(out, 16, 2);                // bits per sample
        writeAscii(out, "data");
        writeInt(out, dataSize, 4);
        for (int i = 0; i < samples; i++) {
            int value = (int) (Math.sin(2 * Math.PI * frequency * i / sampleRate) * 8000);
            writeInt(out, value, 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
