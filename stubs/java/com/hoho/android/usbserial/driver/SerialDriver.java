package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import stubs.serial.SerialLine;

/**
 * Stand-in base of the usb-serial-for-android drivers: one port, whose data goes over the
 * stubs.serial.SerialLine attached under the USB device's name.
 */
abstract class SerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    SerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private SerialLine line;

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            if (connection == null) throw new IllegalArgumentException("Connection is null");
            line = SerialLine.find(device.getDeviceName());
            if (line == null) throw new IOException("Could not claim the device interface");
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("Already closed");
            connection.close();
            connection = null;
            line = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (line == null) throw new IOException("Not open");
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            if (dataBits < 5 || dataBits > 8) throw new UnsupportedOperationException("Unsupported data bits: " + dataBits);
            if (stopBits != STOPBITS_1 && stopBits != STOPBITS_2) throw new UnsupportedOperationException("Unsupported stop bits: " + stopBits);
            if (parity < PARITY_NONE || parity > PARITY_SPACE) throw new UnsupportedOperationException("Unsupported parity: " + parity);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (line == null) throw new IOException("Not open");
            return line.write(src, src.length);
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (line == null) throw new IOException("Not open");
            return line.read(dest, dest.length, timeoutMillis);
        }
    }
}
