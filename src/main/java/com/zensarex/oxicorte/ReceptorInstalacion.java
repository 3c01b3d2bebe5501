/*
 * Turns the status broadcast that PackageInstaller sends after an install session into a visible
 * outcome. It reads the status code, then either launches the system approval screen or shows a
 * toast chosen by the kind of failure. No state is kept between broadcasts, so each one is handled
 * on its own.
 */
package com.zensarex.oxicorte;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

/**
 * Recibe el resultado de la instalación de la app nueva (PackageInstaller).
 *
 * Estados que gestiona:
 *  - STATUS_PENDING_USER_ACTION  Android pide confirmación al usuario. Extraemos el
 *                                Intent de confirmación del extra EXTRA_INTENT y lo
 *                                lanzamos.
 *  - STATUS_SUCCESS             Éxito: no se muestra nada.
 *  - STATUS_FAILURE_ABORTED     La instalación se canceló.
 *  - STATUS_FAILURE_CONFLICT /  Firma distinta o versión incompatible.
 *    STATUS_FAILURE_INCOMPATIBLE
 *  - Cualquier otro fallo        Mostramos el mensaje textual que Android incluye en
 *                                el extra STATUS_MESSAGE.
 */
public class ReceptorInstalacion extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexto, Intent intencion) {
        // An intent without the status extra counts as STATUS_FAILURE, so it ends in the default
        // branch and shows a generic failure toast.
        int estado = intencion.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        switch (estado) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirmar = intentConfirmacion(intencion);
                if (confirmar != null) {
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs a new task; without the flag startActivity throws. If the confirmation
                    // intent is null, nothing is shown at all.
                    confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        contexto.startActivity(confirmar);
                    } catch (Exception e) {
                        // A failed launch reuses the act_fallo format with the exception's
                        // message, the same toast the default branch uses.
                        Toast.makeText(contexto,
                                contexto.getString(R.string.act_fallo, e.getMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                Toast.makeText(contexto, R.string.act_cancelada, Toast.LENGTH_SHORT).show();
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                Toast.makeText(contexto, R.string.act_firma_distinta, Toast.LENGTH_LONG).show();
                break;
            default: {
                String mensaje = intencion.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // With no text from the installer, the bare code is shown instead; for example,
                // STATUS_FAILURE (1) produces the text "1".
                if (mensaje == null) mensaje = "" + estado;
                Toast.makeText(contexto,
                        contexto.getString(R.string.act_fallo, mensaje),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The typed getParcelableExtra exists only from API 33; older versions fall back to the
     * deprecated untyped call, which is what the suppression covers.
     */
    @SuppressWarnings("deprecation")
    private static Intent intentConfirmacion(Intent intencion) {
        if (Build.VERSION.SDK_INT >= 33) {
            return intencion.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return intencion.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
