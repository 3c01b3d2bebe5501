package com.zensarex.oxicorte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void tocarUnaMaquinaAbreSuPanel() {
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("oxicorte", Context.MODE_PRIVATE).edit()
				.putString("maquinas", "[{\"\":\"127.0.0.1:9\",\"nombre\":\"Corte 1\"}]").commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((LinearLayout) a.findViewById(R.id.lista)).getChildAt(0).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();

		WebActivity w = Robolectric.buildActivity(WebActivity.class, i).setup().get();
		assertEquals("127.0.0.1:9", ((TextView) w.findViewById(R.id.tIp)).getText().toString());
		assertEquals("Corte 1", ((TextView) w.findViewById(R.id.tNombre)).getText().toString());
		assertEquals("http://127.0.0.1:9/", shadowOf((WebView) w.findViewById(R.id.web)).getLastLoadedUrl());
	}
}
