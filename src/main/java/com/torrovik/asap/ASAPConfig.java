/*
 * Holds the transport settings in static fields and builds transports from them on demand: Client
 * and Server each read the current type and pick the matching transport, falling back to the
 * intent transport when none is set. The settings must be in place before getTransport is called,
 * because each call reads them at that moment.
 */
package com.torrovik.asap;

import java.util.concurrent.CountDownLatch;

/**
 * Process-wide ASAP settings; builds the client and server transports of the chosen type.
 * Before any type is set, both sides use the intent transport.
 */
public class ASAPConfig {

    private static final int DEFAULT_TCP_PORT = 8080;

    /**
     * Null means no type has been chosen yet; both sides then use the intent transport, as they do
     * for the INTENT value.
     */
    private static ASAPTransport.Type transportType = null;
    private static String tcpTransportAddress = "localhost";
    private static int tcpTransportPort = DEFAULT_TCP_PORT;
    private static IUsbPort usbPort = null;
    private static long requestTimeout = 60000;
    /**
     * A latch with count 0, so awaiting it returns at once until a caller installs a new one.
     */
    private static CountDownLatch responseWaiter = new CountDownLatch(0);

    public static ASAPTransport.Type getTransportType() {
        return transportType;
    }

    public static void setTransportType(ASAPTransport.Type type) {
        transportType = type;
    }

    /**
     * Host the TCP client connects to.
     */
    public static void setTcpTransportAddress(String address) {
        tcpTransportAddress = address;
    }

    public static void setTcpTransportPort(int port) {
        tcpTransportPort = port;
    }

    /**
     * Port pair of the USB transport (its getClient side for the client, getServer for the server).
     */
    public static void setUsbPort(IUsbPort port) {
        usbPort = port;
    }

    public static long getRequestTimeout() {
        return requestTimeout;
    }

    public static void setRequestTimeout(long timeout) {
        requestTimeout = timeout;
    }

    /**
     * How long the server gives its handler for one XCHG request.
     */
    public static long getServerResponseTimeout() {
        // Returns the same field as getRequestTimeout, so setRequestTimeout changes both.
        return requestTimeout;
    }

    public static CountDownLatch getResponseWaiter() {
        return responseWaiter;
    }

    public static void setResponseWaiter(CountDownLatch waiter) {
        responseWaiter = waiter;
    }

    public static class Client {
        public static ASAPTransport getTransport() {
            if (transportType == null) {
                return DefaultAndroidTransport.getClient();
            }
            switch (transportType) {
                case TCP:
                    return TCPTransport.getClient(tcpTransportAddress, tcpTransportPort);
                case USB:
                    // Needs setUsbPort first: while usbPort is still null this line throws
                    // NullPointerException.
                    return UsbTransport.getClient(usbPort.getClient());
                case TWO_POINT:
                    // The two sides of TWO_POINT use different ends: the client gets point one and
                    // the server point two.
                    return TwoPointTransport.getPointOne();
                default:
                    return DefaultAndroidTransport.getClient();
            }
        }
    }

    public static class Server {
        public static ASAPTransport getTransport() {
            if (transportType == null) {
                return DefaultAndroidTransport.getServer();
            }
            switch (transportType) {
                case TCP:
                    return TCPTransport.getServer(tcpTransportPort);
                case USB:
                    return UsbTransport.getServer(usbPort.getServer());
                case TWO_POINT:
                    return TwoPointTransport.getPointTwo();
                default:
                    return DefaultAndroidTransport.getServer();
            }
        }
    }
}
