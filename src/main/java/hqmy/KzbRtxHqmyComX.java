/*
 * Bridges three serial ports, called Dyj, Jt and Hq, to two control boards on a shared bus port
 * (com51) at addresses 0x13 and 0x21. The constructor loads a 4-byte parameter array per port from
 * a file or a default. run() then handshakes with the boards, opens the three listeners and polls
 * the boards every 5 s. Each poll sends the current parameters, and parse1/parse2 spread the board
 * replies into three 28-byte frames. A listener sends its port's frame back when asked and may
 * change that port's parameters. The parameter arrays and frames are shared between the listener
 * events and the polling loop, which all synchronize on this instance.
 */
package hqmy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import jk.sp.CommPortUtil;
import jk.utils.CRC16;
import jk.utils.SerialPortUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KzbRtxHqmyComX implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(KzbRtxHqmyComX.class);
	/**
	 * Port names are trimmed in the constructor, so a missing system property makes construction
	 * throw a NullPointerException.
	 */
	String com51;
	String comDyj;	String comJt;	String comHq;
	SerialPort com51_;
	SerialPort comDyj_;	SerialPort comJt_;	SerialPort comHq_;
	
	public KzbRtxHqmyComX() {
		this(System.getProperty("com51"), System.getProperty("comDyj"), System.getProperty("comJt"), System.getProperty("comHq"));
	}
	
	/**
	 * The polling loop in run() ends once this is true.
	 */
	boolean stop;
	/**
	 * Bus addresses of the two boards. Index 0 is polled first in fixRead, and each address's low
	 * nibble sets the expected reply length there.
	 */
	private byte[] kzbDzm;
	public KzbRtxHqmyComX(String com51, String comDyj, String comJt, String comHq) {
		this.com51 = com51.trim();
		this.comDyj = comDyj.trim();	this.comJt = comJt.trim();	this.comHq = comHq.trim();
		
		// The dx field initializer runs before this body, so dx is already set when the frame
		// filling below uses it, though it is declared further down.
		kzbDzm = new byte[] {0x13,0x21};
		
		dyjRd = new byte[28];
		// Each frame starts as 0x11, a zero status byte, then the dx pattern by index parity: even
		// indices get dx[0] and odd get dx[1]. It keeps this until parse1/parse2 first fill it.
		dyjRd[0] = 0x11;dyjRd[1] = 0x00; for(int i=2;i<dyjRd.length;i++) dyjRd[i] = dx[i%dx.length];
		jtRd = new byte[28];
		jtRd[0] = 0x11;jtRd[1] = 0x00; for(int i=2;i<jtRd.length;i++) jtRd[i] = dx[i%dx.length];
		hqRd = new byte[28];
		hqRd[0] = 0x11;hqRd[1] = 0x00; for(int i=2;i<hqRd.length;i++) hqRd[i] = dx[i%dx.length];
		
		File plf = null;
		try {
			plf = new File("dyj.pl");
			// A file of any length other than 4 gets the 0xDAC default, as a missing file does.
			if (plf.exists() && plf.length() == 4) {
				byte[] pls = FileUtils.readFileToByteArray(plf);
				log.info("load... dyj.pl:"+hexEnc(pls));
				if (pls.length == 4) 
					copy(pls,0,plDyj, 0, 4);
				log.info("loaded dyj.pl="+getPls(plDyj));
			}else {
				// toBytes gives the low byte first, so the default array is {0xAC,0x0D,0xAC,0x0D},
				// and both halves read back as 3500 through toInt.
				byte[] pl = toBytes(0xDAC);
				for(int i=0;i<plDyj.length;i++) plDyj[i] = pl[i%pl.length];
			}
			
			plf = new File("jt.pl");
			if (plf.exists() && plf.length() == 4) {
				byte[] pls = FileUtils.readFileToByteArray(plf);
				log.info("load... jt.pl:"+hexEnc(pls));
				if (pls.length == 4) 
					copy(pls,0,plJt, 0, 4);
				log.info("loaded jt.pl="+getPls(plJt));
			}else {
				byte[] pl = toBytes(0xDAC);
				for(int i=0;i<plJt.length;i++) plJt[i] = pl[i%pl.length];
			}
			
			plf = new File("hq.pl");
			if (plf.exists() && plf.length() == 4) {
				byte[] pls = FileUtils.readFileToByteArray(plf);
				log.info("load... hq.pl:"+hexEnc(pls));
				if (pls.length == 4) 
					copy(pls,0,plHq, 0, 4);
				log.info("loaded hq.pl="+getPls(plHq));
			}else {
				byte[] pl = toBytes(0xDAC);
				for(int i=0;i<plHq.length;i++) plHq[i] = pl[i%pl.length];
			}
		}catch(Exception e) {}
		
		// Each array is logged as two 16-bit values, with the lower index as the low byte.
		log.info("loaded pl:{}={},{}", "jt", toInt(plJt[0],plJt[1]), toInt(plJt[2],plJt[3]));
		log.info("loaded pl:{}={},{}", "hq", toInt(plHq[0],plHq[1]), toInt(plHq[2],plHq[3]));
		log.info("loaded pl:{}={},{}", "dyj", toInt(plDyj[0],plDyj[1]), toInt(plDyj[2],plDyj[3]));
	}

	
	/**
	 * Start time of the last fixRead; run() sleeps until 5000 ms after it.
	 */
	long tmLastWk = 0;
	/**
	 * Reply sent by every listener for functions 0xF0 and 0x20.
	 */
	byte[] okBuf = new byte[] {0x11,0x4F,0x4B};
	// 监听串口：交通,环境,电源监
	
	SerialPort listenDyj() throws Exception{
		SerialPort serialPort = CommPortUtil.openSerialPort(comDyj);
		serialPort.disableReceiveTimeout();
		serialPort.notifyOnDataAvailable(true);
		serialPort.addEventListener(new SerialPortEventListener() {
			byte[] rBuf = new byte[6];

			@Override
			public void serialEvent(SerialPortEvent evt) {
				SerialPort serialPort = (SerialPort)evt.getSource();
				String name = serialPort.getName();
				switch(evt.getEventType()){
				case SerialPortEvent.DATA_AVAILABLE:
					InputStream is = null;
					OutputStream os = null;
					try{
						is = serialPort.getInputStream();
						// A single read of at most 6 bytes; a request split across events is
						// handled as two partial frames, and after a read of -1 the previous request
						// still in rBuf is handled again.
						int len = is.read(rBuf);
						
						log.info(name+"-Dyj<{}:{}", len, hexEnc(rBuf,0,len));
						os = serialPort.getOutputStream();
						int func = rBuf[1]&0xF0;
						// Holding the instance lock keeps fixRead and parse1/parse2 from changing
						// plDyj or dyjRd while they are read or written here.
						synchronized(KzbRtxHqmyComX.this) {
							switch(func){
							case 0xF0:
								os.write(okBuf);
								break;
							case 0x10:
								if(!isEqual(plDyj,rBuf,2,4)) {
									String old = getPls(plDyj);
									copy(rBuf,2,plDyj,0, 4);
									// Writing the 4-byte array means the constructor's length == 4
									// check accepts this file on the next start. The write happens
									// only when the bytes differ, so a repeated 0x10 request does
									// not rewrite the file.
									FileUtils.writeByteArrayToFile(new File("dyj.pl"),plDyj);
									log.info("change pl:{}\n{}\n{}", "dyj", old, getPls(plDyj));
								}
								os.write(dyjRd);
								break;
							case 0x20:
								// Example: a request whose byte 1 is 0x21 copies rBuf[2..3] into
								// plDyj[2..3].
								copy(rBuf,2,plDyj,(rBuf[1]&0x0F)==0x00?0:2, 2);
								os.write(okBuf);
								break;
							}
						}
						os.flush();
					}catch(Exception e){
						log.error("数据处理异常：", e);
					}finally{
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}
					break;
				default:
					log.warn(name+":UnknowEventType:"+evt.getEventType());
					break;
				}
			}
		});
		return serialPort;
	}

	/**
	 * Same protocol as listenDyj, but on comJt with plJt, jt.pl and jtRd.
	 */
	SerialPort listenJt() throws Exception{
		SerialPort serialPort = CommPortUtil.openSerialPort(comJt);
		serialPort.disableReceiveTimeout();
		serialPort.notifyOnDataAvailable(true);
		serialPort.addEventListener(new SerialPortEventListener() {
			byte[] rBuf = new byte[6];

			@Override
			public void serialEvent(SerialPortEvent evt) {
				SerialPort serialPort = (SerialPort)evt.getSource();
				String name = serialPort.getName();
				switch(evt.getEventType()){
				case SerialPortEvent.DATA_AVAILABLE:
					InputStream is = null;
					OutputStream os = null;
					try{
						is = serialPort.getInputStream();
						int len = is.read(rBuf);
						
						log.info(name+"-Jt<{}:{}", len, hexEnc(rBuf,0,len));
						os = serialPort.getOutputStream();
						int func = rBuf[1]&0xF0;
						synchronized(KzbRtxHqmyComX.this) {
							switch(func){
							case 0xF0:
								os.write(okBuf);
								break;
							case 0x10:
								if(!isEqual(plJt,rBuf,2,4)) {
									String old = getPls(plJt);
									copy(rBuf,2,plJt,0, 4);
									FileUtils.writeByteArrayToFile(new File("jt.pl"),plJt);
									log.info("change pl:{}\n{}\n{}", "jt", old, getPls(plJt));
								}
								os.write(jtRd);
								break;
							case 0x20:
								copy(rBuf,2,plJt,(rBuf[1]&0x0F)==0x00?0:2, 2);
								os.write(okBuf);
								break;
							}
						}
						os.flush();
					}catch(Exception e){
						log.error("数据处理异常：", e);
					}finally{
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}
					break;
				default:
					log.warn(name+":UnknowEventType:"+evt.getEventType());
					break;
				}
			}
		});
		return serialPort;
	}

	/**
	 * Same protocol as listenDyj, but on comHq with plHq, hq.pl and hqRd.
	 */
	SerialPort listenHq() throws Exception{
		SerialPort serialPort = CommPortUtil.openSerialPort(comHq);
		serialPort.disableReceiveTimeout();
		serialPort.notifyOnDataAvailable(true);
		serialPort.addEventListener(new SerialPortEventListener() {
			byte[] rBuf = new byte[6];

			@Override
			public void serialEvent(SerialPortEvent evt) {
				SerialPort serialPort = (SerialPort)evt.getSource();
				String name = serialPort.getName();
				switch(evt.getEventType()){
				case SerialPortEvent.DATA_AVAILABLE:
					InputStream is = null;
					OutputStream os = null;
					try{
						is = serialPort.getInputStream();
						int len = is.read(rBuf);
						
						log.info(name+"-Hq<{}:{}", len, hexEnc(rBuf,0,len));
						os = serialPort.getOutputStream();
						int func = rBuf[1]&0xF0;
						synchronized(KzbRtxHqmyComX.this) {
							switch(func){
							case 0xF0:
								os.write(okBuf);
								break;
							case 0x10:
								if(!isEqual(plHq,rBuf,2,4)) {
									String old = getPls(plHq);
									copy(rBuf,2,plHq,0, 4);
									FileUtils.writeByteArrayToFile(new File("hq.pl"),plHq);
									log.info("change pl:{}\n{}\n{}", "hq", old, getPls(plHq));
								}
								os.write(hqRd);
								break;
							case 0x20:
								copy(rBuf,2,plHq,(rBuf[1]&0x0F)==0x00?0:2, 2);
								os.write(okBuf);
								break;
							}
						}
						os.flush();
					}catch(Exception e){
						log.error("数据处理异常：", e);
					}finally{
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}
					break;
				default:
					log.warn(name+":UnknowEventType:"+evt.getEventType());
					break;
				}
			}
		});
		return serialPort;
	}

	@Override
	public void run() {
		log.info("工作线程启动，初始化...");
		
		int wkPeriodMills = 5000; // FIXME: parametric!
		
		log.debug("业务功能-开始...");
		
		// handshake with the control boards first, exit if all fail
		try {
			// The handshake runs before any listener opens, so the three ports start answering
			// only once at least one board has replied.
			boolean[] ok = _handshake485(getKzbSerialPort());
			boolean anyOk = false;
			for(int i=0;i<ok.length;i++) {
				anyOk |= ok[i];
				log.info(String.format("握手结果: 0x%02x=%s", kzbDzm[i], ok[i]));
			}
			if(!anyOk)
				throw new Exception("全部握手失败，请检查串口或控制板连接线！");
		} catch(Exception e) {
			log.error("握手异常："+com51, e);
			System.exit(1);
		}
		
		// Any port that fails to open ends the process with status 1, even after the others have
		// opened.
		try{
			comDyj_ = listenDyj();
		}catch(Exception e) {
			log.error("打开串口监听异常："+comDyj, e);
			System.exit(1);
		}
		try {
			comJt_ = listenJt();
		}catch(Exception e) {
			log.error("打开串口监听异常："+comJt, e);
			System.exit(1);
		}
		try {
			comHq_ = listenHq();
		}catch(Exception e) {
			log.error("打开串口监听异常："+comHq, e);
			System.exit(1);
		}
		
		while (!stop) {
			log.debug("W...");
			
			// worker IO(sync)
			try {
				// Example: if fixRead started at t=0 and returned at t=2600, the loop sleeps 2400
				// ms. If a round took 5000 ms or more, the next starts at once.
				long tmSleep = tmLastWk + wkPeriodMills - System.currentTimeMillis();
				if(tmSleep>0) {
					Thread.sleep(tmSleep);
				}
				fixRead();
				dxTimes = 0;
			}catch (Exception e) {
				log.error("通讯异常：", e);
				// Post-increment means the exit happens on the fourth exception in a row (counter
				// 3 > 2), with status 0.
				if(dxTimes++>2) {log.error("连续多次断线，退出:"+dxTimes);System.exit(0);}
				// Dropping the bus port makes getKzbSerialPort open it again on the next round.
				SerialPortUtil.closeQuietly(com51_);com51_ = null;
			}
		}
		
		log.info("业务功能-结束！");
		
		log.info("工作线程停止！");
	}

	/**
	 * Opens the bus port lazily and reuses it until run() nulls it after a failed round.
	 */
	synchronized SerialPort getKzbSerialPort() throws Exception {
		if (com51_ == null) com51_ = CommPortUtil.openSerialPort(com51);
		return com51_;
	}
	
	/**
	 * Tries each board up to 3 rounds, re-sending only to boards that have not yet answered. A
	 * board passes only if it returns exactly 3 bytes: its address followed by the two fixed bytes
	 * in buf. It waits 1 s after each board and 5 s between rounds, and returns one flag per
	 * kzbDzm entry.
	 */
	private boolean[] _handshake485(SerialPort serialPort) throws Exception{
		byte[] sBuf = new byte[]{
				0x00, (byte)0xF0, 0x00, 0x00
		};
		byte[] rBuf = new byte[3];
		byte[] buf = new byte[]{
				0x00, 0x4F,0x4B
		};
		boolean[] ok = new boolean[kzbDzm.length];
		int totalTimes = 3; // FIXME: parametric !
		
		for(int t = 0; t < totalTimes; t++) {	// 重试支持
			int failCount = 0;
			for(int i=0;i<ok.length;i++)
				if(!ok[i]){
					sBuf[0] = kzbDzm[i];
					buf[0] = kzbDzm[i];
					// Called again for every board because byte 0 changes.
					CRC16.pad_modbus_crc16(sBuf);
					
					int len = CommPortUtil.sendAndRecv(getKzbSerialPort(), sBuf, rBuf, 1000);
					if (len == rBuf.length && Arrays.equals(rBuf, buf))
						ok[i] = true;
					else {
						ok[i] = false;
						failCount++;
					}
					Thread.sleep(1000); // pause between boards
				}
			if (failCount == 0) break;
			Thread.sleep(5000); // delay before retry
		}
		return ok;
	}
	
	private byte[] plDyj = new byte[4];
	private byte[] plJt = new byte[4];
	private byte[] plHq = new byte[4];
	
	/**
	 * Example: {0xAC,0x0D,0xAC,0x0D} gives "ac0dac0d[3500, 3500]".
	 */
	String getPls(byte[] pls) {
		return String.format("%s[%s, %s]", hexEnc(pls), toInt(pls[0],pls[1]), toInt(pls[2],pls[3]));
	}
	
	/**
	 * Toggled on each fixRead, so board 1's command alternates between two forms.
	 */
	boolean fixRead0 = false;
	byte[] dyjRd;	byte[] jtRd;	byte[] hqRd;
	/**
	 * dxTimes1 and dxTimes2 count bad replies from boards 1 and 2 in a row; dxTimes counts failed
	 * polling rounds in a row.
	 */
	int dxTimes1,dxTimes2,dxTimes;
	void fixRead() throws Exception {
		tmLastWk = System.currentTimeMillis();
		fixRead0 = !fixRead0;
		// Frame layout: address, function, 4 data bytes, then the two bytes that pad_modbus_crc16
		// fills.
		byte[] sBuf = new byte[8],rBuf;
		sBuf[0]=kzbDzm[0];
		synchronized(this) {
			// Odd calls send function 0x10 with all of plDyj. Even calls send 0x12 with plJt[0..1]
			// and plHq[0..1].
			if(fixRead0) {
				sBuf[1] = 0x10;
				copy(plDyj,0,sBuf,2, 4);
			}else{
				sBuf[1] = 0x12;
				copy(plJt,0,sBuf,2, 2);
				copy(plHq,0,sBuf,4, 2);
			}
		}
		CRC16.pad_modbus_crc16(sBuf);
		// The reply length is 14 bytes times (low nibble + 1): address 0x13 gives 56, address 0x21
		// gives 28.
		rBuf = new byte[14*((kzbDzm[0]&0x0F)+1)];
		int len = CommPortUtil.sendAndRecv(getKzbSerialPort(), sBuf, rBuf, 2000);
		// parse1 runs even on a short or failed reply and replaces the unusable bytes with filler
		// itself.
		parse1(rBuf,len);
		Thread.sleep(2000);	// pause before polling the second board
		
		// Board 2 always gets function 0x10 with the upper halves, plJt[2..3] and plHq[2..3].
		sBuf[0]=kzbDzm[1];
		sBuf[1] = 0x10;
		synchronized(this) {
			copy(plJt,2,sBuf,2, 2);
			copy(plHq,2,sBuf,4, 2);
		}
		CRC16.pad_modbus_crc16(sBuf);
		rBuf = new byte[14*((kzbDzm[1]&0x0F)+1)];
		len = CommPortUtil.sendAndRecv(getKzbSerialPort(), sBuf, rBuf, 2000);
		parse2(rBuf,len);
		if(log.isDebugEnabled()) {
			log.info("Dyj:{}", hexEnc(dyjRd));
			log.info("Jt :{}", hexEnc(jtRd));
			log.info("Hq :{}", hexEnc(hqRd));
		}
	}
	
	/**
	 * If the length or address is wrong, bytes 2 onward are overwritten with the dx pattern and
	 * byte 1 is used as received. The process exits with status 0 on the 7th bad reply in a row
	 * (counter 6 > 5). The highest index read, 55, fits the 56-byte reply.
	 */
	synchronized void parse1(byte[] buf, int len) {
		if(len!=buf.length||buf[0]!=kzbDzm[0]) {
			log.error(String.format("1#通讯回复字节数或地址码不符：%s/%s:%s", buf.length, len, hexEnc(buf,0,len)));
			if(dxTimes1++>5) {log.error("连续多次断线，退出:"+dxTimes1);System.exit(0);}
			for(int i=2;i<buf.length;i++) buf[i] = dx[i%dx.length];	// 通讯异常：这些指令是待刷新的 
		} else {
			dxTimes1 = 0;
		}
		byte ctrl = buf[1];
		// dyjRd takes ctrl's bits 0x33. jtRd's status maps bit 0x04 to 0x02 and bit 0x40 to 0x20;
		// for example, ctrl 0x44 gives jtRd[1]=0x22 and dyjRd[1]=0x00.
		dyjRd[1] = (byte)(ctrl&0x33); jtRd[1] = 0; if((ctrl&0x4)!=0)jtRd[1] |= 2; if((ctrl&0x40)!=0)jtRd[1] |= 0x20;
		int srcOffset = 12, dstOffset = 12;
		// Bytes 12..17 and, below, 8..9 are shared by all three frames. Frame bytes 6..7 and
		// 10..11 of jtRd and hqRd come from parse2 instead.
		for(int i=0;i<6;i++) { 
			dyjRd[dstOffset+i] = buf[srcOffset+i]; 
			jtRd[dstOffset+i] = buf[srcOffset+i];
			hqRd[dstOffset+i] = buf[srcOffset+i];
		}
		srcOffset = 8; dstOffset = 8;
		for(int i=0;i<2;i++) {
			dyjRd[dstOffset+i] = buf[srcOffset+i]; jtRd[dstOffset+i] = buf[srcOffset+i]; hqRd[dstOffset+i] = buf[srcOffset+i]; 
		}
		srcOffset = 2; dstOffset = 2;
		for(int i=0;i<10;i++) { dyjRd[dstOffset+i] = buf[srcOffset+i]; }
		// Reply bytes 18..27 go to dyjRd[18..27], where 2+10+6 = 18.
		srcOffset = 18; dstOffset = 2+10+6;
		for(int i=0;i<10;i++) { dyjRd[dstOffset+i] = buf[srcOffset+i]; }
		// ---- 交通 ---
		srcOffset = 28; dstOffset = 2;
		for(int i=0;i<2;i++) { jtRd[dstOffset+i] = buf[srcOffset+i]; }// jt0
		srcOffset = 40; dstOffset = 4;
		for(int i=0;i<2;i++) { jtRd[dstOffset+i] = buf[srcOffset+i]; }// jt1
		srcOffset = 30; dstOffset = 2+10+6;
		for(int i=0;i<10;i++) { jtRd[dstOffset+i] = buf[srcOffset+i]; }
		// ---- env ---
		srcOffset = 52; dstOffset = 2;
		for(int i=0;i<2;i++) { hqRd[dstOffset+i] = buf[srcOffset+i]; }// hq0
		srcOffset = 54; dstOffset = 4;
		for(int i=0;i<2;i++) { hqRd[dstOffset+i] = buf[srcOffset+i]; }// hq1
		srcOffset = 42; dstOffset = 2+10+6;
		for(int i=0;i<10;i++) { hqRd[dstOffset+i] = buf[srcOffset+i]; }
	}
	byte[] dx = new byte[]{(byte)0xef,(byte)0xfe};
	/**
	 * Board 2's 28-byte reply sets hqRd's status and fills bytes 6..7 and 10..11 of jtRd and hqRd.
	 * Its error handling and exit count work as in parse1.
	 */
	synchronized void parse2(byte[] buf, int len) {
		if(len!=buf.length||buf[0]!=kzbDzm[1]) {
			log.error(String.format("2#通讯回复字节数或地址码不符：%s/%s:%s", buf.length, len, hexEnc(buf,0,len)));
			if(dxTimes2++>5) {log.error("连续多次断线，退出:"+dxTimes2);System.exit(0);}
			for(int i=2;i<buf.length;i++) buf[i] = dx[i%dx.length];	// 通讯异常：这些指令是待刷新的 
		} else {
			dxTimes2 = 0;
		}
		hqRd[1] = (byte)(buf[1]&0x33);
		
		int srcOffset = 2, dstOffset = 6;
		for(int i=0;i<2;i++) { 
			jtRd[dstOffset+i] = buf[srcOffset+i]; 
		}
		srcOffset = 4; dstOffset = 10;
		for(int i=0;i<2;i++) { 
			jtRd[dstOffset+i] = buf[srcOffset+i]; 
		}
		srcOffset = 6; dstOffset = 6;
		for(int i=0;i<2;i++) { 
			hqRd[dstOffset+i] = buf[srcOffset+i]; 
		}
		srcOffset = 10; dstOffset = 10;
		for(int i=0;i<2;i++) { 
			hqRd[dstOffset+i] = buf[srcOffset+i]; 
		}
	}
	/**
	 * Two lowercase hex digits per byte; for example, {0x13,(byte)0xF0} gives "13f0".
	 */
	public static String hexEnc(byte[] buf,int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for(int i=offset;i<offset+len;i++)
			sb.append(String.format("%02x", buf[i]));
		return sb.toString();
	}

	public static String hexEnc(byte[] buf,int offset) {
		return hexEnc(buf,offset,buf.length-offset);
	}

	public static String hexEnc(byte[] buf) {
		return hexEnc(buf,0,buf.length);
	}
	
	/**
	 * Compares src[0..length) with dest starting at dest_offset, so a 0x10 request's bytes 2..5
	 * can be checked against a 4-byte array.
	 */
	public static boolean isEqual(byte[] src, byte[] dest, int dest_offset, int length) {
		boolean eq = true;
		for(int i=0;i<length;i++) if(src[i]!=dest[dest_offset+i]) {eq=false;break;}
		return eq;
	}
	
	/**
	 * Keeps only the low 16 bits, low byte first: 0xDAC gives {0xAC,0x0D}.
	 */
	public static byte[] toBytes(int pl) {
		byte[] buf = new byte[2];
		buf[0] = (byte)(pl&0xFF);buf[1] = (byte)((pl>>8)&0xFF);
		return buf;
	}
	
	/**
	 * Reverses toBytes: toInt(0xAC,0x0D) is 0x0DAC = 3500.
	 */
	public static int toInt(byte low, byte high) {
		return (high&0xFF)<<8 | (low&0xFF);
	}
	
	public static void copy(byte[] src,byte[]dest,int destOffset) {
		int pos = destOffset;
		for(byte b:src) dest[pos++] = b;
	}
	
	public static void copy(byte[] src,int srcOffset,byte[]dest,int destOffset,int len) {
		for(int i=0;i<len;i++) dest[i+destOffset] = src[i+srcOffset];
	}
	
	/**
	 * With no argument, or any other than start|stop, logs the usage line.
	 */
	public static void main(String[] args){
		// "start" runs the worker on the calling thread, so main returns only after the loop ends.
		// "stop" exits only this JVM.
		if(args.length>0 && args[0].equals("start")){
			KzbRtxHqmyComX app = new KzbRtxHqmyComX();
			app.run();
		}else if(args.length>0 && args[0].equals("stop")){
			System.exit(0);
		}else{
			log.error("请输入启动参数： start|stop");
		}
	}
}
