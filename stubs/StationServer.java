/*
 * StationServer: a stand-in for the internet radio stations the app's screens play (a SHOUTcast v1
 * style server). It is not part of the app and not in the Maven build; real stations can't be had
 * here, so this small server plays one at 127.0.0.1.
 *
 *   java stubs/StationServer.java [--port 18000] [--streams station1,station2] [--max 32]
 *
 * - GET /<name> (any path without an extension): an endless WAV stream (8 kHz, 16-bit mono, so
 *   128 kbit/s, paced in real time) of a sine tone it makes itself. The tone changes every 20
 *   seconds; "Test tone <n> Hz" is the title it is playing.
 * - GET /7.html: the SHOUTcast v1 status line from its own state,
 *   <html><body>current,status,peak,max,unique,bitrate,title</body></html>: current = open
 *   stream connections, status 1 = on air, peak = most connections at once, max = --max (more
 *   are refused with 503), unique = distinct client addresses that streamed, bitrate in kbit/s.
 * - GET /<name>.wav: a downloadable file, two seconds of the current tone.
 * - GET /<name>.pls and /<name>.m3u: playlists naming its streams (--streams), with this
 *   request's Host in their URLs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StationServer {
    static final int SAMPLE_RATE = 8000;
    static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    static final int[] TONES = {440, 523, 659, 784};

    final String[] streams;
    final int max;
    final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    int current;
    int peak;

    StationServer(String[] streams, int max) {
        this.streams = streams;
        this.max = max;
    }

    public static void main(String[] args) throws IOException {
        int port = 18000;
        String streams = "station1,station2";
        int max = 32;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--streams": streams = args[i + 1]; break;
                case "--max": max = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StationServer station = new StationServer(streams.split(","), max);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", station::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StationServer on http://127.0.0.1:" + port + "/ streams " + streams);
    }

    static int tone() {
        return TONES[(int) (System.currentTimeMillis() / 20000 % TONES.length)];
    }

    static String title() {
        return "Test tone " + tone() + " Hz";
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/7.html")) {
                String line;
                synchronized (this) {
                    line = current + ",1," + peak + "," + max + "," + uniqueClients.size() + ","
                            + BYTES_PER_SECOND * 8 / 1000 + "," + title();
                }
                send(exchange, "text/html", "<html><body>" + line + "</body></html>");
            } else if (name.endsWith(".pls")) {
                StringBuilder pls = new StringBuilder("[playlist]\n");
                for (int i = 0; i < streams.length; i++)
                    pls.append("File").append(i + 1).append('=').append(url(exchange, streams[i]))
                            .append("\nTitle").append(i + 1).append('=').append(streams[i])
                            .append("\nLength").append(i + 1).append("=-1\n");
                send(exchange, "audio/x-scpls", pls + "NumberOfEntries=" + streams.length + "\nVersion=2\n");
            } else if (name.endsWith(".m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (String stream : streams)
                    m3u.append("#EXTINF:-1,").append(stream).append('\n').append(url(exchange, stream)).append('\n');
                send(exchange, "audio/x-mpegurl", m3u.toString());
            } else if (name.endsWith(".wav")) {
                byte[] pcm = new byte[BYTES_PER_SECOND * 2];
                sine(pcm, 0);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, 44 + pcm.length);
                exchange.getResponseBody().write(wavHeader(pcm.length));
                exchange.getResponseBody().write(pcm);
            } else if (!name.isEmpty() && name.indexOf('.') < 0) {
                stream(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    static String url(HttpExchange exchange, String stream) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        return "http://" + host + "/" + stream;
    }

    static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (current >= max) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            current++;
            peak = Math.max(peak, current);
            uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(0x7FFFFFF0));
            byte[] chunk = new byte[BYTES_PER_SECOND / 10];
            double phase = 0;
            long start = System.currentTimeMillis();
            for (long sent = 0; ; sent += chunk.length) {
                phase = sine(chunk, phase);
                out.write(chunk);
                out.flush();
                long due = start + sent * 1000 / BYTES_PER_SECOND;
                long wait = due - System.currentTimeMillis();
                if (wait > 0)
                    Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    /** Fills pcm with the current tone from phase on (16-bit little-endian); returns the phase after it. */
    static double sine(byte[] pcm, double phase) {
        double step = 2 * Math.PI * tone() / SAMPLE_RATE;
        for (int i = 0; i < pcm.length; i += 2) {
            short sample = (short) (Math.sin(phase) * 8000);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
            phase += step;
        }
        return phase % (2 * Math.PI);
    }

    /** A PCM WAV header; a stream that never ends says "very long". */
    static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }
}
