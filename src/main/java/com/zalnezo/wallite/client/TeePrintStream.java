package com.zalnezo.wallite.client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies all that is printed to the console into a log file as well. The file is not buffered, so
 * what is printed is on disk at once, even when the JVM ends without stop being called.
 */
public class TeePrintStream extends PrintStream {

	private static PrintStream console;
	private static PrintStream consoleErr;
	private static FileOutputStream logFile;

	private TeePrintStream(final PrintStream console, final OutputStream log) {
		super(new OutputStream() {
			public void write(int b) throws IOException {
				console.write(b);
				log.write(b);
			}

			public void write(byte[] buf, int off, int len) throws IOException {
				console.write(buf, off, len);
				log.write(buf, off, len);
			}

			public void flush() throws IOException {
				console.flush();
				log.flush();
			}
		}, true);
	}

	public static synchronized void start(String fileName) throws IOException {
		logFile = new FileOutputStream(fileName);
		console = System.out;
		consoleErr = System.err;
		System.setOut(new TeePrintStream(console, logFile));
		System.setErr(new TeePrintStream(consoleErr, logFile));
	}

	public static synchronized void stop() {
		if (logFile == null) {
			return;
		}
		System.out.flush();
		System.err.flush();
		System.setOut(console);
		System.setErr(consoleErr);
		try {
			logFile.close();
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
		logFile = null;
	}
}
