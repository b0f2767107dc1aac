/*
 * Runs the program against four socat pty pairs, each with a near end for the program and a "-far"
 * end for the test side, after writing three settings files. KzbBoards.serve answers on the com51
 * far end in a daemon thread and adds each request it reads to a shared queue. start records the
 * first four requests and copies of the three frames once, so the first test sees the state from
 * before any host traffic. hostLinesAnswerAndSetTheNextPoll then changes the program's shared
 * state, while the other two tests use their own instance or a child JVM.
 */
package hqmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.SerialPort;

import jk.sp.CommPortUtil;
import jk.utils.SerialPortUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program on fresh socat pty pairs: the boards' stand-in answers on the far end of com51
 * and records each request, and the tests play the hosts on the far ends of the three lines.
 */
public class KzbRtxHqmyComXTest {
	static String tty;
	static List<Process> socats = new ArrayList<>();
	/**
	 * Every request the boards read goes in here, before its CRC and address are checked.
	 */
	static BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
	static KzbRtxHqmyComX app;
	static Thread runner;
	static List<byte[]> firstRequests = new ArrayList<>();
	/**
	 * Copies taken 300 ms after the fourth request, so later polls that overwrite the frames don't
	 * change what the first test checks.
	 */
	static byte[][] firstFrames;

