/*
 * Stand-in for the DNS server that publishes the PBX's SRV record: answers `_pwproxy._tcp.<domain>` SRV queries
 * over UDP for the domains in pbx.json (target: the PBX host name, port: the JSON port), NXDOMAIN for any other
 * name. Built on dnsjava's message classes; the app's JVM reaches it with -Ddns.server=127.0.0.1:<dns_port>.
 */
package pbx;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class PbxDns {

    static DatagramSocket start(PbxServer pbx, InetAddress lo) throws Exception {
        // This stub answers DNS only over UDP and never listens on TCP, unlike a standard DNS
        // server, which also answers over TCP. A client that retries a query over TCP, for example
        // after a truncated reply, therefore gets no answer here.
        DatagramSocket socket = new DatagramSocket(pbx.data.get("dns_port").getAsInt(), lo);
        PbxServer.daemon(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    byte[] answer = answer(pbx, new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()))).toWire(512);
                    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed()) PbxServer.log("dns: " + e);
                }
            }
        });
        return socket;
    }

    static Message answer(PbxServer pbx, Message query) throws Exception {
        Message m = new Message(query.getHeader().getID());
        m.getHeader().setFlag(Flags.QR);
        m.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) m.getHeader().setFlag(Flags.RD);
        Record q = query.getQuestion();
        m.addRecord(q, Section.QUESTION);
        boolean known = false;
        for (var d : pbx.data.getAsJsonArray("domains")) {
            known |= q.getName().equals(Name.fromString("_pwproxy._tcp." + d.getAsString() + "."));
        }
        if (!known) {
            m.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (q.getType() == Type.SRV || q.getType() == Type.ANY) {
            m.addRecord(new SRVRecord(q.getName(), DClass.IN, 60, 0, 0, pbx.data.get("json_port").getAsInt(),
                    Name.fromString(PbxServer.str(pbx.data, "host") + ".")), Section.ANSWER);
        }
        PbxServer.log("dns: " + q.getName() + " " + Type.string(q.getType()) + " -> " + Rcode.string(m.getHeader().getRcode()));
        return m;
    }
}
