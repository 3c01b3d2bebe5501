/*
 * Tests machine search and management in MainActivity against real endpoints. A shell script
 * brings up the test network once for the whole class, and ControladorSustituto serves single
 * controllers on local ports. ponerRed fakes an active Wi-Fi network with a chosen subnet so the
 * search has a range to scan, while guardadas seeds the saved list before the activity starts.
 * Searches and status checks finish on other threads, so most steps end with esperar, which drains
 * the main looper and polls for up to a minute. pulsar, esperar and texto are also used by the
 * other test classes.
 */
package com.zensarex.oxicorte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Las máquinas de la red: buscar, añadir por IP, estado, renombrar y quitar, desde MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MaquinasTest {

	/**
	 * Restarts the test network, then waits up to 20 seconds in 200 ms steps until both addresses
	 * answer ping. When the deadline passes, setup carries on without failing.
	 */
	@BeforeClass
	public static void redArriba() throws Exception {
		// Going down first lets arriba start from the down state even if an earlier run left the
		// network up.
		red("abajo");
		red("arriba");
		long fin = System.currentTimeMillis() + 20000;
		while ((MainActivity.ping("10.231.77.20", 500) == null || MainActivity.ping("10.231.77.21", 500) == null)
				&& System.currentTimeMillis() < fin) Thread.sleep(200);
	}

	@AfterClass
	public static void redAbajo() throws Exception { red("abajo"); }

	private static void red(String orden) throws Exception {
		// inheritIO shows the script's output in the test log. waitFor blocks until the script
		// ends, and its exit code is ignored.
		new ProcessBuilder("sh", "stubs/red_maquinas.sh", orden).inheritIO().start().waitFor();
	}

	@Test
	public void buscarEncuentraLasMaquinasDeLaRed() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Before ponerRed no network has the Wi-Fi transport, so the status reads sin_wifi.
		assertEquals(a.getString(R.string.sin_wifi), texto(a, R.id.estado));

		ponerRed(a, "10.231.77.1");
		a.findViewById(R.id.bBuscar).performClick();
		// The search button stays disabled while the search runs, so its re-enabling marks the
		// end.
		esperar(() -> a.findViewById(R.id.bBuscar).isEnabled());
		assertEquals(a.getResources().getQuantityString(R.plurals.halladas, 2, 2), texto(a, R.id.estado));
		LinearLayout lista = a.findViewById(R.id.lista);
		assertEquals(2, lista.getChildCount());
		assertTrue(nombres(lista).contains("Oxicorte PA-L175 012"));
		assertTrue(nombres(lista).contains("Oxicorte PA-L175 013"));
	}

	@Test
	public void buscarSinMaquinasOfreceProgramar() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A /24 with no test machine in it, so the search finds nothing and offers to program a
		// board.
		ponerRed(a, "10.231.78.1");
		a.findViewById(R.id.bBuscar).performClick();
		esperar(() -> a.findViewById(R.id.bBuscar).isEnabled());
		assertEquals(a.getString(R.string.ninguna), texto(a, R.id.estado));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.ninguna_titulo), shadowOf(d).getTitle().toString());
		pulsar(d);
		assertEquals(ProgramarActivity.class.getName(),
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void anadirPorIp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress().
		HttpServer s = ControladorSustituto.arrancar("127.0.0.1", 0, "PA-L175", "021");
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			LinearLayout lista = a.findViewById(R.id.lista);
			// Blank input is ignored: no dialog appears and the list keeps its empty notice.
			anadir(a, "  ");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(a.getString(R.string.lista_vacia), ((TextView) lista.getChildAt(0)).getText().toString());

			// A full URL with scheme and trailing slash is stored as plain host:port, as the ip
			// assertion shows.
			anadir(a, "http://127.0.0.1:" + s.getAddress().getPort() + "/");
			esperar(() -> nombres(lista).contains("Oxicorte PA-L175 021"));
			assertEquals("127.0.0.1:" + s.getAddress().getPort(), texto(lista.getChildAt(0), R.id.ip));
			assertEquals(a.getString(R.string.en_linea), texto(lista.getChildAt(0), R.id.enlinea));

			// Nothing listens on port 9, so the no-response dialog appears. Confirming it still
			// adds the machine, with a placeholder name and offline status.
			anadir(a, "127.0.0.1:9");
			esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.no_responde_txt, "127.0.0.1:9"), shadowOf(d).getMessage().toString());
			pulsar(d);
			assertEquals("Oxicorte (127.0.0.1:9)", texto(lista.getChildAt(1), R.id.nombre));
			assertEquals(a.getString(R.string.sin_conexion), texto(lista.getChildAt(1), R.id.enlinea));
		} finally { s.stop(0); }
	}

	/**
	 * A saved machine with the same model and series, found at a new address, keeps its single row
	 * and its custom name and only takes the new address.
	 */
	@Test
	public void maquinaConocidaEnOtraIpSeActualiza() throws Exception {
		guardadas("[{\"\":\"127.0.0.1:9\",\"modelo\":\"PA-L175\",\"serie\":\"021\",\"nombre\":\"Mesa grande\"}]");
		HttpServer s = ControladorSustituto.arrancar("127.0.0.1", 0, "PA-L175", "021");
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			anadir(a, "127.0.0.1:" + s.getAddress().getPort());
			LinearLayout lista = a.findViewById(R.id.lista);
			esperar(() -> texto(lista.getChildAt(0), R.id.ip).endsWith(":" + s.getAddress().getPort()));
			assertEquals(1, lista.getChildCount());
			assertEquals("Mesa grande", texto(lista.getChildAt(0), R.id.nombre));
		} finally { s.stop(0); }
	}

	@Test
	public void estadoRenombrarYQuitar() throws Exception {
		HttpServer s = ControladorSustituto.arrancar("127.0.0.1", 0, "PA-L175", "030");
		try {
			String viva = "127.0.0.1:" + s.getAddress().getPort();
			guardadas("[{\"\":\"" + viva + "\",\"nombre\":\"Viva\"},{\"\":\"127.0.0.1:9\",\"nombre\":\"Apagada\"}]");
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity a = c.get();
			LinearLayout lista = a.findViewById(R.id.lista);
			// Waits until the status check for the port-9 row has finished before both statuses
			// are read.
			esperar(() -> !texto(lista.getChildAt(1), R.id.enlinea).equals(a.getString(R.string.comprobando)));
			assertEquals(a.getString(R.string.en_linea), texto(lista.getChildAt(0), R.id.enlinea));
			assertEquals(a.getString(R.string.sin_conexion), texto(lista.getChildAt(1), R.id.enlinea));

			lista.getChildAt(0).performLongClick();
			// Item 1 of the long-press menu opens the rename field, and item 2 below removes the
			// machine. The typed name is saved trimmed.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(" Mesa 3 ");
			pulsar(d);
			lista.getChildAt(1).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

			// Destroying the activity and building a new one proves the rename and removal were
			// stored in preferences, not just shown.
			c.pause().stop().destroy();
			MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
			LinearLayout otra = b.findViewById(R.id.lista);
			assertEquals(1, otra.getChildCount());
			assertEquals("Mesa 3", texto(otra.getChildAt(0), R.id.nombre));
			assertEquals(viva, texto(otra.getChildAt(0), R.id.ip));
		} finally { s.stop(0); }
	}

	/**
	 * Only a reply in the OXICORTE format counts. A different 200 body, an unknown path or a
	 * closed port each give null.
	 */
	@Test
	public void pingSoloAceptaRespuestasDeOxicorte() throws Exception {
		HttpServer s = ControladorSustituto.arrancar("127.0.0.1", 0, "PA-L175", "040");
		// ping(dir + "/otro") reaches this route, so a wrong body is told apart from no reply at
		// all.
		s.createContext("/otro/ping", x -> { x.sendResponseHeaders(200, 5); x.getResponseBody().write("HOLA\n".getBytes()); x.close(); });
		try {
			String dir = "127.0.0.1:" + s.getAddress().getPort();
			assertEquals("OXICORTE 1.0 PA-L175 040", MainActivity.ping(dir, 1000));
			assertNull(MainActivity.ping(dir + "/otro", 1000));
			assertNull(MainActivity.ping(dir + "/nada", 1000));
			assertNull(MainActivity.ping("127.0.0.1:9", 1000));
		} finally { s.stop(0); }
	}

	// --- ayudas ------------------------------------------------------------------

	private static void ponerRed(MainActivity a, String ip) throws Exception {
		// Shadows the active network as Wi-Fi and gives it a loopback /8 address plus the given
		// /24 address, so the app has a Wi-Fi subnet to scan.
		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		Network n = cm.getActiveNetwork();
		NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
		shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(cm).setNetworkCapabilities(n, nc);
		LinkProperties lp = new LinkProperties();
		lp.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
		lp.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
		shadowOf(cm).setLinkProperties(n, lp);
	}

	/**
	 * Clears the dialog record after the address is typed, so a later getLatestAlertDialog only
	 * returns a dialog raised by the add itself, such as the no-response one.
	 */
	private static void anadir(MainActivity a, String ip) {
		a.findViewById(R.id.bAnadir).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(ip);
		ShadowAlertDialog.reset();
		pulsar(d);
	}

	/**
	 * Drains the main looper after the click so any work posted by the button's handler has run
	 * before returning.
	 */
	static void pulsar(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void guardadas(String json) {
		RuntimeEnvironment.getApplication().getSharedPreferences("oxicorte", Context.MODE_PRIVATE)
				.edit().putString("maquinas", json).commit();
	}

	/**
	 * Polls every 100 ms for up to 60 seconds. Each round drains the main looper so results posted
	 * from background threads reach the views, and the assertion fails only after the deadline.
	 */
	static void esperar(BooleanSupplier cond) throws InterruptedException {
		long fin = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			assertFalse("no llega a pasar", System.currentTimeMillis() > fin);
			Thread.sleep(100);
		}
	}

	static String texto(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * Returns an empty string when the row or view is missing, so conditions polled by esperar
	 * evaluate to false instead of throwing while the list is still being built.
	 */
	private static String texto(android.view.View v, int id) {
		TextView t = v == null ? null : v.findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	/**
	 * Joins names with '|' so a test can check contains for each expected name without depending
	 * on row order.
	 */
	private static String nombres(LinearLayout lista) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lista.getChildCount(); i++) b.append(texto(lista.getChildAt(i), R.id.nombre)).append('|');
		return b.toString();
	}
}
