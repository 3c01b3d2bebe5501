/*
 * Drives MainActivity's update flow under Robolectric against a local HTTP server that serves a
 * version description and a copy of the built APK, with package installation handled by
 * InstaladorSustituto. Each test stores the time of the last check in the "oxicorte" preferences,
 * builds the activity, and then answers the dialogs it shows. dialogo() waits for the newest
 * dialog and clears the record, so the next call sees only a later dialog. retener() can hold one
 * server route until a latch is released, which lets a test stage races such as cancelling a
 * download or rotating during a check.
 */
package com.zensarex.oxicorte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Buscar, bajar e instalar la versión nueva, contra el servidor sustituto en 127.0.0.1:47831. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstaladorSustituto.class)
public class ActualizadorTest {

	/**
	 * Set by publicar(). It stays null in tests that never publish, which is why parar() checks it
	 * before stopping.
	 */
	private HttpServer servidor;
	/**
	 * Temporary copy of the built APK that the server offers. permisoDescargaEInstala compares the
	 * installed bytes against it, and shaDistintoNoInstala overwrites it after publishing.
	 */
	private File apk;

	@After
	public void parar() {
		// stop(0) closes the server without waiting any time for exchanges still in progress.
		if (servidor != null) servidor.stop(0);
		// The receiver lives in a static field of the installer shadow, so it must be cleared
		// here. Otherwise a later test's assertNull on it would see this test's session.
		InstaladorSustituto.receptor = null;
	}