	@BeforeClass
	public static void start() throws Exception {
		tty = Files.createTempDirectory("tty").toString();
		for (String line : new String[] {"com51", "dyj", "jt", "hq"}) {
			String end = tty + "/" + line;
			socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + end + "-far").start());
			// socat creates the links a moment after it starts; opening a link before it exists
			// would fail.
			while (!new File(end).exists() || !new File(end + "-far").exists())
				Thread.sleep(50);
		}
		// Written to the working directory before the program starts; the expected first polls are
		// built from these bytes, and end deletes the files.
		FileUtils.writeByteArrayToFile(new File("dyj.pl"), new byte[] {1, 2, 3, 4});
		FileUtils.writeByteArrayToFile(new File("jt.pl"), new byte[] {1, 2, 3});
		FileUtils.writeByteArrayToFile(new File("hq.pl"), new byte[] {5, 6, 7, 8});
		Thread boards = new Thread(() -> {
			// Errors are swallowed; if serve fails, heard stays empty, each poll below times out
			// with null, and the first test fails.
			try {
				// the stand-in lives in the default package, out of an import's reach
				Class.forName("KzbBoards").getMethod("serve", String.class, Queue.class).invoke(null, tty + "/com51-far", heard);
			} catch (Exception e) {
			}
		});
		boards.setDaemon(true);
		boards.start();
		app = new KzbRtxHqmyComX(tty + "/com51", tty + "/dyj", tty + "/jt", tty + "/hq");
		runner = new Thread(app);
		runner.setDaemon(true);
		runner.start();
		// Two handshakes and then one poll per board, with a 15 s limit for each.
		for (int i = 0; i < 4; i++)
			firstRequests.add(heard.poll(15, TimeUnit.SECONDS));
		Thread.sleep(300);
		firstFrames = new byte[][] {app.dyjRd.clone(), app.jtRd.clone(), app.hqRd.clone()};
	}

	@AfterClass
	public static void end() throws Exception {
		app.stop = true;
		// The interrupt wakes a run loop that is blocked or sleeping, so that it sees stop; join
		// waits at most 10 s.
		runner.interrupt();
		runner.join(10000);
		for (SerialPort port : new SerialPort[] {app.com51_, app.comDyj_, app.comJt_, app.comHq_})
			SerialPortUtil.closeQuietly(port);
		for (Process socat : socats)
			socat.destroy();
		for (String pl : new String[] {"dyj.pl", "jt.pl", "hq.pl"})
			new File(pl).delete();
	}

	/**
	 * Casting keeps the low 8 bits, so values such as 0xF0 can be written without casts.
	 */
	static byte[] request(int... bytes) {
		byte[] buf = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			buf[i] = (byte) bytes[i];
		return buf;
	}

	@Test
	public void handshakeThenFirstPollFillsFrames() {
		assertArrayEquals(request(0x13, 0xF0, 0x0C, 0xC4), firstRequests.get(0));
		assertArrayEquals(request(0x21, 0xF0), Arrays.copyOf(firstRequests.get(1), 2));
		// dyj.pl as saved; jt.pl of a bad length gives 0xDAC (AC 0D); the high half of hq.pl
		assertArrayEquals(request(0x13, 0x10, 1, 2, 3, 4), Arrays.copyOf(firstRequests.get(2), 6));
		assertArrayEquals(request(0x21, 0x10, 0xAC, 0x0D, 7, 8), Arrays.copyOf(firstRequests.get(3), 6));
		// the boards echo the settings: board 0x13 from reply byte 2 on 1 2 3 4 1 2 ..., board 0x21 AC 0D 7 8 ...
		assertArrayEquals(request(0x11, 0x10, 1, 2, 3, 4, 1, 2), Arrays.copyOf(firstFrames[0], 8));
		assertArrayEquals(request(0x11, 0x00, 3, 4, 3, 4, 0xAC, 0x0D, 3, 4, 7, 8), Arrays.copyOf(firstFrames[1], 12));
		assertArrayEquals(request(0x11, 0x10, 3, 4, 1, 2, 0xAC, 0x0D, 3, 4, 0xAC, 0x0D), Arrays.copyOf(firstFrames[2], 12));
	}

	static void hostLine(String line, int half, int value) throws Exception {
		SerialPort host = CommPortUtil.openSerialPort(tty + "/" + line + "-far");
		byte[] ok = new byte[3], frame = new byte[28];
		assertEquals(3, CommPortUtil.sendAndRecv(host, request(0x11, 0xF0, 0, 0, 0, 0), ok, 2000));
		assertArrayEquals(request(0x11, 0x4F, 0x4B), ok);
		byte[] set = request(0x11, 0x10, value, 0x22, 0x33, 0x44);
		assertEquals(28, CommPortUtil.sendAndRecv(host, set, frame, 2000));
		assertEquals(0x11, frame[0]);
		File pl = new File(line + ".pl");
		assertArrayEquals(Arrays.copyOfRange(set, 2, 6), FileUtils.readFileToByteArray(pl));
		pl.delete();
		assertEquals(28, CommPortUtil.sendAndRecv(host, set, frame, 2000));
		// The same settings sent a second time are expected to leave the file unwritten.
		assertFalse(pl.exists());
		ok = new byte[3];
		assertEquals(3, CommPortUtil.sendAndRecv(host, request(0x11, half, value, value, 0, 0), ok, 2000));
		assertArrayEquals(request(0x11, 0x4F, 0x4B), ok);
		host.close();
	}

	@Test
	public void hostLinesAnswerAndSetTheNextPoll() throws Exception {
		hostLine("dyj", 0x21, 0xD1);
		hostLine("jt", 0x21, 0xE1);
		hostLine("hq", 0x20, 0xF1);
		// Drops polls sent before the last host change. Five polls are checked with contains,
		// since their order across the boards may vary.
		heard.clear();
		List<String> polls = new ArrayList<>();
		for (int i = 0; i < 5; i++)
			polls.add(KzbRtxHqmyComX.hexEnc(heard.poll(15, TimeUnit.SECONDS), 0, 6));
		// dyj: all four bytes to board 0x13; jt and hq: low halves to 0x13 (function 12), high halves to 0x21
		assertTrue(polls.toString(), polls.contains("1310d122d1d1"));
		assertTrue(polls.toString(), polls.contains("1312e122f1f1"));
		assertTrue(polls.toString(), polls.contains("2110e1e13344"));
	}

	@Test
	public void badReplyPutsDxPatternInFrames() {
		// The port names are never opened here; only the parsing into this instance's frames is
		// exercised.
		KzbRtxHqmyComX x = new KzbRtxHqmyComX("a", "b", "c", "d");
		byte[] reply1 = new byte[56], reply2 = new byte[28];
		Arrays.fill(reply1, (byte) 0x55);
		Arrays.fill(reply2, (byte) 0x55);
		reply1[0] = 0x13;
		reply2[0] = 0x21;
		// 56 and 28 are the reply lengths for boards 0x13 and 0x21, 14*(3+1) and 14*(1+1).
		x.parse1(reply1, 56);
		x.parse2(reply2, 28);
		assertEquals(0x55, x.hqRd[27]);
		reply1[0] = 0x14;
		x.parse1(reply1, 56);
		// A wrong address (0x14) and a reply one byte short are expected to make every frame byte
		// from index 2 alternate dx[0], dx[1].
		x.parse2(reply2, 27);
		for (byte[] frame : new byte[][] {x.dyjRd, x.jtRd, x.hqRd})
			for (int i = 2; i < frame.length; i++)
				assertEquals(x.dx[i % 2], frame[i]);
	}

	static Process main(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), KzbRtxHqmyComX.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged into stdout so the usage text can be read from one stream.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	@Test
	public void mainStopsOrLogsUsage() throws Exception {
		assertEquals(0, main("stop").waitFor());
		for (Process p : new Process[] {main(), main("foo")}) {
			// The output is read to its end before waitFor, so the child can't block on a full
			// pipe.
			assertTrue(IOUtils.toString(p.getInputStream(), "UTF-8").contains("start|stop"));
			assertEquals(0, p.waitFor());
		}
	}
}
