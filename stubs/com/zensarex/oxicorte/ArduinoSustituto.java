/*
 * Sustituto de una placa Arduino Uno (no es una de verdad) enchufada por USB, para las pruebas con
 * Robolectric: un bootloader STK500 v1 con su flash, su firma y las órdenes que usa Programador, tras
 * un chip CH340 (VID 1A86, interfaz 0) o CDC-ACM (VID 2341, interfaces COMM y CDC Data). Le llegan
 * los bulkTransfer y controlTransfer de UsbDeviceConnection por la sombra Conexion; la sombra Gestor
 * hace de diálogo de permiso USB del sistema. Uso: @Config(shadows = {ArduinoSustituto.Conexion.class,
 * ArduinoSustituto.Gestor.class}) y ArduinoSustituto.enchufar(contexto, placa).
 */
package com.zensarex.oxicorte;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

public class ArduinoSustituto {

	static final byte[] FIRMA_328P = {0x1E, (byte) 0x95, 0x0F};
	private static final int INSYNC = 0x14, OK = 0x10, NOSYNC = 0x15, EOP = 0x20;

	/** La placa enchufada ahora (una como mucho); el diálogo de permiso la deja o no. */
	static volatile ArduinoSustituto enchufado;
	static volatile boolean permitir = true;

	final boolean ch340;
	final byte[] firma;
	final byte[] flash = new byte[32768];
	final UsbDevice dispositivo;
	/** Dirección de flash cuyo byte no se deja escribir (celda rota), o -1. */
	int celdaRota = -1;

	private boolean dtr, enBootloader;
	private int palabra;
	private final ByteArrayOutputStream orden = new ByteArrayOutputStream();
	private final ArrayDeque<Byte> respuesta = new ArrayDeque<>();

	ArduinoSustituto(boolean ch340, byte[] firma) {
		this.ch340 = ch340;
		this.firma = firma;
		Arrays.fill(flash, (byte) 0xFF);
		dispositivo = ch340 ? dispositivoCh340() : dispositivoCdc();
	}

	/** La enchufa: queda en la lista de UsbManager, aún sin permiso. */
	static void enchufar(Context c, ArduinoSustituto placa) {
		enchufado = placa;
		UsbManager usb = c.getSystemService(UsbManager.class);
		((ShadowUsbManager) org.robolectric.shadow.api.Shadow.extract(usb)).addOrUpdateUsbDevice(placa.dispositivo, false);
	}

	// --- descripciones USB ---------------------------------------------------------

	private static UsbDevice dispositivoCh340() {
		UsbInterface i = new UsbInterface(0, 0, "CH340", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
		i.setEndpoints(new UsbEndpoint[]{
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
		return dispositivo(0x1A86, 0x7523, "USB Serial", i);
	}

	private static UsbDevice dispositivoCdc() {
		UsbInterface com = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1);
		com.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)});
		UsbInterface datos = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		datos.setEndpoints(new UsbEndpoint[]{
				new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		return dispositivo(0x2341, 0x0043, "Arduino Uno", com, datos);
	}

	private static UsbDevice dispositivo(int vid, int pid, String nombre, UsbInterface... interfaces) {
		UsbConfiguration conf = new UsbConfiguration(1, null, 0x80, 50);
		conf.setInterfaces(interfaces);
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 2, 0, 0, "Sustituto", nombre, "1.0",
				new UsbConfiguration[]{conf}, null, false, false, false, false, false)
				.build(new android.hardware.usb.IUsbSerialReader.Default());
	}

	// --- líneas y reset --------------------------------------------------------------

	/** Activar DTR tras tenerlo suelto descarga el condensador del reset: arranca el bootloader. */
	private synchronized void ponerDtr(boolean activo) {
		if (activo && !dtr) { enBootloader = true; orden.reset(); respuesta.clear(); }
		dtr = activo;
	}

	private int control(int tipo, int peticion, int valor, byte[] datos, int largo) {
		boolean fabricante = (tipo & UsbConstants.USB_TYPE_MASK) == UsbConstants.USB_TYPE_VENDOR;
		if (fabricante != ch340) return -1;
		if (ch340) {
			if (peticion == 0xA4) ponerDtr((valor & 0x20) == 0);
			if ((tipo & UsbConstants.USB_DIR_IN) != 0 && datos != null) { Arrays.fill(datos, 0, largo, (byte) 0); return largo; }
			return 0;
		}
		if (peticion == 0x22) ponerDtr((valor & 1) != 0);
		return peticion == 0x20 || peticion == 0x22 ? largo : -1;
	}

