package com.zensarex.oxicorte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  /** Una máquina apuntada: de verdad es una IP, "nombre" es el cariño. */
  static class Maquina {
    String ip = "", modelo = "", serie = "", nombre = "";
  }

  private final List<Maquina> maquinas = new ArrayList<>();
  /** IP → en linea? (null = todavía no se ha comprobado) */
  private final Map<String, Boolean> enLinea = new HashMap<>();

  private Actualizador actualizador;
  private LinearLayout lista;
  private TextView estado;
  private Button bBuscar;
  private SharedPreferences prefs;

  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService comprobador = Executors.newFixedThreadPool(4);
  private volatile boolean buscando = false;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_main);
    lista   = findViewById(R.id.lista);
    estado  = findViewById(R.id.estado);
    bBuscar = findViewById(R.id.bBuscar);
    Button bAdd = findViewById(R.id.bAnadir);
    Button bProg = findViewById(R.id.bProgramar);
    prefs   = getSharedPreferences("oxicorte", MODE_PRIVATE);

    bProg.setOnClickListener(v -> programar());
    bBuscar.setOnClickListener(v -> buscar());
    bAdd.setOnClickListener(v -> anadirManual());

    actualizador = new Actualizador(this);
    TextView pie = findViewById(R.id.version);
    pie.setText(getString(R.string.version_pie, Actualizador.nombreInstalado(this)));
    pie.setOnClickListener(v -> actualizador.comprobar(true));

    cargar();
    pintar();
    if (maquinas.isEmpty()) buscar();
    actualizador.comprobarSiToca();
  }

  @Override protected void onResume() {
    super.onResume();
    comprobarTodas();      // el estado "en línea" se mira siempre al volver
    actualizador.alVolver();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    comprobador.shutdownNow();
  }

  // --- comprobación de una máquina ----------------------------------------

  /** Pregunta /ping. Devuelve la respuesta ("OXICORTE ...") o null. */
  static String ping(String ip, int timeoutMs) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL("http://" + ip + "/ping").openConnection();
      c.setConnectTimeout(timeoutMs);
      c.setReadTimeout(timeoutMs);
      c.setUseCaches(false);
      if (c.getResponseCode() != 200) return null;
      BufferedReader r = new BufferedReader(
          new InputStreamReader(c.getInputStream(), "UTF-8"));
      String l = r.readLine(); r.close();
      return (l != null && l.trim().startsWith("OXICORTE")) ? l.trim() : null;
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Un intento y, si falló, otro con más tiempo un poco después. */
  static String pingConReintento(String ip) {
    String r = ping(ip, 1500);
    if (r != null) return r;
    try { Thread.sleep(400); } catch (InterruptedException e) { return null; }
    return ping(ip, 2500);
  }

  // --- búsqueda --------------------------------------------------------------

  /** Devuelve el prefijo "192.168.1." de la red wifi, o null si no hay. */
  private String subred() {
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    if (cm == null) return null;
    Network red = cm.getActiveNetwork();
    if (red == null) return null;
    NetworkCapabilities nc = cm.getNetworkCapabilities(red);
    if (nc == null || !(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) return null;
    LinkProperties lp = cm.getLinkProperties(red);
    if (lp == null) return null;
    for (LinkAddress la : lp.getLinkAddresses()) {
      InetAddress dir = la.getAddress();
      if (dir instanceof Inet4Address && !dir.isLoopbackAddress()) {
        byte[] o = dir.getAddress();
        return (o[0] & 0xff) + "." + (o[1] & 0xff) + "." + (o[2] & 0xff) + ".";
      }
    }
    return null;
  }

  /** Rastrea las 254 direcciones de la red, 48 a la vez. */
  private void buscar() {
    if (buscando) return;
    String prefijo = subred();
    if (prefijo == null) { estado.setText(R.string.sin_wifi); return; }
    buscando = true;
    bBuscar.setEnabled(false);
    bBuscar.setText(R.string.buscando);
    estado.setText(getString(R.string.buscando_en, prefijo + "1 – " + prefijo + "254"));

    final AtomicInteger revisadas = new AtomicInteger();
    final AtomicInteger encontradas = new AtomicInteger();
    new Thread(() -> {
      ExecutorService pool = Executors.newFixedThreadPool(48);
      for (int n = 1; n <= 254; n++) {
        final String ip = prefijo + n;
        pool.submit(() -> {
          String r = ping(ip, 800);
          if (r != null) {
            encontradas.incrementAndGet();
            ui.post(() -> encontrada(ip, r));
          }
          int p = revisadas.incrementAndGet();
          if (p % 16 == 0)
            ui.post(() -> estado.setText(getString(R.string.progreso, p)));
        });
      }
      pool.shutdown();
      try { pool.awaitTermination(40, TimeUnit.SECONDS); }
      catch (InterruptedException e) { /* lo que haya habido */ }
      ui.post(() -> {
        buscando = false;
        bBuscar.setEnabled(true);
        bBuscar.setText(R.string.buscar);
        int n = encontradas.get();
        estado.setText(n == 0 ? getString(R.string.ninguna)
            : getResources().getQuantityString(R.plurals.halladas, n, n));
        // si no aparece nada, ofrecer programar una placa
        if (n == 0 && !isFinishing()) ofrecerProgramar();
      });
    }).start();
  }

  /** No se ha encontrado ni una placa: se ofrece programar una nueva. */
  private void ofrecerProgramar() {
    new AlertDialog.Builder(this)
        .setTitle(R.string.ninguna_titulo)
        .setMessage(R.string.ninguna_programar)
        .setPositiveButton(R.string.programar_nueva, (d, w) -> programar())
        .setNegativeButton(R.string.cerrar, null)
        .show();
  }

  // --- programar el firmware desde la propia app ----------------------------

  @Override protected void onActivityResult(int peticion, int resultado, Intent datos) {
    super.onActivityResult(peticion, resultado, datos);
    // tras programar una placa, buscarla
    if (peticion == PETICION_PROGRAMAR && resultado == RESULT_OK) buscar();
  }

  /** Petición para ProgramarActivity; se le pasan los números de serie ya apuntados. */
  private static final int PETICION_PROGRAMAR = 7;

  private void programar() {
    int[] series = new int[maquinas.size()];
    for (int i = 0; i < series.length; i++) {
      try { series[i] = Integer.parseInt(maquinas.get(i).serie); }
      catch (NumberFormatException e) { series[i] = 0; }
    }
    Intent i = new Intent(this, ProgramarActivity.class);
    i.putExtra(ProgramarActivity.EXTRA_SERIES, series);
    startActivityForResult(i, PETICION_PROGRAMAR);
  }

  // --- apuntarse una máquina -------------------------------------------------

  private void encontrada(String ip, String respuesta) {
    // la respuesta trae el modelo en la 3ª palabra y la serie en la 4ª
    String[] t = respuesta.split(" ");
    String modelo = t.length > 2 ? t[2] : "";
    String serie  = t.length > 3 ? t[3] : "";

    Maquina m = null;
    for (Maquina x : maquinas)   // si ya la tenía (por IP o por modelo y serie), se actualiza
      if (x.ip.equals(ip) || (!serie.isEmpty() && serie.equals(x.serie)
          && modelo.equals(x.modelo))) { m = x; break; }
    if (m == null) {
      m = new Maquina();
      m.nombre = "Oxicorte " + modelo + (serie.isEmpty() ? "" : " " + serie);
      maquinas.add(m);
    }
    m.ip = ip; m.modelo = modelo; m.serie = serie;
    enLinea.put(ip, true);
    guardar(); pintar();
  }

  // --- estado en línea -------------------------------------------------------

  private void comprobarTodas() {
    for (final Maquina m : new ArrayList<>(maquinas)) {
      final String ip = m.ip;
      comprobador.submit(() -> {
        boolean ok = pingConReintento(ip) != null;
        ui.post(() -> { enLinea.put(ip, ok); pintar(); });
      });
    }
  }

  // --- la lista --------------------------------------------------------------

  private void pintar() {
    lista.removeAllViews();
    if (maquinas.isEmpty()) {
      TextView t = new TextView(this);
      t.setText(R.string.lista_vacia);
      t.setTextColor(getColor(R.color.gris));
      t.setTextSize(15); t.setPadding(4, 8, 4, 16);
      lista.addView(t);
      return;
    }
    for (final Maquina m : maquinas) {
      View v = getLayoutInflater().inflate(R.layout.item_maquina, lista, false);
      ((TextView) v.findViewById(R.id.nombre)).setText(m.nombre);
      ((TextView) v.findViewById(R.id.ip)).setText(m.ip);
      TextView estado = v.findViewById(R.id.enlinea);
      Boolean on = enLinea.get(m.ip);
      if (on == null) { estado.setText(R.string.comprobando); estado.setTextColor(getColor(R.color.gris)); }
      else if (on)     { estado.setText(R.string.en_linea);     estado.setTextColor(getColor(R.color.verde)); }
      else             { estado.setText(R.string.sin_conexion); estado.setTextColor(getColor(R.color.rojo)); }

      v.setOnClickListener(x -> abrir(m));
      v.setOnLongClickListener(x -> { opciones(m); return true; });
      lista.addView(v);
    }
  }

  private void abrir(Maquina m) {
    startActivity(new Intent(this, WebActivity.class)
        .putExtra(WebActivity.EXTRA_IP, m.ip).putExtra(WebActivity.EXTRA_NOMBRE, m.nombre));
  }

  private void opciones(final Maquina m) {
    String[] ops = {getString(R.string.abrir), getString(R.string.renombrar),
                    getString(R.string.quitar)};
    new AlertDialog.Builder(this).setTitle(m.nombre)
        .setItems(ops, (d, w) -> {
          if (w == 0) abrir(m);
          else if (w == 1) renombrar(m);
          else { maquinas.remove(m); guardar(); pintar(); }
        }).show();
  }

  private void renombrar(final Maquina m) {
    EditText t = new EditText(this);
    t.setText(m.nombre); t.setSelectAllOnFocus(true);
    new AlertDialog.Builder(this).setTitle(R.string.renombrar).setView(t)
        .setPositiveButton(R.string.guardar, (d, w) -> {
          String n = t.getText().toString().trim();
          if (!n.isEmpty()) { m.nombre = n; guardar(); pintar(); }
        })
        .setNegativeButton(R.string.cancelar, null).show();
  }

  // --- añadir a mano (por si acaso) --------------------------------------------

  private void anadirManual() {
    EditText t = new EditText(this);
    t.setHint("");
    t.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_URI);
    new AlertDialog.Builder(this)
        .setTitle(R.string.anadir_ip)
        .setMessage(R.string.anadir_ip_txt)
        .setView(t)
        .setPositiveButton(R.string.anadir, (d, w) -> {
          final String ip = t.getText().toString().trim()
              .replace("http://", "").replaceAll("/+$", "");
          if (ip.isEmpty()) return;
          Toast.makeText(this, R.string.comprobando, Toast.LENGTH_SHORT).show();
          comprobador.submit(() -> {
            String r = pingConReintento(ip);
            ui.post(() -> {
              if (r != null) encontrada(ip, r);
              else confirmarSinRespuesta(ip);
            });
          });
        })
        .setNegativeButton(R.string.cancelar, null).show();
  }

  private void confirmarSinRespuesta(final String ip) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.no_responde)
        .setMessage(getString(R.string.no_responde_txt, ip))
        .setPositiveButton(R.string.anadir_igual, (d, w) -> {
          Maquina m = new Maquina(); m.ip = ip; m.nombre = "Oxicorte (" + ip + ")";
          maquinas.add(m); enLinea.put(ip, false); guardar(); pintar();
        })
        .setNegativeButton(R.string.cancelar, null).show();
  }

  // --- memoria -----------------------------------------------------------------

  private void cargar() {
    maquinas.clear();
    try {
      JSONArray a = new JSONArray(prefs.getString("maquinas", "[]"));
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        Maquina m = new Maquina();
        m.ip = o.optString(""); m.modelo = o.optString("modelo");
        m.serie = o.optString("serie"); m.nombre = o.optString("nombre", "Oxicorte");
        if (!m.ip.isEmpty()) maquinas.add(m);
      }
    } catch (Exception e) { /* empezar de cero */ }
  }

  private void guardar() {
    JSONArray a = new JSONArray();
    try {
      for (Maquina m : maquinas) {
        JSONObject o = new JSONObject();
        o.put("", m.ip); o.put("modelo", m.modelo);
        o.put("serie", m.serie); o.put("nombre", m.nombre);
        a.put(o);
      }
    } catch (Exception e) { return; }
    prefs.edit().putString("maquinas", a.toString()).apply();
  }
}
