package com.zensarex.oxicorte;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Arranque de la app aquí: MainActivity bajo Robolectric, y lo que enseña su pantalla
 * principal, texto a texto. No es una prueba: `mvn -q -B test -Dtest=Arrancar`.
 */
@RunWith(RobolectricTestRunner.class)
public class Arrancar {

	@Test
	public void arrancar() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("=== " + a.getString(R.string.app_name) + " ===");
		pintar(a.getWindow().getDecorView());
	}

	private static void pintar(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString();
			if (!t.isEmpty()) System.out.println((v instanceof android.widget.Button ? "[" + t + "]" : t));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pintar(((ViewGroup) v).getChildAt(i));
	}
}
