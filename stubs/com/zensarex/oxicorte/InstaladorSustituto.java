/*
 * Sustituto del instalador de paquetes del sistema (no es el de Android), para Robolectric: una sesión
 * de PackageInstaller que guarda lo escrito y, al confirmarla (commit), espera a que la prueba dé el
 * resultado con terminar(), que se lo manda a quien la app dijo, con EXTRA_STATUS como hace Android.
 * Uso: @Config(shadows = InstaladorSustituto.class).
 */
package com.zensarex.oxicorte;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstaladorSustituto extends ShadowPackageInstaller.ShadowSession {

	/** Lo escrito en la última sesión y a quién avisar; null mientras no se confirme. */
	static volatile ByteArrayOutputStream escrito;
	static volatile IntentSender receptor;

	@Implementation
	@Override
	protected OutputStream openWrite(String nombre, long desde, long largo) {
		escrito = new ByteArrayOutputStream();
		return escrito;
	}

	@Implementation
	@Override
	protected void commit(IntentSender avisar) { receptor = avisar; }

	/** El sistema acaba la instalación: avisa con su estado (y la pantalla de confirmación, si hace falta). */
	static void terminar(int estado, Intent extras) throws IntentSender.SendIntentException {
		receptor.sendIntent(RuntimeEnvironment.getApplication(), 0,
				extras.putExtra(PackageInstaller.EXTRA_STATUS, estado), null, null);
	}
}
