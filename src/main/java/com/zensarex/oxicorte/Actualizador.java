/*
 * Checks a remote JSON endpoint for a newer version code, then offers the update in a dialog. The
 * update is forced when the installed code is below the advertised minimum. The APK is downloaded
 * to the cache directory on a background thread with a progress dialog, its length and optional
 * SHA-256 are verified, and it is handed to PackageInstaller. The ocupado flag is shared by the
 * check and the download, so only one of them runs at a time. When install permission is missing,
 * the pending Version waits in esperandoPermiso until the host activity calls alVolver after
 * returning from settings.
 */
package com.zensarex.oxicorte;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class Actualizador {

    /** La propiedad oxicorte.url_version la apunta a otro servidor (pruebas y arranque local). */
    static final String URL_VERSION = System.getProperty("oxicorte.url_version",
            "https://updates.example/api-version-oxicorte.php");

    /**
     * Twelve hours is 43,200,000 ms. The L suffix makes the whole product a long.
     */
    private static final long CADA_MS = 12L * 60 * 60 * 1000;
    private static final String APK_TEMPORAL = "actualizacion.apk";

    private final Activity act;
    private final SharedPreferences prefs;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Both flags are volatile because the worker threads read them while the main thread writes
     * them. The cancel button sets cancelada, and ui.post callbacks reset ocupado.
     */
    private volatile boolean ocupado = false;
    private volatile boolean cancelada = false;
    /**
     * Only touched on the main thread: empezar sets it and alVolver consumes it.
     */
    private Version esperandoPermiso;

    Actualizador(Activity act) {
        this.act = act;
        prefs = act.getSharedPreferences("oxicorte", Context.MODE_PRIVATE);
        // The download always uses this one fixed name, so a file left by an earlier run is
        // removed as soon as the updater is built.
        File suelto = new File(act.getCacheDir(), APK_TEMPORAL);
        if (suelto.exists()) suelto.delete();
    }

    static int codigoInstalado(Context ctx) {
        PackageInfo pi = info(ctx);
        // Returning 0 here makes any positive server code count as newer.
        if (pi == null) return 0;
        if (Build.VERSION.SDK_INT >= 28) {
            // getLongVersionCode only exists from API 28. The cast keeps only the low 32 bits of
            // the long.
            return (int) pi.getLongVersionCode();
        }
        return versionCodeAntiguo(pi);
    }

    static String nombreInstalado(Context ctx) {
        PackageInfo pi = info(ctx);
        return (pi == null || pi.versionName == null) ? "?" : pi.versionName;
    }

    @SuppressWarnings("deprecation")
    private static int versionCodeAntiguo(PackageInfo pi) {
        return pi.versionCode;
    }

    private static PackageInfo info(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    void comprobarSiToca() {
        long ultima = prefs.getLong("ult_actualizacion", 0);
        // On first run ultima is 0, so the difference is huge and the check proceeds. If the
        // stored time lies in the future, the difference is negative and the check is skipped.
        if (System.currentTimeMillis() - ultima < CADA_MS) return;
        comprobar(false);
    }

    void comprobar(boolean avisarSiAlDia) {
        // A check requested while a download holds ocupado is silently dropped, because descargar
        // uses the same flag.
        if (ocupado) return;
        ocupado = true;
        if (avisarSiAlDia) {
            Toast.makeText(act, R.string.act_buscando, Toast.LENGTH_SHORT).show();
        }
        new Thread(() -> {
            Version v = null;
            try {
                // Any failure, whether network, JSON or a malformed URL, leaves v null and is
                // treated like a network error.
                v = leerVersion();
            } catch (Exception ignorado) {
            }
            final Version hallada = v;
            ui.post(() -> {
                ocupado = false;
                // The activity may have finished, or been destroyed by a rotation, while the
                // thread ran, so no dialog or toast is shown then.
                if (act.isFinishing() || act.isDestroyed()) return;
                if (hallada == null) {
                    if (avisarSiAlDia) {
                        aviso(R.string.act_error_tit, act.getString(R.string.act_error_red));
                    }
                    return;
                }
                // The timestamp is only stored after a successful parse, so a failed check is
                // retried on the next comprobarSiToca.
                prefs.edit().putLong("ult_actualizacion", System.currentTimeMillis()).apply();
                if (hallada.codigo > codigoInstalado(act)) {
                    ofrecer(hallada);
                } else if (avisarSiAlDia) {
                    Toast.makeText(act,
                            act.getString(R.string.act_al_dia, nombreInstalado(act)),
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    private static Version leerVersion() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(URL_VERSION).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            // Any status other than 200 means no update is offered.
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                // The size limit is tested before each write, so the body can exceed 65536 bytes
                // by up to one 4096-byte chunk before reading stops.
                while ((n = in.read(buf)) > 0 && cuerpo.size() < 65536) {
                    cuerpo.write(buf, 0, n);
                }
            }
            JSONObject o = new JSONObject(cuerpo.toString("UTF-8"));

            Version v = new Version();
            v.codigo = o.getInt("codigo");
            // A non-positive codigo or a missing apk yields null, which is handled like a failed
            // check.
            if (v.codigo <= 0) return null;
            String apk = o.optString("apk", "");
            if (apk.isEmpty()) return null;

            v.nombre = o.optString("version", String.valueOf(v.codigo));
            // A relative path such as "files/x.apk" is resolved against the directory of
            // URL_VERSION, while an absolute URL replaces it entirely.
            v.apk = new URL(new URL(URL_VERSION), o.getString("apk")).toString();
            // Trimmed and lowercased to match hex(). An empty value disables the digest check in
            // bajar.
            v.sha256 = o.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            v.notas = o.optString("notas", "");
            // Defaulting to 0 means the update is never forced unless the server sends minimo.
            v.minimo = o.optInt("minimo", 0);
            return v;
        } finally {
            c.disconnect();
        }
    }

    private void ofrecer(final Version v) {
        // Example: with installed code 5 and minimo 7 the dialog cannot be dismissed, and its only
        // alternative to updating closes every activity in the task.
        final boolean forzado = obligatoria(v);

        StringBuilder msg = new StringBuilder();
        msg.append(act.getString(R.string.act_tienes, nombreInstalado(act)));
        if (!v.notas.isEmpty()) {
            msg.append("\n\n").append(act.getString(R.string.act_novedades))
               .append("\n").append(v.notas);
        }
        if (forzado) {
            msg.append("\n\n").append(act.getString(R.string.act_obligatoria));
        }

        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.act_nueva, v.nombre))
                .setMessage(msg)
                .setCancelable(!forzado)
                .setPositiveButton(R.string.act_actualizar,
                        (d, q) -> empezar(v));
        if (forzado) {
            b.setNegativeButton(R.string.act_salir,
                    (d, q) -> act.finishAffinity());
        } else {
            b.setNegativeButton(R.string.act_mas_tarde, null);
        }
        b.show();
    }

    /** Con la versión instalada por debajo del mínimo, no hay más remedio que actualizar. */
    private boolean obligatoria(Version v) {
        return codigoInstalado(act) < v.minimo;
    }

    private void empezar(final Version v) {
        // Without the install-unknown-apps grant, the version is remembered and the user is sent
        // to this package's settings page instead of downloading.
        if (!act.getPackageManager().canRequestPackageInstalls()) {
            esperandoPermiso = v;
            new AlertDialog.Builder(act)
                    .setTitle(R.string.act_permiso_tit)
                    .setMessage(R.string.act_permiso_txt)
                    .setPositiveButton(R.string.act_abrir_ajustes, (d, q) -> {
                        try {
                            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName()));
                            act.startActivity(i);
                        } catch (Exception e) {
                            // If the settings screen cannot be opened, the pending version is
                            // dropped so alVolver does nothing.
                            esperandoPermiso = null;
                            aviso(R.string.act_error_tit, act.getString(R.string.act_permiso_txt));
                        }
                    })
                    .setNegativeButton(R.string.cancelar, (d, q) -> {
                        esperandoPermiso = null;
                        // A forced update is offered again until it is taken.
                        if (obligatoria(v)) ofrecer(v);
                    })
                    .show();
            return;
        }
        descargar(v);
    }

    /**
     * Clears esperandoPermiso before acting, so repeated resumes cannot start two downloads.
     */
    void alVolver() {
        final Version v = esperandoPermiso;
        if (v == null) return;
        esperandoPermiso = null;
        if (act.getPackageManager().canRequestPackageInstalls()) {
            descargar(v);
        } else {
            Toast.makeText(act, R.string.act_sin_permiso, Toast.LENGTH_LONG).show();
            if (obligatoria(v)) ofrecer(v);
        }
    }

    private void descargar(final Version v) {
        if (ocupado) return;
        ocupado = true;
        cancelada = false;

        // Converts 20 dp to pixels. For example, density 2.0 gives 40 px of side padding and 20 px
        // of top padding.
        int dp = (int) (act.getResources().getDisplayMetrics().density * 20);
        LinearLayout cajon = new LinearLayout(act);
        cajon.setOrientation(LinearLayout.VERTICAL);
        cajon.setPadding(dp, dp / 2, dp, 0);
        ProgressBar barra = new ProgressBar(act, null,
                android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        // Stays indeterminate until bajar learns a positive content length.
        barra.setIndeterminate(true);
        TextView texto = new TextView(act);
        texto.setText(R.string.act_conectando);
        texto.setPadding(0, dp / 2, 0, 0);
        cajon.addView(barra);
        cajon.addView(texto);

        AlertDialog progreso = new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.act_descargando, v.nombre))
                .setView(cajon)
                .setCancelable(false)
                .setNegativeButton(R.string.cancelar, (d, q) -> cancelada = true)
                .show();

        new Thread(() -> {
            File destino = new File(act.getCacheDir(), APK_TEMPORAL);
            String error = null;
            try {
                bajar(v, destino, barra, texto);
                // bajar returns normally when cancelled, so this check is what prevents installing
                // a partial file.
                if (!cancelada) {
                    ui.post(() -> texto.setText(R.string.act_instalando));
                    instalar(destino);
                }
            } catch (Exception e) {
                // Exceptions without a message fall back to toString so the error dialog always
                // has text.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String fallo = error;
            ui.post(() -> {
                ocupado = false;
                if (progreso.isShowing()) progreso.dismiss();
                if (cancelada) {
                    // Only a cancelled download is deleted here. Any other file stays until the
                    // next Actualizador is constructed. A forced update is offered again.
                    destino.delete();
                    if (obligatoria(v) && !act.isDestroyed()) ofrecer(v);
                } else if (fallo != null) {
                    aviso(R.string.act_error_tit,
                            act.getString(R.string.act_error_descarga, fallo));
                }
            });
        }).start();
    }

    private void bajar(Version v, File destino, ProgressBar barra, TextView texto)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(v.apk).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        try {
            int codigo = c.getResponseCode();
            if (codigo != 200) throw new Exception("HTTP " + codigo);
            long total = c.getContentLengthLong();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");

            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(destino)) {
                byte[] buf = new byte[16384];
                long hecho = 0, ultimo = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Returning here still closes both streams and disconnects through the
                    // try-with-resources and finally blocks.
                    if (cancelada) return;
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    hecho += n;

                    long ahora = System.currentTimeMillis();
                    // UI updates are throttled to one every 150 ms. The first chunk always posts
                    // because ultimo starts at 0.
                    if (ahora - ultimo > 150) {
                        final long fin = hecho;
                        ui.post(() -> {
                            if (total > 0) {
                                barra.setIndeterminate(false);
                                // The multiplication is done in long. For example, 5,242,880 of
                                // 10,485,760 bytes gives 50.
                                barra.setProgress((int) (fin * 100 / total));
                                texto.setText(act.getString(R.string.act_progreso,
                                        mb(fin), mb(total)));
                            } else {
                                texto.setText(mb(fin) + " MB");
                            }
                        });
                        ultimo = ahora;
                    }
                }
                // The length is only checked when the server reported one. A value of -1 means
                // unknown and skips this test.
                if (total > 0 && hecho != total) {
                    throw new Exception(act.getString(R.string.act_incompleta));
                }
                // The digest covers exactly the bytes written to destino.
                if (!v.sha256.isEmpty() && !v.sha256.equals(hex(sha.digest()))) {
                    throw new Exception(act.getString(R.string.act_sha_mal));
                }
            }
        } finally {
            c.disconnect();
        }
    }

    private static String mb(long bytes) {
        // Mebibytes with one decimal and a comma separator: 1,572,864 bytes becomes "1.5" and then
        // "1,5".
        return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0).replace('.', ',');
    }

    private static String hex(byte[] h) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing as sign-extended values, so a
        // 32-byte digest gives 64 characters.
        for (byte b : h) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }

    private void instalar(File apk) throws Exception {
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(act.getPackageName());
        params.setSize(apk.length());
        int sesionId = pi.createSession(params);
        PackageInstaller.Session sesion = pi.openSession(sesionId);
        try {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = sesion.openWrite("oxicorte.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // The written bytes are flushed to storage before the stream closes and the
                // session is committed.
                sesion.fsync(out);
            }
            // El instalador rellena el estado en el intent, por eso debe ser mutable
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            Intent i = new Intent(act, ReceptorInstalacion.class);
            // Using sesionId as the request code gives each session its own PendingIntent.
            PendingIntent pendiente = PendingIntent.getBroadcast(act, sesionId, i, flags);
            // Commit returns at once, and the outcome arrives as a broadcast to
            // ReceptorInstalacion.
            sesion.commit(pendiente.getIntentSender());
        } catch (Exception e) {
            // Abandoning discards the partial session. The rethrow lets descargar show the
            // message.
            sesion.abandon();
            throw e;
        } finally {
            sesion.close();
        }
    }

    private void aviso(int tit, String txt) {
        // Dialogs are not shown on a finishing or destroyed activity.
        if (act.isFinishing() || act.isDestroyed()) return;
        new AlertDialog.Builder(act)
                .setTitle(tit)
                .setMessage(txt)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Filled only by leerVersion. nombre falls back to the codigo digits when the server sends no
     * version.
     */
    static class Version {
        int codigo, minimo;
        String nombre, apk, sha256, notas;
    }
}
