/*
 * Runs board programming through ProgramarActivity, with ArduinoSustituto shadowing the USB
 * connection and manager so the flash the app writes can be read back from placa.flash. lanzar
 * plugs a board in and types a series. programar also presses the button and waits for it to be
 * enabled again, which marks the end of a run whether it succeeded or failed. The cases cover
 * starting from MainActivity, both board types, a bad series, a refused permission, another chip's
 * signature, a failed verification and a wrongly chosen type.
 */
package com.zensarex.oxicorte;

import static com.zensarex.oxicorte.MaquinasTest.texto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Programar una placa por USB: de MainActivity a la pantalla de «programada», con la placa sustituta. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ArduinoSustituto.Conexion.class, ArduinoSustituto.Gestor.class})
public class ProgramarActivityTest {

	// enchufado and permitir are static, so without this reset a plugged board or a refused
	// permission would carry into the next test.
	@After
	public void desenchufar() { ArduinoSustituto.enchufado = null; ArduinoSustituto.permitir = true; }

	@Test
	public void programarUnClonDesdeMainActivity() throws Exception {
		// With a saved machine of series 7, ProgramarActivity later proposes 008, one above it and
		// padded to three digits.
		RuntimeEnvironment.getApplication().getSharedPreferences("oxicorte", Context.MODE_PRIVATE).edit()
				.putString("maquinas", "[{\"\":\"127.0.0.1:9\",\"serie\":\"7\",\"nombre\":\"Vieja\"}]").commit();
		// The true flag is the clone board, the same type the "Clon (CH340)" option names in
		// tipoDePlacaEquivocado.
		ArduinoSustituto placa = new ArduinoSustituto(true, ArduinoSustituto.FIRMA_328P);
		ArduinoSustituto.enchufar(RuntimeEnvironment.getApplication(), placa);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bProgramar).performClick();
		Intent peticion = shadowOf(main).getNextStartedActivityForResult().intent;

		ProgramarActivity p = Robolectric.buildActivity(ProgramarActivity.class, peticion).setup().get();
		assertEquals("008", texto(p, R.id.eSerie));
		p.findViewById(R.id.bProgramar).performClick();
		MaquinasTest.esperar(() -> p.findViewById(R.id.bTerminar).getVisibility() == View.VISIBLE);
		assertEquals(p.getString(R.string.prog_ok, "008", "1.1", "02:4F:58:43:00:08"), texto(p, R.id.tResultado));

		// The expected image is built the same way, from the asset stamped with series 8. Flash is
		// compared only over the image length, largo.
		Programador.Imagen esperada = Programador.leerHex(p.getAssets().open(Programador.ARCHIVO_HEX));
		Programador.ponerIdentidad(esperada, 8);
		assertArrayEquals(Arrays.copyOf(esperada.datos, esperada.largo), Arrays.copyOf(placa.flash, esperada.largo));
		assertTrue(new String(placa.flash, "ISO-8859-1").contains("OXIID008-008"));

		p.findViewById(R.id.bTerminar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// After the result comes back, MainActivity's status reads sin_wifi, since this test sets
		// up no Wi-Fi network.
		shadowOf(main).receiveResult(peticion, Activity.RESULT_OK, null);
		assertEquals(main.getString(R.string.sin_wifi), texto(main, R.id.estado));
	}

	@Test
	public void programarUnOriginal() throws Exception {
		ArduinoSustituto placa = new ArduinoSustituto(false, ArduinoSustituto.FIRMA_328P);
		ProgramarActivity p = programar(placa, "12");
		// Series 12 is shown as 012, and the MAC ends in 00:0C, which is 12 in hex.
		assertEquals(p.getString(R.string.prog_ok, "012", "1.1", "02:4F:58:43:00:0C"), texto(p, R.id.tResultado));
		assertTrue(new String(placa.flash, "ISO-8859-1").contains("OXIID012-012"));
	}

