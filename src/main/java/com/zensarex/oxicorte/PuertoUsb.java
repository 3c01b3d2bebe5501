/*
 * Turns an Android USB connection into the byte stream that Programador reads and writes through
 * its Serie interface: bulk writes, timed single-byte reads, a purge, and DTR/RTS control. abrir
 * opens the device and builds the chip-specific subclass. Its constructor finds the bulk endpoints
 * and claims the interface, then configurar runs. If that fails, what was opened is released
 * before the exception propagates. Reads share one packet buffer with bufPos and bufLen, and
 * quitarCabecera lets a subclass strip packet prefixes. cerrar releases every claimed interface
 * and closes the connection.
 */
package com.zensarex.oxicorte;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * USB desde el móvil, para programar la placa sin drivers de ordenador.
 *
 * Dos chips para los dos tipos de placa:
 *   · Arduino Uno R3 original: CDC-ACM (SET_LINE_CODING y
 *     SET_CONTROL_LINE_STATE para DTR/RTS).
 *   · Clon con CH340/CH341: órdenes de fabricante para configurar el puerto
 *     y mover DTR/RTS.
 */
abstract class PuertoUsb implements Programador.Serie {

    /**
     * Used only to guess the board type; pareceArduino accepts all three, so the WCH VID counts as
     * both a clone and an Arduino.
     */
    static final int VID_ARDUINO = 0x2341;
    static final int VID_ARDUINO_SRL = 0x2A03;
    static final int VID_WCH       = 0x1A86; // el del clon

    static final int BAUDIOS = 115200;

    /**
     * Milliseconds allowed for each control transfer and each bulk write.
     */
    private static final int TIMEOUT_USB = 1000;

    /**
     * The port owns this connection, and cerrar closes it.
     */
    protected final UsbDeviceConnection con;
    protected UsbEndpoint entrada, salida;

    /**
     * Bytes from bufPos to bufLen - 1 are still unread; bufPos >= bufLen means the buffer is
     * empty.
     */
    private final byte[] buf;
    private int bufLen = 0, bufPos = 0;

    /** Interfaces ya tomadas, para soltarlas al cerrar (hay dos en el CDC). */
    private final List<UsbInterface> reclamadas = new ArrayList<>();

    // ── Identificación ──────────────────────────────────────────────────

    /** true si parece un clon con chip CH340 (VID de WCH). */
    static boolean pareceClon(UsbDevice d) {
        return d.getVendorId() == VID_WCH;
    }

    /** true si el VID es de uno de los tres fabricantes conocidos. */
    static boolean pareceArduino(UsbDevice d) {
        int v = d.getVendorId();
        return v == VID_ARDUINO || v == VID_ARDUINO_SRL || v == VID_WCH;
    }

    /** Abre el puerto correcto según {@code esCh340}. */
    static PuertoUsb abrir(UsbManager mgr, UsbDevice placa, boolean esCh340) throws IOException {
        UsbDeviceConnection con = mgr.openDevice(placa);
        // openDevice returns null on failure, and without permission that is the usual cause.
        if (con == null) {
            throw new IOException("no se puede abrir el USB (¿permiso denegado?)");
        }
        PuertoUsb puerto = null;
        try {
            // If the constructor throws, puerto is still null, so the connection is closed
            // directly. Once the object exists, cerrar also releases the interfaces it claimed.
            puerto = esCh340 ? new Ch340(con, placa) : new CdcAcm(con, placa);
            puerto.configurar();
            return puerto;
        } catch (IOException e) {
            if (puerto != null) puerto.cerrar();
            else con.close();
            throw e;
        }
    }

    /** La configuración concreta de cada chip: línea inicial + DTR. */
    abstract void configurar() throws IOException;