	// --- bootloader STK500 v1 --------------------------------------------------------

	private synchronized void recibir(byte[] b, int desde, int largo) {
		if (!enBootloader) return;    // corre el programa de la placa: no escucha
		for (int i = desde; i < desde + largo; i++) {
			orden.write(b[i]);
			byte[] o = orden.toByteArray();
			int falta = largoOrden(o);
			if (falta < 0) { responder(NOSYNC); orden.reset(); }
			else if (o.length == falta) { ejecutar(o); orden.reset(); }
		}
		notifyAll();
	}

	/** Cuántos bytes lleva la orden que empieza por o[0], o -1 si no se conoce. */
	private static int largoOrden(byte[] o) {
		switch (o[0]) {
			case 0x30: case 0x50: case 0x51: case 0x75: return 2;
			case 0x55: return 4;
			case 0x74: return 5;
			case 0x64: return o.length < 3 ? Integer.MAX_VALUE : 5 + (((o[1] & 0xFF) << 8) | (o[2] & 0xFF));
			default: return -1;
		}
	}

	private void ejecutar(byte[] o) {
		if (o[o.length - 1] != EOP) { responder(NOSYNC); return; }
		responder(INSYNC);
		switch (o[0]) {
			case 0x51: enBootloader = false; break;
			case 0x55: palabra = (o[1] & 0xFF) | ((o[2] & 0xFF) << 8); break;
			case 0x75: for (byte f : firma) respuesta.add(f); break;
			case 0x64:
				for (int i = 0; i < o.length - 5; i++)
					if (palabra * 2 + i != celdaRota) flash[palabra * 2 + i] = o[4 + i];
				break;
			case 0x74:
				int n = ((o[1] & 0xFF) << 8) | (o[2] & 0xFF);
				for (int i = 0; i < n; i++) respuesta.add(flash[palabra * 2 + i]);
				break;
			default: break;
		}
		responder(OK);
	}

	private void responder(int b) { respuesta.add((byte) b); }

	/** Lo que la placa manda al móvil: espera hasta ms a que haya algo. */
	private synchronized int enviar(byte[] b, int desde, int largo, int ms) {
		long fin = System.currentTimeMillis() + ms;
		while (respuesta.isEmpty()) {
			long resto = fin - System.currentTimeMillis();
			if (resto <= 0) return -1;
			try { wait(resto); } catch (InterruptedException e) { return -1; }
		}
		int n = 0;
		while (n < largo && !respuesta.isEmpty()) b[desde + n++] = respuesta.poll();
		return n;
	}

	// --- sombras de Robolectric ------------------------------------------------------

	/** La conexión USB abierta con la placa enchufada. */
	@Implements(UsbDeviceConnection.class)
	public static class Conexion {
		@Implementation
		protected boolean claimInterface(UsbInterface i, boolean forzar) { return true; }

		@Implementation
		protected boolean releaseInterface(UsbInterface i) { return true; }

		@Implementation
		protected void close() { }

		@Implementation
		protected int controlTransfer(int tipo, int peticion, int valor, int indice, byte[] datos, int largo, int ms) {
			ArduinoSustituto p = enchufado;
			return p == null ? -1 : p.control(tipo, peticion, valor, datos, largo);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint e, byte[] datos, int largo, int ms) {
			return bulkTransfer(e, datos, 0, largo, ms);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint e, byte[] datos, int desde, int largo, int ms) {
			ArduinoSustituto p = enchufado;
			if (p == null) return -1;
			if (e.getDirection() == UsbConstants.USB_DIR_IN) return p.enviar(datos, desde, largo, ms);
			p.recibir(datos, desde, largo);
			return largo;
		}
	}

	/** UsbManager con el diálogo de permiso del sistema: contesta según {@link #permitir}. */
	@Implements(UsbManager.class)
	public static class Gestor extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice d, PendingIntent pi) {
			if (permitir) grantPermission(d);
			try {
				pi.send(org.robolectric.RuntimeEnvironment.getApplication(), 0,
						new Intent().putExtra(UsbManager.EXTRA_DEVICE, d)
								.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, permitir));
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