	@Test
	public void serieMalOSinPlacaNoEmpiezan() throws Exception {
		// With no board plugged in, the USB line shows prog_ninguno and programming stays
		// disabled.
		ProgramarActivity p = Robolectric.buildActivity(ProgramarActivity.class).setup().get();
		assertEquals(p.getString(R.string.prog_ninguno), texto(p, R.id.tUsb));
		assertFalse(p.findViewById(R.id.bProgramar).isEnabled());

		ArduinoSustituto placa = new ArduinoSustituto(true, ArduinoSustituto.FIRMA_328P);
		ArduinoSustituto.enchufar(RuntimeEnvironment.getApplication(), placa);
		p.findViewById(R.id.bBuscarUsb).performClick();
		ShadowLooper.idleMainLooper();
		// After the rescan finds the clone board, the type spinner moves to position 1 by itself.
		assertEquals(1, ((android.widget.Spinner) p.findViewById(R.id.sTipo)).getSelectedItemPosition());
		((EditText) p.findViewById(R.id.eSerie)).setText("256");
		// Series 256 is refused while 5, 7, 8 and 12 are accepted. The MAC line and the pressed
		// button both report prog_serie_mal.
		assertEquals(p.getString(R.string.prog_serie_mal), texto(p, R.id.tMac));
		p.findViewById(R.id.bProgramar).performClick();
		assertEquals(p.getString(R.string.prog_serie_mal), texto(p, R.id.tResultado));
		// The first flash byte still reading 0xFF is the test's evidence that nothing was written.
		assertEquals((byte) 0xFF, placa.flash[0]);
	}

	@Test
	public void permisoDenegado() throws Exception {
		// The USB permission request will be refused, so programming must stop before writing.
		ArduinoSustituto.permitir = false;
		ArduinoSustituto placa = new ArduinoSustituto(true, ArduinoSustituto.FIRMA_328P);
		ProgramarActivity p = lanzar(placa, "5");
		p.findViewById(R.id.bProgramar).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(p.getString(R.string.prog_sin_permiso), texto(p, R.id.tResultado));
		assertEquals((byte) 0xFF, placa.flash[0]);
	}

	@Test
	public void firmaDeOtroChipNoSeEscribe() throws Exception {
		// A signature that differs from FIRMA_328P. The error quotes it byte by byte, and the
		// flash stays unwritten.
		ArduinoSustituto placa = new ArduinoSustituto(true, new byte[]{0x1E, (byte) 0x98, 0x01});
		ProgramarActivity p = programar(placa, "5");
		assertEquals(p.getString(R.string.prog_error,
				"esta placa no es un Arduino Uno (ATmega328P): su firma es 1E 98 01"), texto(p, R.id.tResultado));
		assertEquals((byte) 0xFF, placa.flash[0]);
	}

	@Test
	public void loCargadoNoCoincide() throws Exception {
		ArduinoSustituto placa = new ArduinoSustituto(false, ArduinoSustituto.FIRMA_328P);
		// The board corrupts this one cell, so verification fails at 0x0105 and the finish button
		// stays hidden.
		placa.celdaRota = 0x0105;
		ProgramarActivity p = programar(placa, "5");
		assertEquals(p.getString(R.string.prog_error,
				"lo cargado no coincide en la dirección 0x0105: vuelve a intentarlo"), texto(p, R.id.tResultado));
		assertEquals(View.GONE, p.findViewById(R.id.bTerminar).getVisibility());
	}

	@Test
	public void tipoDePlacaEquivocado() throws Exception {
		ArduinoSustituto placa = new ArduinoSustituto(true, ArduinoSustituto.FIRMA_328P);
		ProgramarActivity p = lanzar(placa, "5");
		((android.widget.Spinner) p.findViewById(R.id.sTipo)).setSelection(0);
		ShadowLooper.idleMainLooper();
		// Choosing position 0 with a clone plugged in shows a warning, and the failed run suggests
		// the clone option.
		assertEquals(View.VISIBLE, p.findViewById(R.id.tTipoAviso).getVisibility());
		p.findViewById(R.id.bProgramar).performClick();
		MaquinasTest.esperar(() -> p.findViewById(R.id.bProgramar).isEnabled());
		assertTrue(texto(p, R.id.tResultado).contains("prueba con «Clon (CH340)»"));
	}

	// Plugs the board in before building the activity, so it is found at start, then types the
	// series.
	private static ProgramarActivity lanzar(ArduinoSustituto placa, String serie) {
		ArduinoSustituto.enchufar(RuntimeEnvironment.getApplication(), placa);
		ProgramarActivity p = Robolectric.buildActivity(ProgramarActivity.class).setup().get();
		((EditText) p.findViewById(R.id.eSerie)).setText(serie);
		return p;
	}

	// Waits for the button to be enabled again, which happens after both success and failure.
	private static ProgramarActivity programar(ArduinoSustituto placa, String serie) throws Exception {
		ProgramarActivity p = lanzar(placa, serie);
		p.findViewById(R.id.bProgramar).performClick();
		MaquinasTest.esperar(() -> p.findViewById(R.id.bProgramar).isEnabled());
		return p;
	}
}
