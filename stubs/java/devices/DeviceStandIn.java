/*
 * Stand-in for the app's devices (sensors and RGBW controllers), which are hardware: it plays
 * each device it is given over UDP, as the app's code reads them. It listens on Sys's send port
 * (5556) at 127.0.0.1 and answers the sender's address on Sys's server port (5555) after a short
 * pause, since the app binds that port only after it has sent.
 *   java -cp target/classes devices.DeviceStandIn MAC:TYPE:PASSWORD[:NETWORK:NETWORK_PASSWORD] ...
 */
package devices;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DeviceStandIn extends Thread {
    public static class Device {
        public final String mac, typ, pass;
        public String network = "", networkPass = "";

        Device(String spec) {
            String[] p = spec.split(":", -1);
            mac = p[0].toUpperCase();
            typ = p[1];
            pass = p[2];
            if (p.length > 4) {
                network = p[3];
                networkPass = p[4];
            }
        }
    }

    public final List<Device> devices = new ArrayList<>();
    private final DatagramSocket socket;

    public DeviceStandIn(String... specs) throws Exception {
        for (String spec : specs) devices.add(new Device(spec));
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5556));
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn standIn = new DeviceStandIn(args);
        for (Device d : standIn.devices) System.out.println("Device " + d.mac + " type " + d.typ + " on UDP 127.0.0.1:5556");
        standIn.run();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                String msg = new String(buf, 0, in.getLength());
                List<String> answers = new ArrayList<>();
                for (Device d : devices) {
                    String answer = answer(d, msg);
                    if (answer != null) answers.add(answer);
                }
                if (!answers.isEmpty()) Thread.sleep(300);
                for (String answer : answers) {
                    byte[] b = answer.getBytes();
                    socket.send(new DatagramPacket(b, b.length, in.getAddress(), 5555));
                }
            } catch (Exception ex) {
                if (!socket.isClosed()) ex.printStackTrace();
            }
        }
    }

    private static String answer(Device d, String msg) {
        if (msg.equals("GET_ALL")) return d.mac + d.typ;
        if (!msg.toUpperCase().startsWith(d.mac)) return null;
        String cmd = msg.substring(12);
        if (cmd.equals("99=")) return d.mac + d.typ + "99=" + d.pass;
        if (!cmd.startsWith(d.typ)) return null;
        cmd = cmd.substring(d.typ.length());
        if (cmd.equals("98=")) return msg + d.network;
        if (cmd.equals("97=")) return msg + d.networkPass;
        if (cmd.startsWith("98x=")) {
            d.network = cmd.substring(4);
            System.out.println(d.mac + ": network name set to " + d.network);
        } else if (cmd.startsWith("97x=")) {
            d.networkPass = cmd.substring(4);
            System.out.println(d.mac + ": network password set to " + d.networkPass);
        }
        return null;
    }
}
