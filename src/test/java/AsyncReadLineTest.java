/*
 * Exercises AsyncReadLine by feeding it scripted readers, strings and sockets, then collecting the
 * events it raises through listeners into blocking queues. Before each test, System.out and
 * System.err are swapped for in-memory streams, and they are put back after it, so printed
 * messages can be matched against expected text. The helper texts adds a listener and returns its
 * queue, and next takes one item from that queue with a time limit. Timing assertions read
 * System.nanoTime around reads that are scripted to fail or end.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;

public class AsyncReadLineTest {
	/**
	 * Receive whatever the reader prints while a test runs; JUnit builds a fresh test instance per
	 * test, so each test starts with empty buffers.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream (), err = new ByteArrayOutputStream ();
	final PrintStream oldOut = System.out, oldErr = System.err;

	/**
	 * Autoflush is on so printed lines reach the buffers without an explicit flush.
	 */
	@Before public void capture () { System.setOut (new PrintStream (out, true)); System.setErr (new PrintStream (err, true)); }
	@After public void restore () { System.setOut (oldOut); System.setErr (oldErr); }

	/** Each read takes the next step: a String is read, an IOException thrown, null (or no step left) ends the stream. */
	static class ScriptReader extends Reader {
		final Object[] steps;
		int next;
		ScriptReader (Object... steps) { this.steps = steps; }
		public int read (char[] buffer, int offset, int length) throws IOException {
			// Once the steps run out, every further read is treated as end of stream and returns
			// -1.
			Object step = next < steps.length ? steps[next++] : null;
			if (step instanceof IOException)
				throw (IOException) step;
			// Each string step is handed over in a single read, so a step such as "x\n" reaches
			// the BufferedReader as one chunk.
			String text = (String) step;
			if (text != null)
				text.getChars (0, text.length (), buffer, offset);
			return text == null ? -1 : text.length ();
		}
		public void close () {}
	}

	static AsyncReadLine reader (Reader in, String type) { return new AsyncReadLine (new BufferedReader (in), type); }

	/** The text of each event that reaches the listener it adds. */
	static BlockingQueue<Object> texts (AsyncReadLine reader) {
		BlockingQueue<Object> texts = new LinkedBlockingQueue<> ();
		reader.addJavaEventListener (event -> texts.add (event.eventData[0]));
		return texts;
	}

	/**
	 * poll returns null after five seconds, so a missing event fails the following assertion
	 * instead of blocking the test forever.
	 */
	static Object next (BlockingQueue<Object> texts) throws InterruptedException { return texts.poll (5, TimeUnit.SECONDS); }

	@Test public void linesReadBeforeTheListenerIsAddedAllArriveInOrder () throws Exception {
		BufferedReader in = new BufferedReader (new StringReader ("one\ntwo\nthree\n"));
		AsyncReadLine reader = new AsyncReadLine (in, "t");
		// The pause lets the reading thread consume all three lines before any listener exists;
		// the test expects them to be held and then delivered in order once a listener is added.
		Thread.sleep (300);
		BlockingQueue<AsyncReadLine.JavaEvent> events = new LinkedBlockingQueue<> ();
		reader.addJavaEventListener (events::add);
		for (String line : new String[] {"one", "two", "three"}) {
			AsyncReadLine.JavaEvent event = events.poll (5, TimeUnit.SECONDS);
			assertTrue (event.getSource () == reader && event.eventName.equals ("message"));
			assertArrayEquals (new Object[] {line, "t"}, event.eventData);
			assertArrayEquals (new String[] {"text", "type"}, event.paramNames);
		}
		assertEquals ("AsyncReadLine (t): " + in, reader.toString ());
	}

	/**
	 * During event "1" the first listener removes second and adds third, yet the expected list
	 * shows second still receiving "1" and third receiving only "2".
	 */
	@Test public void listenersAddedOrRemovedDuringDispatchCountFromTheNextEvent () {
		AsyncReadLine reader = reader (new StringReader (""), "");
		List<String> got = new ArrayList<> ();
		AsyncReadLine.JavaEventListener second = event -> got.add ("second " + event.eventName);
		AsyncReadLine.JavaEventListener third = event -> got.add ("third " + event.eventName);
		reader.addJavaEventListener (event -> {
			got.add ("first " + event.eventName);
			reader.removeJavaEventListener (second);
			reader.addJavaEventListener (third);
		});
		reader.addJavaEventListener (second);
		reader.raiseEvent ("1", new Object[0], new String[0]);
		reader.raiseEvent ("2", new Object[0], new String[0]);
		assertEquals (Arrays.asList ("first 1", "second 1", "first 2", "third 2"), got);
	}

	@Test public void raiseEventHandsOnNameDataAndNames () {
		AsyncReadLine reader = reader (new StringReader (""), "");
		Object[] data = {1};
		String[] names = {"number"};
		List<AsyncReadLine.JavaEvent> got = new ArrayList<> ();
		reader.addJavaEventListener (got::add);
		reader.raiseEvent ("own", data, names);
		assertTrue (got.get (0).eventName.equals ("own") && got.get (0).eventData == data && got.get (0).paramNames == names);
	}

	@Test public void displayLevelsChooseWhatIsPrinted () throws Exception {
		// Runs levels 1, 0, -1 and -2: level 1 prints nothing, 0 prints "<type> text", -1 also
		// prints the event name, and -2 also prints eventData and each name=value pair.
		for (int level = 1; level >= -2; level--) {
			AsyncReadLine reader = reader (new StringReader ("a\n"), "L" + level);
			reader.msgDisplayLevel = level;
			assertEquals ("a", next (texts (reader)));
		}
		String printed = out.toString ();
		assertTrue (printed, printed.matches ("<L0> a\n<L-1> a\n\\[raiseEvent] message\n<L-2> a\n"
				+ "\\[raiseEvent] message, eventData=.*\n\\[raiseEvent] message => text=a\n\\[raiseEvent] message => type=L-2\n"));
	}

	@Test public void readErrorsArePrintedByLevelAndReadPastAfterASecond () throws Exception {
		List<BlockingQueue<Object>> all = new ArrayList<> ();
		long start = System.nanoTime ();
		for (int level = 0; level <= 2; level++) {
			// Each reader meets a timeout, an IOException with a message and one without a message
			// before it finally reads "x".
			AsyncReadLine reader = reader (new ScriptReader (new SocketTimeoutException ("Read timed out"),
					new IOException ("boom"), new IOException (), "x\n"), "E" + level);
			reader.msgDisplayLevel = level;
			all.add (texts (reader));
		}
		for (BlockingQueue<Object> texts : all)
			assertEquals ("x", next (texts));
		// Three errors per reader at about one second each give a lower bound just under three
		// seconds.
		assertTrue (System.nanoTime () - start >= 2_990_000_000L);
		String printed = err.toString ();
		// The "\n<" suffix requires each error message to end with a space and a newline and to be
		// followed by another printed line.
		assertTrue (printed, printed.contains ("<E0> Read timed out \n<") && printed.contains ("<E1> boom \n<"));
		assertFalse (printed, printed.contains ("<E1> Read timed out") || printed.contains ("<E2>"));
	}

	@Test public void endOfStreamIsReadAgainAtOnceThenAfterASecond () throws Exception {
		long start = System.nanoTime ();
		// After "a" the first end of stream is read again at once and yields "b"; the next two
		// nulls in a row cost one second before "c", hence the window of 0.99 to 1.9 seconds.
		BlockingQueue<Object> texts = texts (reader (new ScriptReader ("a\n", null, "b\n", null, null, "c\n"), "F"));
		assertEquals (Arrays.asList ("a", "b", "c"), Arrays.asList (next (texts), next (texts), next (texts)));
		long waited = System.nanoTime () - start;
		assertTrue (waited >= 990_000_000L && waited < 1_900_000_000L);
	}

	/** A caller that returns: its program must end. */
	public static void main (String[] args) { texts (reader (new StringReader (""), "")); }

	@Test public void theProgramEndsWithTheCallerAtEndOfStream () throws Exception {
		// Runs this class's main in a new JVM on the same class path; waitFor returns true only if
		// that JVM exits within ten seconds, which means the reading thread did not keep it alive.
		Process caller = new ProcessBuilder ("java", "-cp", System.getProperty ("java.class.path"), "AsyncReadLineTest").start ();
		boolean ended = caller.waitFor (10, TimeUnit.SECONDS);
		caller.destroyForcibly ();
		assertTrue (ended);
	}

	@Test public void connectionResetEndsTheReadingThread () throws Exception {
		try (ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ());
				Socket client = new Socket (server.getInetAddress (), server.getLocalPort ())) {
			AsyncReadLine reader = reader (new InputStreamReader (client.getInputStream ()), "R");
			texts (reader);
			try (Socket peer = server.accept ()) {
				// A zero linger time makes close send a reset, so the client's read fails with
				// "Connection reset".
				peer.setSoLinger (true, 0);
			}
			reader.thread.join (5000);
			assertFalse (reader.thread.isAlive ());
			assertTrue (err.toString ().contains ("<R> Connection reset \n"));
		}
	}

	@Test public void aListenerSetsDoneWhileTheCallerWaits () {
		// Two ends of stream come before "x"; the listener sets done on that event, and the busy
		// loop waits for it with a five-second deadline.
		AsyncReadLine reader = reader (new ScriptReader (null, null, "x\n"), "");
		reader.addJavaEventListener (event -> reader.setDone (true));
		long end = System.nanoTime () + 5_000_000_000L;
		while (!reader.isDone () && System.nanoTime () < end)
			;
		assertTrue (System.nanoTime () < end);
	}
}
