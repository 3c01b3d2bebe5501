package com.zensarex.oxicorte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void tocarUnaMaquinaAbreSuPanel() {
		// Written before the activity is built, so the list has one row to tap.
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

	@Test
	public void sinRespuestaMuestraElErrorYReintentarRecarga() {
		WebActivity w = panel();
		WebView web = w.findViewById(R.id.web);
		View error = w.findViewById(R.id.error);
		WebViewClient c = shadowOf(web).getWebViewClient();
		// An error on a sub-resource such as an image is ignored. Only a main-frame error shows
		// the error view and hides the page.
		c.onReceivedError(web, peticion("http://127.0.0.1:9/logo.png", false), null);
		assertEquals(View.GONE, error.getVisibility());
		c.onReceivedError(web, peticion("http://127.0.0.1:9/", true), null);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());

		// Loading about:blank first lets the assertions below show that both retry and reload load
		// the panel URL again.
		web.loadUrl("about:blank");
		w.findViewById(R.id.bReintentar).performClick();
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://127.0.0.1:9/", shadowOf(web).getLastLoadedUrl());
		web.loadUrl("about:blank");
		w.findViewById(R.id.bRecargar).performClick();
		assertEquals("http://127.0.0.1:9/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void enlaceAOtroHostVaAlNavegador() {
		WebActivity w = panel();
		WebView web = w.findViewById(R.id.web);
		WebViewClient c = shadowOf(web).getWebViewClient();
		// A link to the same host without the panel's port stays in the WebView and starts
		// nothing. Any other host is handed to the browser through ACTION_VIEW.
		assertFalse(c.shouldOverrideUrlLoading(web, peticion("http://127.0.0.1/ajustes", true)));
		assertNull(shadowOf(w).getNextStartedActivity());
		assertTrue(c.shouldOverrideUrlLoading(web, peticion("http://manual.example/", true)));
		Intent i = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://manual.example/", i.getDataString());
	}

	@Test
	public void sinIpSeCierra() {
		// Built without the EXTRA_IP extra, the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(WebActivity.class).setup().get().isFinishing());
	}

	private static WebActivity panel() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra(WebActivity.EXTRA_IP, "127.0.0.1:9");
		return Robolectric.buildActivity(WebActivity.class, i).setup().get();
	}

	/**
	 * Only the URL and the main-frame flag vary; the other methods return fixed values.
	 */
	private static WebResourceRequest peticion(String url, boolean principal) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return principal; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}
}
