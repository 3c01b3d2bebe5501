/*
 * Lets the user pick a serial number and board type, finds a USB board through UsbManager, and
 * writes a firmware image stamped with that serial to it. The button calls pedirPermiso, which
 * validates the serial and searches for the board again. It then either calls empezar directly or
 * asks for permission, whose answer arrives in receptorPermiso. empezar locks the UI and flashes
 * on a worker thread, and terminado restores the UI on the main thread. The shared flag
 * programando guards every entry point so only one run happens at a time. The used serials passed
 * in the launching Intent drive both the suggested serial and the duplicate warning.
 */
package com.zensarex.oxicorte;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

/**
 * Programa la placa con el móvil conectado por OTG. El cable USB se ve
 * directamente desde la app ({@link UsbManager}), sin drivers de ordenador.
 *
 * Durante la programación se desactivan el botón "Atrás" de la cabecera, el
 * botón físico de Atrás y los controles, y la pantalla se queda encendida.
 * El permiso USB se pide con requestPermission si aún no se tiene.
 */
public class ProgramarActivity extends Activity {

    /**
     * The Intent sent with the permission request and the filter of receptorPermiso both use this
     * value, so the two must stay equal.
     */
    private static final String ACCION_PERMISO = "com.zensarex.oxicorte.PERMISO_USB";

    /**
     * Key of the int array of used serials, read once in onCreate; if it is missing, the list
     * stays empty.
     */
    static final String EXTRA_SERIES = "series";

    /** Marca del spinner: qué tipo de placa es. */
    private static final int TIPO_ORIGINAL = 0;
    /**
     * These are spinner positions, so they must match the order of the two strings given to the
     * adapter in onCreate.
     */
    private static final int TIPO_CLON     = 1;

    private UsbManager usb;
    /**
     * Board chosen by buscarPlaca, null when nothing suitable is plugged in. Every search replaces
     * it, so empezar copies it to a local before the worker thread uses it.
     */
    private UsbDevice placa;

    // Números de serie ya usados (recibidos en el Intent). Para sugerir el
    // siguiente libre y avisar si el tecleado ya está usado.
    private int[] usadas = new int[0];

    private TextView tUsb, tTipoAviso, tMac, tFase, tResultado;
    private Spinner sTipo;
    private EditText eSerie;
    private Button bProgramar, bTerminar;
    private ProgressBar pBarra;

    /** true mientras escribe en la flash: bloquea "Atrás" y todo lo demás. */
    private volatile boolean programando = false;

    /** El usuario ya eligió él el tipo de placa: no se vuelve a adivinar. */
    private boolean tipoTocado = false;
    /**
     * Evita contar como "tocado" el cambio de tipo que pone el autodetector. Empieza en true para
     * que tampoco cuente la selección que el spinner avisa en su primer dibujado.
     */
    private boolean cambiandoTipo = true;

