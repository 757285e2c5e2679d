/*
 * Stand-in for WireGuard's Go backend and the VPN device, which can't run here: no VPN interface,
 * no encryption. Bringing a tunnel up sends one datagram over UDP to the first peer that has an endpoint, and
 * the bytes of every reply count as that peer's received bytes.
 */
package com.wireguard.android.backend;

import android.content.Context;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class GoBackend {
    private DatagramSocket socket;
    private Peer peer;
    private volatile long rx, tx;

    public GoBackend(Context context) {}

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (socket != null) socket.close();
        socket = null;
        if (state == Tunnel.State.UP) {
            peer = config.getPeers().stream().filter(p -> p.getEndpoint().isPresent()).findFirst().get();
            InetEndpoint e = peer.getEndpoint().get();
            DatagramSocket s = new DatagramSocket();
            byte[] hello = ("handshake " + peer.getPublicKey().toBase64()).getBytes();
            s.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(e.getHost()), e.getPort()));
            rx = 0;
            tx = hello.length;
            socket = s;
            Thread t = new Thread(() -> {
                byte[] buf = new byte[65536];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        rx += p.getLength();
                    }
                } catch (Exception closed) {
                    // The socket was closed by DOWN.
                }
            });
            t.setDaemon(true);
            t.start();
        }
        tunnel.onStateChange(state);
        return state;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        Statistics s = new Statistics();
        if (socket != null) s.add(peer.getPublicKey(), rx, tx, 0);
        return s;
    }
}
