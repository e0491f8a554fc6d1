/*
 * Stand-in for the SS20 SCADASwitch hardware, so that the GUI can be run and tested without a
 * device. It is not the firmware: it answers what the GUI's code waits for, and keeps a real
 * configuration of tag records.
 *
 *   java stubs/SS20Device.java [link]        (default link /dev/ttyUSB0; needs socat)
 *
 * socat makes a pseudo-terminal with the link pointing at it; the GUI opens the link as its serial
 * port. On this console, "tap" and "gui" set the USB mode switch; in TAP mode each further line
 * typed here is sent to the port as tapped traffic, and commands from the port get no answer.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SS20Device {
    static final int ACK = 0x06, ENQ = 0x05, ESC = 0x1B;
    static final String PROMPT = "\r\n>";
    static final String FIRMWARE = "VelneDex SS20 SCADASwitch firmware 2.1.0";
    static final int TAG_SITE_INFO = 0x01, TAG_COUNT = 0xFF;

    /** Bytes from the GUI, -1 once the port side has ended. */
    final BlockingQueue<Integer> rx = new LinkedBlockingQueue<>();
    final OutputStream port;
    volatile boolean tap;
    /** The device's configuration: each record is the tag byte and its payload, without CRC. */
    List<byte[]> config = factory();

    SS20Device(OutputStream port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        String link = args.length > 0 ? args[0] : "/dev/ttyUSB0";
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "-")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        SS20Device device = new SS20Device(socat.getOutputStream());
        Thread reader = new Thread(() -> {
            InputStream in = socat.getInputStream();
            try {
                for (int b; (b = in.read()) >= 0;)
                    device.rx.add(b);
            } catch (IOException e) {
                // socat has gone
            }
            device.rx.add(-1);
        });
        reader.setDaemon(true);
        reader.start();
        while (!new File(link).exists() && socat.isAlive())
            Thread.sleep(20);
        if (!socat.isAlive()) {
            System.out.println("socat could not make " + link);
            System.exit(1);
        }
        Thread console = new Thread(device::console);
        console.setDaemon(true);
        console.start();
        System.out.println("SS20 stand-in ready on " + link + " (type tap or gui to set the USB mode switch)");
        device.run();
        System.exit(0);
    }

    /** The USB mode switch, and the traffic tapped in TAP mode. */
    void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null;) {
                if (line.equals("tap") || line.equals("gui")) {
                    tap = line.equals("tap");
                    System.out.println("USB mode switch: " + line.toUpperCase());
                } else if (tap) {
                    send(line + "\r\n");
                } else {
                    System.out.println("GUI mode: type tap to send lines as tapped traffic");
                }
            }
        } catch (IOException e) {
            // no console
        }
    }

    void run() throws Exception {
        while (true) {
            String command = readLine(0);
            if (command == null)
                return;
            switch (command) {
                case "":
                    send(PROMPT);
                    break;
                case "version":
                    send("version\r\n" + FIRMWARE + PROMPT);
                    log("version: " + FIRMWARE);
                    break;
                case "get":
                    get();
                    break;
                case "set":
                    set();
                    break;
                case "default":
                    send("default\r\nRestore the factory configuration (Y/N): ");
                    if (confirmed()) {
                        config = factory();
                        log("default: factory configuration restored");
                        restart("Factory configuration restored");
                    } else {
                        log("default: not confirmed");
                        send(PROMPT);
                    }
                    break;
                case "reset":
                    log("reset");
                    restart("reset\r\n>reset");
                    break;
                case "upgrade":
                    send("upgrade\r\nErase the firmware and start the boot loader (Y/N): ");
                    if (confirmed()) {
                        bootLoader();
                    } else {
                        log("upgrade: not confirmed");
                        send(PROMPT);
                    }
                    break;
                default:
                    send(command + "\r\ninvalid command" + PROMPT);
                    log(command + ": invalid command");
            }
        }
    }

    /** Sends every stored record, each once the GUI has acknowledged the one before, then the count. */
    void get() throws InterruptedException {
        send("get\r\nSend ACK to recieve the configuration\r\n");
        int sent = 0;
        for (byte[] record : config) {
            if (!ack()) {
                log("get: no ACK, stopped after " + sent + " records");
                send(PROMPT);
                return;
            }
            send(withCrc(record));
            sent++;
        }
        if (ack())
            send(withCrc(record(TAG_COUNT, le(sent, 2))));
        ack(); // the GUI acknowledges the count record too
        send(PROMPT);
        log("get: sent " + sent + " records");
    }

    /** Takes records until the count record; a matching count makes them the configuration. */
    void set() throws InterruptedException {
        send("set\r\nReady, transmit the configuration\r\n");
        log("set: receiving records");
        List<byte[]> received = new ArrayList<>();
        while (true) {
            byte[] frame = frame();
            if (frame == null) {
                log("set: timed out after " + received.size() + " records, configuration unchanged");
                send(PROMPT);
                return;
            }
            if (tap) // the switch was set to TAP: records are neither checked nor answered
                continue;
            int n = frame.length - 2;
            if (n < 1 || crc(frame, n) != ((frame[n] & 0xFF) << 8 | (frame[n + 1] & 0xFF))) {
                log("set: record refused, CRC wrong");
                continue;
            }
            byte[] record = Arrays.copyOf(frame, n);
            if ((record[0] & 0xFF) == TAG_COUNT) {
                int count = (record[1] & 0xFF) | (record[2] & 0xFF) << 8;
                if (count == received.size()) {
                    config = received;
                    send((char) ACK + PROMPT);
                    log("set: stored " + count + " records");
                } else {
                    send(PROMPT);
                    log("set: count " + count + " but " + received.size() + " records, configuration unchanged");
                }
                return;
            }
            // the site info is kept as a C string, and sent back without its NUL
            if (record[0] == TAG_SITE_INFO && n > 1 && record[n - 1] == 0)
                record = Arrays.copyOf(record, n - 1);
            received.add(record);
            send(String.valueOf((char) ACK));
        }
    }

    /** After the erase: ENQ, ESC ESC ESC answered with "...", then Intel HEX records. */
    void bootLoader() throws InterruptedException {
        send("Erasing firmware\r\n" + (char) ENQ);
        int escapes = 0;
        while (escapes < 3) {
            Integer b = rx.poll(30, TimeUnit.SECONDS);
            if (b == null || b < 0) {
                log("upgrade: no escape sequence, boot loader left");
                restart("");
                return;
            }
            escapes = b == ESC ? escapes + 1 : 0;
        }
        send("...");
        int records = 0, dataBytes = 0, refused = 0;
        while (true) {
            Integer b;
            do { // a CR of the previous line may remain
                b = rx.poll(30, TimeUnit.SECONDS);
            } while (b != null && b >= 0 && b != ':');
            String count = b == null || b < 0 ? null : chars(2);
            if (count == null) {
                log("upgrade: stopped, " + records + " records, " + dataBytes + " data bytes, " + refused + " refused");
                restart("");
                return;
            }
            byte[] hex = hexRecord(count);
            if (hex == null) {
                refused++;
                continue;
            }
            send(String.valueOf((char) ACK));
            records++;
            if (hex[3] == 0x00)
                dataBytes += hex[0] & 0xFF;
            if (hex[3] == 0x01) {
                log("upgrade: loaded " + records + " records, " + dataBytes + " data bytes, " + refused + " refused");
                restart("Firmware loaded");
                return;
            }
        }
    }

    /** The rest of a record after ':' and its count; null when it is not hex or its checksum is wrong. */
    byte[] hexRecord(String count) throws InterruptedException {
        try {
            int length = Integer.parseInt(count, 16);
            String rest = chars(2 * (length + 4));
            if (rest == null)
                return null;
            String text = count + rest;
            byte[] hex = new byte[text.length() / 2];
            int sum = 0;
            for (int i = 0; i < hex.length; i++) {
                hex[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
                sum += hex[i] & 0xFF;
            }
            return (sum & 0xFF) == 0 ? hex : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String chars(int n) throws InterruptedException {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) {
            Integer b = rx.poll(5, TimeUnit.SECONDS);
            if (b == null || b < 0)
                return null;
            s.append((char) (int) b);
        }
        return s.toString();
    }

    /** Answers the Y/N question: true when the line is Y. */
    boolean confirmed() throws InterruptedException {
        String answer = readLine(30000);
        if (answer != null)
            send(answer);
        return "Y".equalsIgnoreCase(answer);
    }

    void restart(String before) throws InterruptedException {
        send(before + "\r\nRestarting ...");
        Thread.sleep(200);
        send("\r\n" + FIRMWARE + PROMPT);
    }

    /**
     * A command line, ended by CR; control characters are dropped, and so is everything while the
     * switch is in TAP mode. A timeout of 0 waits for ever; null on timeout or when the port ends.
     */
    String readLine(long timeoutMs) throws InterruptedException {
        StringBuilder line = new StringBuilder();
        while (true) {
            Integer b = timeoutMs == 0 ? rx.take() : rx.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (b == null || b < 0)
                return null;
            if (tap) {
                line.setLength(0);
            } else if (b == '\r') {
                return line.toString().trim();
            } else if (b >= ' ') {
                line.append((char) (int) b);
            }
        }
    }

    /** Waits for the GUI's ACK; other bytes are dropped. */
    boolean ack() throws InterruptedException {
        while (true) {
            Integer b = rx.poll(6, TimeUnit.SECONDS);
            if (b == null || b < 0)
                return false;
            if (b == ACK)
                return true;
        }
    }

    /** One binary record: the bytes that arrive until the line has been quiet for 50 ms. */
    byte[] frame() throws InterruptedException {
        Integer b = rx.poll(6, TimeUnit.SECONDS);
        if (b == null || b < 0)
            return null;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (b != null && b >= 0) {
            frame.write(b);
            b = rx.poll(50, TimeUnit.MILLISECONDS);
        }
        return frame.toByteArray();
    }

    synchronized void send(String s) {
        send(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    synchronized void send(byte[] b) {
        try {
            port.write(b);
            port.flush();
        } catch (IOException e) {
            log("port closed: " + e.getMessage());
        }
    }

    static void log(String line) {
        System.out.println(line);
    }

    /** CRC-16/MODBUS of the first n bytes. */
    static int crc(byte[] b, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** The record and its CRC, low byte first as the device sends it (the GUI appends the high byte first). */
    static byte[] withCrc(byte[] record) {
        int crc = crc(record, record.length);
        byte[] b = Arrays.copyOf(record, record.length + 2);
        b[record.length] = (byte) crc;
        b[record.length + 1] = (byte) (crc >> 8);
        return b;
    }

    static byte[] record(int tag, byte... payload) {
        byte[] b = new byte[payload.length + 1];
        b[0] = (byte) tag;
        System.arraycopy(payload, 0, b, 1, payload.length);
        return b;
    }

    static byte[] le(long value, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (value >> (8 * i));
        return b;
    }

    /** Factory settings, in the payload layouts that the GUI sends and reads. */
    static List<byte[]> factory() {
        List<byte[]> r = new ArrayList<>();
        r.add(record(TAG_SITE_INFO)); // empty site info
        for (int tag = 0x02; tag <= 0x04; tag++)
            r.add(record(tag, (byte) 0)); // RS-485 on, no termination, no bus output
        for (int tag = 0x05; tag <= 0x15; tag += 8) { // IN 1, IN 2, OUT
            r.add(record(tag, le(9600, 4)));
            r.add(record(tag + 1, (byte) 0)); // parity N
            r.add(record(tag + 2, le(8, 2))); // data bits
            r.add(record(tag + 3, le(1, 2))); // stop bits
            r.add(record(tag + 4, le(0, 2))); // delta delay
            r.add(record(tag + 5, le(1, 2))); // RTS off
            r.add(record(tag + 6, le(10, 2))); // key delay
            r.add(record(tag + 7, (byte) 0)); // no byte removal
        }
        r.add(record(0x1D, (byte) 0)); // no CRC check on IN 1, IN 2
        r.add(record(0x1E, (byte) 0));
        r.add(record(0x1F, le(1000, 2))); // response timeout
        byte[] identity = new byte[512]; // nothing translated
        for (int i = 0; i < 256; i++)
            identity[2 * i] = (byte) i;
        for (int tag = 0x20; tag <= 0x24; tag += 4) { // COM1, COM2 address blocking off
            r.add(record(tag, (byte) 0));
            r.add(record(tag + 1, (byte) 0));
            r.add(record(tag + 2, identity));
            r.add(record(tag + 3, new byte[256]));
        }
        r.add(record(0x28, (byte) 0)); // write protection off, no rules
        r.add(record(0x2A, (byte) 0));
        r.add(record(0x2C, (byte) 0)); // com watchdog off
        r.add(record(0x2D, le(2, 2))); // COM1 or COM2
        r.add(record(0x2E, le(0, 2))); // drop relay
        for (int tag = 0x2F; tag <= 0x35; tag += 6) {
            r.add(record(tag, le(0, 2))); // request
            r.add(record(tag + 1, le(0, 2))); // any unblocked data
            r.add(record(tag + 2, le(1, 2))); // address 1
            r.add(record(tag + 3, le(10, 4))); // 10
            r.add(record(tag + 4, le(1, 2))); // minutes
            r.add(record(tag + 5, le(600000, 4))); // the same in milliseconds
        }
        for (int tag = 0x3B; tag <= 0x3D; tag++)
            r.add(record(tag, le(500, 2))); // BSAP delta
        for (int tag = 0x3E; tag <= 0x41; tag++)
            r.add(record(tag, (byte) 0)); // no BSAP, no keep alive
        return r;
    }
}
