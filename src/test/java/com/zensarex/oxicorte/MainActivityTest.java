/*
 * Checks the list MainActivity builds from the "maquinas" JSON in the "oxicorte" preferences. A
 * stored machine appears as one row showing its name, and with nothing stored the list holds a
 * single lista_vacia notice.
 */
package com.zensarex.oxicorte;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listaMuestraLasMaquinasGuardadas() {
        // Written before the activity is built, since the list is filled during startup. The
        // address is stored under the empty-string key.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("oxicorte", Context.MODE_PRIVATE).edit()
                .putString("maquinas", "[{\"\":\"127.0.0.1:9\",\"modelo\":\"PA\",\"serie\":\"007\","
                        + "\"nombre\":\"Oxicorte PA 007\"}]").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout lista = a.findViewById(R.id.lista);
        assertEquals(1, lista.getChildCount());
        assertEquals("Oxicorte PA 007",
                ((TextView) lista.getChildAt(0).findViewById(R.id.nombre)).getText().toString());
    }

    @Test
    public void listaVaciaMuestraElAviso() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout lista = a.findViewById(R.id.lista);
        assertEquals(a.getString(R.string.lista_vacia),
                ((TextView) lista.getChildAt(0)).getText().toString());
    }
}
