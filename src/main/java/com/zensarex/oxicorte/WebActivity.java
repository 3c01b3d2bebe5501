/*
 * Shows a machine's web panel inside a WebView, with the address taken from an intent extra.
 * onCreate builds the URL, wires the header, viewer settings, link filter and buttons, then either
 * restores saved state or loads the page. cargar and mostrarError switch between the WebView and
 * the error panel, so only one of them is visible at a time. The WebView follows the activity's
 * lifecycle: it is paused, resumed, saved across recreation and destroyed with it.
 */
package com.zensarex.oxicorte;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * Pantalla que muestra el panel web de un Oxicorte incrustado.
 *
 * La dirección a la que apunta llega por intent. Solo se navega dentro del
 * host de la máquina (los enlaces externos salen al navegador). Si falla al
 * cargar, se enseña un aviso con reintento en vez de una página de error.
 */
public class WebActivity extends Activity {

    /**
     * Keys the launching screen must use for the machine's address and display name.
     */
    static final String EXTRA_IP = "ip";
    static final String EXTRA_NOMBRE = "nombre";

    private WebView web;
    private View error;
    private String ip;      // sin "http://", p. ej. "192.168.1.50"
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        // Mantener la pantalla encendida mientras se consulta el panel.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_web);

        ip = getIntent().getStringExtra(EXTRA_IP);
        String nombre = getIntent().getStringExtra(EXTRA_NOMBRE);
        if (ip == null) { finish(); return; }      // sin dirección no hay nada que hacer
        url = "http://" + ip + "/";
        if (nombre == null) nombre = "Oxicorte";

        // Cabecera: nombre de la máquina y su dirección.
        setTitle(nombre);
        ((TextView) findViewById(R.id.tNombre)).setText(nombre);
        ((TextView) findViewById(R.id.tIp)).setText(ip);
        findViewById(R.id.bAtras).setOnClickListener(v -> finish());

        web = findViewById(R.id.web);
        error = findViewById(R.id.error);
        Button reintentar = findViewById(R.id.bReintentar);
        Button volver = findViewById(R.id.bVolver);
        ((TextView) findViewById(R.id.errorTxt)).setText(getString(R.string.error_txt, ip));

        // Ajustes del visor: JavaScript activo y sin caché, siempre contenido fresco.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView vista, WebResourceRequest pet) {
                Uri u = pet.getUrl();
                String destino = u.getHost() == null ? "" : u.getHost();
                // Solo dentro del propio equipo; lo demás al navegador del móvil.
                if (destino.equals(ip.split(":")[0])) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException ignorar) { }
                // Returning true keeps the WebView from loading the link even when no app can open
                // it, so such a link simply does nothing.
                return true;
            }

            @Override
            public void onReceivedError(WebView vista, WebResourceRequest pet, WebResourceError err) {
                // Un fallo de la página principal importa; el de una imagen o icono, no.
                if (pet.isForMainFrame()) mostrarError(true);
            }
        });

        reintentar.setOnClickListener(v -> cargar());
        volver.setOnClickListener(v -> finish());
        findViewById(R.id.bRecargar).setOnClickListener(v -> cargar());

        // After a rotation this brings back the page and its history instead of reloading from
        // scratch.
        if (guardado != null) web.restoreState(guardado);
        else cargar();
    }

    private void cargar() {
        // The error panel is hidden before every load, so a retry shows the WebView again; if the
        // load fails once more, onReceivedError brings the panel back.
        mostrarError(false);
        web.loadUrl(url);
    }

    private void mostrarError(boolean mostrar) {
        error.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the WebView's place in the layout. It also makes onBackPressed skip its
        // history while the error panel shows.
        web.setVisibility(mostrar ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle fuera) {
        super.onSaveInstanceState(fuera);
        // Guarded because onCreate can finish before web is assigned when the address is missing.
        if (web != null) web.saveState(fuera);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the panel's own history first and leaves the screen only when there
        // is none left.
        if (web != null && web.getVisibility() == View.VISIBLE && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() { super.onPause(); if (web != null) web.onPause(); }

    @Override
    protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    @Override
    protected void onDestroy() {
        // Any load in progress is stopped and the WebView released before the activity itself is
        // torn down.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