	/**
	 * With a last check of "now", nothing runs at start. A tap on the version first gets the
	 * network error because no server is up yet, and after publishing it reports being up to date.
	 */
	@Test
	public void piePorManoSinServidorYAlDia() throws Exception {
		MainActivity a = main(System.currentTimeMillis()).get();
		a.findViewById(R.id.version).performClick();
		AlertDialog d = dialogo();
		assertEquals(a.getString(R.string.act_error_red), shadowOf(d).getMessage().toString());

		// Code 11 publishes the name "1." + (11 - 10) = "1.1", the version the up-to-date toast
		// names.
		publicar(11, 0);
		a.findViewById(R.id.version).performClick();
		MaquinasTest.esperar(() -> a.getString(R.string.act_al_dia, "1.1").equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * One hour since the last check is under the 12-hour threshold, so no dialog appears. Thirteen
	 * hours is over it, so the cancellable offer for 1.2 appears with its notes, and the check
	 * time is saved anew.
	 */
	@Test
	public void comprobacionAutomaticaCada12Horas() throws Exception {
		publicar(12, 0);
		main(System.currentTimeMillis() - 3600_000L);
		// Gives any background check a second to complete before the looper is drained, so the
		// absence of a dialog is not a timing accident.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		MainActivity a = main(System.currentTimeMillis() - 13 * 3600_000L).get();
		AlertDialog d = dialogo();
		assertEquals(a.getString(R.string.act_nueva, "1.2"), shadowOf(d).getTitle().toString());
		assertTrue(shadowOf(d).getMessage().toString().contains("Corte más fino"));
		assertTrue(shadowOf(d).isCancelable());
		assertEquals(a.getString(R.string.act_mas_tarde), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// A stored time within the last minute shows the automatic check overwrote the 13-hour-old
		// value.
		assertTrue(prefs().getLong("ult_actualizacion", 0) > System.currentTimeMillis() - 60_000L);
	}

	/**
	 * publicar(12, 12) sets a minimum code of 12. The offer cannot be dismissed, its message
	 * includes act_obligatoria, and its negative button finishes the activity.
	 */
	@Test
	public void actualizacionObligatoria() throws Exception {
		publicar(12, 12);
		// A last check at time 0 is far beyond 12 hours, so the check runs during startup.
		MainActivity a = main(0).get();
		AlertDialog d = dialogo();
		assertFalse(shadowOf(d).isCancelable());
		assertTrue(shadowOf(d).getMessage().toString().contains(a.getString(R.string.act_obligatoria)));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	/**
	 * The mandatory offer must come back each time the user leaves the install path: once after
	 * returning without install permission, and again after cancelling a download that is still in
	 * progress.
	 */
	@Test
	public void obligatoriaSeVuelveAOfrecer() throws Exception {
		publicar(12, 12);
		// Holds the APK download so it can be cancelled mid-way. The latch is released at the end
		// so the blocked server thread can finish.
		CountDownLatch apk = retener("/apks/oxicorte-1.2.apk");
		ActivityController<MainActivity> c = main(0);
		MainActivity a = c.get();
		// Without install permission, accepting the offer leads to the permission dialog instead
		// of a download.
		shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
		// The first press accepts the offer; the second confirms the permission dialog, which
		// sends the user to the system settings.
		MaquinasTest.pulsar(dialogo());
		MaquinasTest.pulsar(dialogo());
		// Resuming from settings still without permission shows the act_sin_permiso toast.
		c.pause().resume();
		assertEquals(a.getString(R.string.act_sin_permiso), ShadowToast.getTextOfLatestToast());
		MaquinasTest.pulsar(dialogo());
		dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog d = dialogo();
		assertFalse(shadowOf(d).isCancelable());

		shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
		MaquinasTest.pulsar(d);
		// With permission granted, the download starts and blocks on the latch. Meanwhile the
		// negative button of the dialog now showing is pressed.
		dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		apk.countDown();
		assertTrue(shadowOf(dialogo()).getMessage().toString().contains(a.getString(R.string.act_obligatoria)));
		// No installer session exists, so the cancelled download never reached installation.
		assertNull(InstaladorSustituto.receptor);
	}

	/**
	 * A manual check whose reply is held until after the activity is recreated must not end in any
	 * dialog.
	 */
	@Test
	public void girarMientrasComprueba() throws Exception {
		publicar(12, 0);
		CountDownLatch json = retener("/version.json");
		ActivityController<MainActivity> c = main(System.currentTimeMillis());
		c.get().findViewById(R.id.version).performClick();
		c.recreate();
		json.countDown();
		// Gives the released reply time to arrive and its callback time to be posted before the
		// looper is drained.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Covers the full path. The permission dialog opens this package's unknown-sources settings.
	 * Returning with permission downloads the APK, and its bytes are written unchanged into the
	 * installer session.
	 */
	@Test
	public void permisoDescargaEInstala() throws Exception {
		ActivityController<MainActivity> c = ofertaSinPermiso();
		MainActivity a = c.get();
		AlertDialog permiso = dialogo();
		assertEquals(a.getString(R.string.act_permiso_txt), shadowOf(permiso).getMessage().toString());
		MaquinasTest.pulsar(permiso);
		Intent ajustes = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
		assertEquals("package:com.zensarex.oxicorte", ajustes.getDataString());

		shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
		c.pause().resume();
		MaquinasTest.esperar(() -> InstaladorSustituto.receptor != null);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), InstaladorSustituto.escrito.toByteArray());

		// For pending user action, the system confirmation intent travels in EXTRA_INTENT. The
		// test expects it to be started from the application with FLAG_ACTIVITY_NEW_TASK.
		Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		InstaladorSustituto.terminar(PackageInstaller.STATUS_PENDING_USER_ACTION,
				new Intent().putExtra(Intent.EXTRA_INTENT, confirmar));
		ShadowLooper.idleMainLooper();
		Intent abierta = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("android.content.pm.action.CONFIRM_INSTALL", abierta.getAction());
		assertTrue((abierta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Reset so the count below reflects only STATUS_SUCCESS, which must show no toast.
		ShadowToast.reset();
		InstaladorSustituto.terminar(PackageInstaller.STATUS_SUCCESS, new Intent());
		ShadowLooper.idleMainLooper();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void sinPermisoNoDescarga() throws Exception {
		ActivityController<MainActivity> c = ofertaSinPermiso();
		MainActivity a = c.get();
		MaquinasTest.pulsar(dialogo());
		c.pause().resume();
		assertEquals(a.getString(R.string.act_sin_permiso), ShadowToast.getTextOfLatestToast());
		assertNull(InstaladorSustituto.receptor);
	}

	/**
	 * The APK file is replaced by five other bytes after the server is started. The test expects
	 * the download to fail with the act_sha_mal reason and no install session to begin.
	 */
	@Test
	public void shaDistintoNoInstala() throws Exception {
		publicar(12, 0);
		Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 0});
		MainActivity a = main(System.currentTimeMillis()).get();
		shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
		aceptarOferta(a);
		MaquinasTest.esperar(() -> a.getString(R.string.act_error_tit).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.act_error_descarga, a.getString(R.string.act_sha_mal)),
				shadowOf(d).getMessage().toString());
		assertNull(InstaladorSustituto.receptor);
	}

	/**
	 * Each failure status sent to ReceptorInstalacion gets its own toast text. The storage
	 * failure's text includes the EXTRA_STATUS_MESSAGE value.
	 */
	@Test
	public void receptorDeLaInstalacion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// i -> i adds no extra beyond the status.
		enviar(PackageInstaller.STATUS_FAILURE_ABORTED, i -> i);
		assertEquals(app.getString(R.string.act_cancelada), ShadowToast.getTextOfLatestToast());
		enviar(PackageInstaller.STATUS_FAILURE_CONFLICT, i -> i);
		assertEquals(app.getString(R.string.act_firma_distinta), ShadowToast.getTextOfLatestToast());
		enviar(PackageInstaller.STATUS_FAILURE_STORAGE, i -> i.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio"));
		assertEquals(app.getString(R.string.act_fallo, "sin espacio"), ShadowToast.getTextOfLatestToast());
	}

	// --- ayudas ------------------------------------------------------------------

	private void publicar(int codigo, int minimo) throws Exception {
		// Creates a fresh temp file per call, deleted when the JVM exits. REPLACE_EXISTING is
		// needed because createTempFile has already created the file empty.
		apk = File.createTempFile("oxicorte", ".apk");
		apk.deleteOnExit();
		Files.copy(new File("target/oxicorte.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The version name is "1." followed by code minus 10, so code 12 publishes "1.2". Every
		// test uses the same release notes.
		servidor = ServidorActualizaciones.arrancar(47831, apk, codigo, minimo,
				"1." + (codigo - 10), "Corte más fino");
	}

	/** La ruta contesta lo mismo que antes, pero solo cuando se suelta el cerrojo. */
	private CountDownLatch retener(String ruta) throws Exception {
		byte[] cuerpo;
		// Reads the route's current reply once, before the new handler is registered, so the held
		// handler can answer with the same bytes.
		try (InputStream in = new URL("http://127.0.0.1:47831" + ruta).openStream()) { cuerpo = in.readAllBytes(); }
		CountDownLatch cerrojo = new CountDownLatch(1);
		// Each request to the route blocks its server thread until the latch opens. An
		// interruption is swallowed and the body is still sent.
		servidor.createContext(ruta, x -> {
			try { cerrojo.await(); } catch (InterruptedException e) { }
			x.sendResponseHeaders(200, cuerpo.length);
			try (OutputStream o = x.getResponseBody()) { o.write(cuerpo); }
		});
		return cerrojo;
	}

	/**
	 * The last-check time must be written before the activity is built, because startup decides
	 * whether to check. commit() writes synchronously, so the value is visible immediately.
	 */
	private static ActivityController<MainActivity> main(long ultima) {
		prefs().edit().putLong("ult_actualizacion", ultima).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Hay versión nueva, la app aún no puede instalar paquetes y se acepta la oferta. */
	private ActivityController<MainActivity> ofertaSinPermiso() throws Exception {
		publicar(12, 0);
		ActivityController<MainActivity> c = main(System.currentTimeMillis());
		shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(false);
		aceptarOferta(c.get());
		return c;
	}

	private static void aceptarOferta(MainActivity a) throws Exception {
		a.findViewById(R.id.version).performClick();
		MaquinasTest.pulsar(dialogo());
	}

	/** Espera a un diálogo nuevo y lo devuelve; el siguiente tendrá que ser otro. */
	private static AlertDialog dialogo() throws Exception {
		// Polls through MaquinasTest.esperar, which drains the main looper each round for up to a
		// minute.
		MaquinasTest.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Without this reset, the next dialogo() would return this same dialog at once instead of
		// waiting for a new one.
		ShadowAlertDialog.reset();
		return d;
	}

	/**
	 * Sends the status straight to the receiver, lets the caller add extras, and drains the main
	 * looper so the toast exists before the assertion.
	 */
	private static void enviar(int estado, java.util.function.UnaryOperator<Intent> extras) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(extras.apply(new Intent(app, ReceptorInstalacion.class)
				.putExtra(PackageInstaller.EXTRA_STATUS, estado)));
		ShadowLooper.idleMainLooper();
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("oxicorte", Context.MODE_PRIVATE);
	}
}