    /** Vuelta del diálogo de permiso de Android. */
    private final BroadcastReceiver receptorPermiso = new BroadcastReceiver() {
        // Granted permission starts the run, otherwise the error is shown. empezar itself ignores
        // the call if a run is already going or the board is gone.
        @Override public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                empezar();
            } else {
                fallo(getString(R.string.prog_sin_permiso));
            }
        }
    };

    /** Se enchufa/desenchufa una placa: se vuelve a buscar. */
    private final BroadcastReceiver receptorUsb = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Ignored while flashing, so a plug event cannot change placa or the button state
            // mid-run.
            if (!programando) buscarPlaca();
        }
    };

    // ════════════════════════════════════════════════════════════════════
    //  Ciclo de vida
    // ════════════════════════════════════════════════════════════════════

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programar);

        usb = (UsbManager) getSystemService(USB_SERVICE);

        // getIntArrayExtra gives null when the extra is absent; usadas then keeps its empty array,
        // so the loops over it need no null check.
        int[] lista = getIntent().getIntArrayExtra(EXTRA_SERIES);
        if (lista != null) usadas = lista;

        tUsb         = findViewById(R.id.tUsb);
        tTipoAviso   = findViewById(R.id.tTipoAviso);
        tMac         = findViewById(R.id.tMac);
        tFase        = findViewById(R.id.tFase);
        tResultado   = findViewById(R.id.tResultado);
        sTipo        = findViewById(R.id.sTipo);
        eSerie       = findViewById(R.id.eSerie);
        bProgramar   = findViewById(R.id.bProgramar);
        bTerminar    = findViewById(R.id.bTerminar);
        pBarra       = findViewById(R.id.pBarra);

        TextView bAtras = findViewById(R.id.bAtras);
        bAtras.setOnClickListener(v -> { if (!programando) finish(); });
        findViewById(R.id.bBuscarUsb).setOnClickListener(v -> buscarPlaca());
        bProgramar.setOnClickListener(v -> pedirPermiso());
        // RESULT_OK is reported only from this button, which becomes visible only after a
        // successful run.
        bTerminar.setOnClickListener(v -> { setResult(RESULT_OK); finish(); });

        ((TextView) findViewById(R.id.tExplica)).setText(
                getString(R.string.prog_explica, Programador.VERSION_PROGRAMA));

        // ── Tipo de placa ──────────────────────────────────────────────
        ArrayAdapter<String> tipos = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, new String[]{
                        getString(R.string.prog_tipo_original),
                        getString(R.string.prog_tipo_clon)});
        tipos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sTipo.setAdapter(tipos);
        sTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Any selection that arrives while cambiandoTipo is false counts as the user's own
            // choice and stops auto-detection for the rest of the activity. The flag is cleared
            // every time, so it absorbs only the one callback raised by the first layout or by
            // buscarPlaca.
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (!cambiandoTipo) tipoTocado = true;
                cambiandoTipo = false;
                avisoTipo();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // ── Serie ──────────────────────────────────────────────────────
        eSerie.setText(String.format(Locale.ROOT, "%03d", serieSugerida()));
        // Reruns pintarMac on every edit, so the MAC preview and the duplicate warning follow the
        // field as it is typed.
        eSerie.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { pintarMac(); }
        });
        pintarMac();

        // ── Permiso USB y desenchufes ──────────────────────────────────
        IntentFilter fPermiso = new IntentFilter(ACCION_PERMISO);
        IntentFilter fUsb = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        fUsb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 registerReceiver needs an explicit export flag. The permission broadcast
        // comes from a PendingIntent restricted to this package, while attach and detach events
        // come from the system.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receptorPermiso, fPermiso, RECEIVER_NOT_EXPORTED);
            registerReceiver(receptorUsb, fUsb, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receptorPermiso, fPermiso);
            registerReceiver(receptorUsb, fUsb);
        }

        buscarPlaca();
    }

    /**
     * A new search on resume catches boards plugged in while the activity was in the background.
     * It is skipped during a run so the shown state does not change.
     */
    @Override protected void onResume() { super.onResume(); if (!programando) buscarPlaca(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered unconditionally in onCreate, so both are unregistered
        // here.
        unregisterReceiver(receptorPermiso);
        unregisterReceiver(receptorUsb);
    }

    /** El botón físico de Atrás tampoco sale mientras se escribe. */
    @Override public void onBackPressed() {
        if (!programando) super.onBackPressed();
    }

    // ════════════════════════════════════════════════════════════════════
    //  Placa
    // ════════════════════════════════════════════════════════════════════

    /**
     * Busca una placa: se queda con el primer dispositivo que parezca un
     * Arduino (o clon) y, si no hay ninguno, con el primero que haya. Con un
     * Arduino enchufado el autodetector pone el tipo.
     */
    private void buscarPlaca() {
        placa = null;
        for (UsbDevice d : usb.getDeviceList().values()) {
            // The first device seen is kept, and it is replaced only by a device with a known VID
            // when the current one has none. Example: devices met in the order unknown, 1A86, 2341
            // end with the 1A86 one, because 2341 does not displace another known VID.
            if (placa == null
                    || (PuertoUsb.pareceArduino(d) && !PuertoUsb.pareceArduino(placa))) {
                placa = d;
            }
        }
        // With no device at all the button is disabled, and avisoTipo hides the warning.
        if (placa == null) {
            tUsb.setText(R.string.prog_ninguno);
            bProgramar.setEnabled(false);
            avisoTipo();
            return;
        }
        // pareceClon is checked first because the WCH VID also passes pareceArduino.
        String tipo = PuertoUsb.pareceClon(placa) ? getString(R.string.prog_clon)
                : PuertoUsb.pareceArduino(placa) ? getString(R.string.prog_original)
                : getString(R.string.prog_otro);
        // Vendor and product ids are shown as four hex digits each, so vendor 0x1A86 prints as
        // 1A86.
        tUsb.setText(getString(R.string.prog_detectado, tipo,
                String.format(Locale.ROOT, "%04X:%04X",
                        placa.getVendorId(), placa.getProductId())));
        bProgramar.setEnabled(true);

        // Si la placa se reconoce por su VID, se pone el tipo que toca,
        // hasta que el usuario lo elija él a mano.
        if (!tipoTocado && PuertoUsb.pareceArduino(placa)) {
            int deseado = PuertoUsb.pareceClon(placa) ? TIPO_CLON : TIPO_ORIGINAL;
            if (sTipo.getSelectedItemPosition() != deseado) {
                // The flag is raised before setSelection so the listener takes this change as
                // automatic. It is only raised when the position really changes, because setting
                // the same position fires no callback and the raised flag would then swallow the
                // user's next choice.
                cambiandoTipo = true;
                sTipo.setSelection(deseado);
            }
        }
        avisoTipo();
    }

    /** Avisa si el tipo elegido no encaja con la placa enchufada. */
    private void avisoTipo() {
        // No warning for an unknown or absent board, because its type cannot be judged from the
        // VID.
        if (placa == null || !PuertoUsb.pareceArduino(placa)) {
            tTipoAviso.setVisibility(View.GONE);
            return;
        }
        boolean clon = PuertoUsb.pareceClon(placa);
        boolean elegidoClon = sTipo.getSelectedItemPosition() == TIPO_CLON;
        // Example: a WCH board with the original type selected gives clon true and elegidoClon
        // false, so the warning appears, naming the clone type.
        if (clon == elegidoClon) {
            tTipoAviso.setVisibility(View.GONE);
        } else {
            String esta = getString(clon ? R.string.prog_tipo_clon : R.string.prog_tipo_original)
                    .toLowerCase(Locale.ROOT);
            tTipoAviso.setText(getString(R.string.prog_tipo_distinto, esta));
            tTipoAviso.setVisibility(View.VISIBLE);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Serie y MAC
    // ════════════════════════════════════════════════════════════════════

    /** El siguiente al mayor ya usado; llegado a 255, el primer hueco libre. */
    private int serieSugerida() {
        // Examples: used {3, 7} gives 8, and an empty list gives 1. If 255 is used and 1 to 4 are
        // taken, the result is 5. With all of 1 to 255 taken it falls back to 1, which pintarMac
        // then flags as used.
        int mayor = 0;
        for (int s : usadas) mayor = Math.max(mayor, s);
        if (mayor < 255) return mayor + 1;
        for (int n = 1; n <= 255; n++) {
            boolean libre = true;
            for (int s : usadas) if (s == n) { libre = false; break; }
            if (libre) return n;
        }
        return 1;
    }

    private int serie() {
        try {
            // Empty or non-numeric text gives -1, which every caller rejects through its 1 to 255
            // range check; "007" parses to 7.
            return Integer.parseInt(eSerie.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void pintarMac() {
        int n = serie();
        // Valid serials are 1 to 255, and pedirPermiso checks the same range again before
        // flashing.
        if (n < 1 || n > 255) {
            tMac.setText(R.string.prog_serie_mal);
            tMac.setTextColor(getColor(R.color.rojo));
            return;
        }
        String texto = getString(R.string.prog_mac, Programador.mac(n));
        boolean repe = false;
        for (int s : usadas) if (s == n) { repe = true; break; }
        if (repe) texto += "\n" +
                getString(R.string.prog_serie_usada, String.format(Locale.ROOT, "%03d", n));
        tMac.setText(texto);
        // A repeated serial is only highlighted, not blocked, so it can still be flashed.
        tMac.setTextColor(getColor(repe ? R.color.prim : R.color.gris));
    }

    // ════════════════════════════════════════════════════════════════════
    //  Programar
    // ════════════════════════════════════════════════════════════════════

    private void pedirPermiso() {
        if (programando) return;
        int n = serie();
        if (n < 1 || n > 255) {
            fallo(getString(R.string.prog_serie_mal));
            return;
        }
        // Searching again just before starting catches a board unplugged since the last search;
        // with none found, the method returns with the button already disabled.
        buscarPlaca();
        if (placa == null) return;

        if (usb.hasPermission(placa)) { empezar(); return; }

        tFase.setText(R.string.prog_permiso);
        int flags = 0;
        // From API 31 a PendingIntent must declare its mutability. It has to be mutable because
        // the system adds EXTRA_PERMISSION_GRANTED to this Intent.
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        // setPackage limits the broadcast to this app, which matches the non-exported permission
        // receiver.
        Intent i = new Intent(ACCION_PERMISO).setPackage(getPackageName());
        usb.requestPermission(placa, PendingIntent.getBroadcast(this, 0, i, flags));
    }

    private void empezar() {
        // Local copy, so a later search that reassigns the field cannot change the board the
        // worker thread uses.
        UsbDevice placa = this.placa;
        if (programando || placa == null) return;
        // Type and serial are read here on the main thread, before the controls are disabled, and
        // captured as plain values for the worker.
        boolean clon = sTipo.getSelectedItemPosition() == TIPO_CLON;
        int n = serie();

        // Set before the thread starts, so every other entry point already sees the run as busy.
        programando = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bProgramar.setEnabled(false);
        sTipo.setEnabled(false);
        eSerie.setEnabled(false);
        tResultado.setVisibility(View.GONE);
        bTerminar.setVisibility(View.GONE);
        pBarra.setVisibility(View.VISIBLE);
        pBarra.setProgress(0);
        tFase.setText(R.string.prog_ocupado);

        // The image is read and stamped with the serial before the port is opened, so a bad asset
        // fails without touching the USB.
        new Thread(() -> {
            String error = null;
            PuertoUsb puerto = null;
            try (InputStream fw = getAssets().open(Programador.ARCHIVO_HEX)) {
                Programador.Imagen imagen = Programador.leerHex(fw);
                Programador.ponerIdentidad(imagen, n);

                puerto = PuertoUsb.abrir(usb, placa, clon);
                // Progress callbacks come from the worker, so each one is posted to the UI thread
                // before touching views.
                new Programador(puerto, (msg, pct) -> runOnUiThread(() -> {
                    tFase.setText(msg);
                    pBarra.setProgress(pct);
                })).programar(imagen);
            } catch (Exception e) {
                // Exceptions without a message fall back to toString, so the error text is never
                // null.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // The port is closed on success and on failure alike; it stays null if abrir
                // threw.
                if (puerto != null) puerto.cerrar();
            }
            // Effectively final copy for the lambda below.
            String fin = error;
            runOnUiThread(() -> terminado(fin, n));
        }).start();
    }

    private void terminado(String error, int n) {
        // Runs on the main thread for both outcomes and clears programando first, so Back and
        // board searches work again.
        programando = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bProgramar.setEnabled(placa != null);
        sTipo.setEnabled(true);
        eSerie.setEnabled(true);

        // On failure bTerminar stays hidden, so the user can only retry or go back.
        if (error != null) {
            pBarra.setVisibility(View.GONE);
            fallo(getString(R.string.prog_error, error));
            return;
        }
        tFase.setText("");
        tResultado.setText(getString(R.string.prog_ok,
                String.format(Locale.ROOT, "%03d", n), Programador.VERSION_PROGRAMA,
                Programador.mac(n)));
        tResultado.setTextColor(getColor(R.color.verde));
        tResultado.setVisibility(View.VISIBLE);
        bTerminar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the progress bar and bTerminar as they are, and the caller decides about those.
     */
    private void fallo(String msg) {
        tFase.setText("");
        tResultado.setText(msg);
        tResultado.setTextColor(getColor(R.color.rojo));
        tResultado.setVisibility(View.VISIBLE);
    }
}
