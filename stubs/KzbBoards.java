// Stands in for the two control boards, addresses 0x13 and 0x21, on the RS485 line (com51):
// a plain device stand-in, not the boards' firmware.
// A handshake (address, F0, CRC) is answered with address 4F 4B; a poll (address, function,
// four setting bytes, CRC) with 14*((address&0x0F)+1) bytes: the address, the function as
// status byte, then the four setting bytes repeated to the end. A request with a bad CRC or
// another address gets no answer.
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Queue;

import jk.utils.CRC16;

public class KzbBoards {
	public static void main(String[] args) throws IOException {
		serve(args[0], null);
	}

	/** Answers requests on the boards' end of the line until it closes; heard, if given, gets each request. */
	public static void serve(String path, Queue<byte[]> heard) throws IOException {
		try (RandomAccessFile line = new RandomAccessFile(path, "rw")) {
			while (true) {
				byte[] head = new byte[2];
				line.readFully(head);
				byte[] req = Arrays.copyOf(head, head[1] == (byte) 0xF0 ? 4 : 8);
				line.readFully(req, 2, req.length - 2);
				if (heard != null)
					heard.add(req);
				byte[] crc = req.clone();
				CRC16.pad_modbus_crc16(crc);
				if (!Arrays.equals(crc, req) || (req[0] != 0x13 && req[0] != 0x21))
					continue;
				byte[] reply;
				if (req.length == 4) {
					reply = new byte[] {req[0], 0x4F, 0x4B};
				} else {
					reply = new byte[14 * ((req[0] & 0x0F) + 1)];
					reply[0] = req[0];
					reply[1] = req[1];
					for (int i = 2; i < reply.length; i++)
						reply[i] = req[2 + (i - 2) % 4];
				}
				line.write(reply);
			}
		}
	}
}