    protected PuertoUsb(UsbDeviceConnection con, UsbDevice placa, UsbInterface datos)
            throws IOException {
        this.con = con;
        // Only bulk endpoints are kept, and interrupt endpoints are skipped. If there are several
        // in one direction, the last one wins.
        for (int i = 0; i < datos.getEndpointCount(); i++) {
            UsbEndpoint e = datos.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (e.getDirection() == UsbConstants.USB_DIR_IN) entrada = e;
                else salida = e;
            }
        }
        if (entrada == null || salida == null) {
            throw new IOException("el USB no tiene los canales de datos esperados");
        }
        // Claimed only after both endpoints are found.
        reclamar(datos);
        // At least 64 bytes, or the IN endpoint's packet size if that is larger, so one bulk read
        // fits.
        buf = new byte[Math.max(64, entrada.getMaxPacketSize())];
    }

    /** Toma una interfaz, si el sistema la deja. */
    protected void reclamar(UsbInterface interfaz) throws IOException {
        // The true argument forces the claim, detaching any kernel driver bound to the interface.
        if (!con.claimInterface(interfaz, true)) {
            throw new IOException("no se puede usar el USB (lo tiene otra app)");
        }
        // Recorded so cerrar can release it.
        reclamadas.add(interfaz);
    }

    // ── Esperado por el Programador (Serie) ─────────────────────────────

    @Override
    public void escribir(byte[] datos) throws IOException {
        // Por trozos de hasta 4096 bytes; se avanza lo que el USB diga que envió.
        for (int o = 0; o < datos.length; ) {
            // Example: 10000 bytes go as 4096, 4096 and 1808 if each transfer completes. A short
            // transfer moves o only by what was actually sent, and the next chunk starts from
            // there.
            int n = Math.min(datos.length - o, 4096);
            byte[] t = new byte[n];
            System.arraycopy(datos, o, t, 0, n);
            int enviados = con.bulkTransfer(salida, t, n, TIMEOUT_USB);
            // Zero or a negative count is treated as failure, so the loop cannot spin forever
            // without progress.
            if (enviados <= 0) {
                throw new IOException("no se puede enviar por USB (¿cable suelto?)");
            }
            o += enviados;
        }
    }

    @Override
    public int leer(int msMax) throws IOException {
        long fin = System.currentTimeMillis() + msMax;
        // Refills the buffer until a byte is available or the deadline passes. It returns -1 on
        // timeout, otherwise a value from 0 to 255.
        while (bufPos >= bufLen) {
            long restante = fin - System.currentTimeMillis();
            if (restante <= 0) return -1;
            // Sondas cortas (como mucho 200 ms) hasta agotar el plazo.
            int n = con.bulkTransfer(entrada, buf, buf.length,
                    (int) Math.min(restante, 200));
            bufPos = 0;
            // A negative n from a failed or timed-out transfer becomes 0 through Math.max, so the
            // loop just polls again until the deadline.
            bufLen = Math.max(0, quitarCabecera(buf, n)); // ← quita la cabecera de estado
        }
        return buf[bufPos++] & 0xFF;
    }

    /**
     * Quita la cabecera de un paquete ya leído antes de que lo vea el
     * Programador. Por defecto no la hay y los bytes se dejan pasar tal cual.
     * Devuelve cuántos bytes válidos quedan en {@code datos} (como mucho
     * {@code n}).
     */
    protected int quitarCabecera(byte[] datos, int n) {
        // Default: the whole packet is data.
        return n;
    }

    @Override
    public void vaciar() throws IOException {
        // Drops buffered bytes, then reads with 20 ms polls until a poll returns nothing.
        bufLen = bufPos = 0;
        while (con.bulkTransfer(entrada, buf, buf.length, 20) > 0) {
            // purga
        }
    }

    void cerrar() {
        // Release errors are ignored so the connection is closed in every case.
        for (UsbInterface i : reclamadas) {
            try { con.releaseInterface(i); } catch (Exception ignorar) {}
        }
        con.close();
    }

    // ════════════════════════════════════════════════════════════════════
    //  CH340 / CH341
    // ════════════════════════════════════════════════════════════════════

    static final class Ch340 extends PuertoUsb {

        // ── Órdenes (bRequest) ───────────────────────────────────────────
        private static final int REQ_SERIAL_INIT = 0xA1;
        private static final int REQ_READ_REG    = 0x95;
        private static final int REQ_WRITE_REG   = 0x9A;
        private static final int REQ_SET_OUT     = 0xA4; // poner las líneas DTR/RTS

        /**
         * Vendor request type with the IN bit set; SALIDA is the same without it.
         */
        private static final int ENTRADA = UsbConstants.USB_TYPE_VENDOR
                | UsbConstants.USB_DIR_IN;   // 0xC0: leer registro
        private static final int SALIDA  = UsbConstants.USB_TYPE_VENDOR;

        // ── Registros (wValue/wIndex) ─────────────────────────────────────
        private static final int LCR_RX    = 0x80; // recibir habilitado
        private static final int LCR_TX    = 0x40; // transmitir habilitado
        private static final int LCR_CS8   = 0x03; // 8 bits; sin paridad, 1 bit de parada

        // Líneas DTR/RTS.
        private static final int SCL_DTR = 1 << 5;
        private static final int SCL_RTS = 1 << 6;

        Ch340(UsbDeviceConnection con, UsbDevice placa) throws IOException {
            // Interface 0 is taken as the data interface.
            super(con, placa, placa.getInterface(0));
        }

        /** Secuencia de arranque: entre juegos de registros se lee el estado. */
        @Override
        void configurar() throws IOException {
            // The fixed order of reads and writes is kept as is. The reads ignore both their
            // result and any failure, while any failed write aborts abrir with a message
            // suggesting the other board type.
            leerEstado(0x5F, 0);
            salida(REQ_SERIAL_INIT, 0x00, 0); // reset

            velocidad();

            leerEstado(REQ_READ_REG, (0x25 << 8) | 0x18);
            // The three bits combine to 0x03 | 0x40 | 0x80 = 0xC3.
            salida(REQ_WRITE_REG, (0x25 << 8) | 0x18,
                    LCR_CS8 | LCR_TX | LCR_RX);

            leerEstado(REQ_READ_REG, (0x07 << 8) | 0x06);
            salida(REQ_SERIAL_INIT, 0x501F, 0xD90A);

            velocidad();
            lineas(true); // DTR+RTS
            leerEstado(REQ_READ_REG, (0x07 << 8) | 0x06);
        }

        /** Escribe los registros de velocidad del puerto. */
        private void velocidad() throws IOException {
            salida(REQ_WRITE_REG, (0x13 << 8) | 0x12, 0xCC00 | 0x83);
            salida(REQ_WRITE_REG, (0x0F << 8) | 0x2C, 8);
        }

        private void salida(int req, int valor, int indice) throws IOException {
            // A negative result from controlTransfer means the device rejected or missed the
            // request.
            if (con.controlTransfer(SALIDA, req, valor, indice, null, 0,
                    TIMEOUT_USB) < 0) {
                throw new IOException("la placa no acepta las órdenes del CH340: prueba con "
                        + "«Original»");
            }
        }

        /** Lectura de registro; el valor leído no se usa. */
        private void leerEstado(int req, int valor) {
            byte[] estado = new byte[2];
            con.controlTransfer(ENTRADA, req, valor, 0, estado, 2, TIMEOUT_USB);
        }

        /** REQ_SET_OUT: las líneas van negadas, bit a 0 = DTR/RTS activas. */
        @Override
        public void lineas(boolean dtr) throws IOException {
            // Example: dtr true gives ~(0x20 | 0x40) & 0xFFFF = 0xFF9F, both lines active;
            // false gives 0xFFFF, both released.
            int valor = ~(dtr ? SCL_DTR | SCL_RTS : 0) & 0xFFFF;
            salida(REQ_SET_OUT, valor, 0);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  CDC-ACM (Uno original)
    // ════════════════════════════════════════════════════════════════════

    static final class CdcAcm extends PuertoUsb {

        /**
         * Interface number used as wIndex in class requests; it is 0 when no communication
         * interface is found.
         */
        private final int control; // interfaz de control: a donde van las órdenes

        /** Destinatario "interfaz" de las órdenes de clase (UsbConstants no lo trae). */
        private static final int USB_RECIP_INTERFACE = 0x01;

        CdcAcm(UsbDeviceConnection con, UsbDevice placa) throws IOException {
            super(con, placa, interfazDatos(placa));
            UsbInterface ctrl = interfazControl(placa);
            this.control = ctrl != null ? ctrl.getId() : 0;
            // Claimed in addition to the data interface, so cerrar releases both.
            if (ctrl != null) reclamar(ctrl);
        }

        /**
         * La interfaz de los datos: la de clase CDC Data (10) o, si no la
         * hay, la primera con al menos dos canales bulk.
         */
        private static UsbInterface interfazDatos(UsbDevice placa) throws IOException {
            // First pass: an interface of class CDC Data.
            for (int i = 0; i < placa.getInterfaceCount(); i++) {
                UsbInterface iface = placa.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    return iface;
                }
            }
            // Fallback: the first interface with two or more bulk endpoints.
            for (int i = 0; i < placa.getInterfaceCount(); i++) {
                UsbInterface iface = placa.getInterface(i);
                int bulks = 0;
                for (int e = 0; e < iface.getEndpointCount(); e++) {
                    if (iface.getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        bulks++;
                    }
                }
                if (bulks >= 2) return iface;
            }
            // Neither pass matched, so the message points the user to the clone type.
            throw new IOException("esta placa no se presenta como un Uno R3 original: "
                    + "prueba con «Clon (CH340)»");
        }

        /**
         * First interface of class CDC communication, or null if there is none.
         */
        private static UsbInterface interfazControl(UsbDevice placa) {
            for (int i = 0; i < placa.getInterfaceCount(); i++) {
                UsbInterface iface = placa.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) return iface;
            }
            return null;
        }

        @Override
        void configurar() throws IOException {
            // SET_LINE_CODING: 115200, 8N1.
            byte[] linea = { 0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08 };
            int r = con.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS
                            | USB_RECIP_INTERFACE,
                    0x20, 0, control, linea, linea.length, TIMEOUT_USB);
            // Failure here aborts abrir, which then closes the port.
            if (r < 0) {
                throw new IOException("la placa no acepta la configuración del puerto: "
                        + "prueba con «Clon (CH340)»");
            }
            // DTR (0x01) + RTS (0x02).
            lineas(true);
        }

        /** SET_CONTROL_LINE_STATE: DTR y RTS. */
        @Override
        public void lineas(boolean dtr) throws IOException {
            // Bit 0 is DTR and bit 1 is RTS, so 0b11 raises both and 0 drops both; unlike the
            // CH340, the bits are not inverted.
            int valor = dtr ? 0b11 : 0;
            if (con.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS
                            | USB_RECIP_INTERFACE,
                    0x22, valor, control, null, 0, TIMEOUT_USB) < 0) {
                // Failure aborts whichever call is in progress, configurar or a line change during
                // programming.
                throw new IOException("no se puede reiniciar el Arduino por USB");
            }
        }
    }
}
