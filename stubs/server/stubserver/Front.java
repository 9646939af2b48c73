/*
 * Stand-in for the app's backend (test use only): the listener on 127.0.0.1:80. The app builds its
 * query strings without encoding them, and java.net.URLConnection sends such bytes raw, which
 * com.sun.net.httpserver refuses (400). This front percent-encodes bytes of the request line that a
 * URI may not hold, asks for "Connection: close" (one request per connection) and passes the rest
 * through to the stand-in's HTTP server on an internal port.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

final class Front {
	private static final String UNSAFE = "\"<>\\^`{|}";
	private final ServerSocket ss;
	private final int target;
	private final ExecutorService pool;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	Front(int port, int target, ExecutorService pool) throws IOException {
		ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", port), 50);
		this.target = target;
		this.pool = pool;
		pool.execute(this::accept);
	}

	private void accept() {
		while (!ss.isClosed()) {
			try {
				Socket c = ss.accept();
				pool.execute(() -> serve(c));
			} catch (IOException e) {
				// 关闭了
			}
		}
	}

	private void serve(Socket c) {
		try {
			Socket s = new Socket("127.0.0.1", target);
			open.add(c);
			open.add(s);
			InputStream back = s.getInputStream();
			OutputStream toClient = c.getOutputStream();
			pool.execute(() -> pump(back, toClient, c, s));
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = s.getOutputStream();
			StringBuilder line = new StringBuilder();
			for (int b = in.read(); b >= 0; b = in.read()) {
				if (b >= 0x80 || UNSAFE.indexOf(b) >= 0) line.append(String.format("%%%02X", b));
				else line.append((char) b);
				if (b == '\n') break;
			}
			out.write((line + "Connection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
			pump(in, out, null, null);
			s.shutdownOutput();
		} catch (IOException e) {
			close(c, null);
		}
	}

	/** 复制到对端结束；给了 a、b 时随后关掉两端 */
	private void pump(InputStream in, OutputStream out, Socket a, Socket b) {
		byte[] buf = new byte[8192];
		try {
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// 对端已关
		}
		if (a != null) close(a, b);
	}

	private void close(Socket a, Socket b) {
		for (Socket s : new Socket[] {a, b}) {
			if (s == null) continue;
			open.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// 已关
			}
		}
	}

	void stop() {
		try {
			ss.close();
		} catch (IOException e) {
			// 已关
		}
		for (Socket s : open) close(s, null);
	}
}
