package com.zensarex.oxicorte;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Carga un programa en un Arduino Uno por el protocolo STK500 v1 del
 * bootloader: órdenes de bytes por el puerto serie, sin librerías.
 *
 * También pone el número de serie en la imagen antes de cargarla.
 *
 * Sin Android ni pantalla: recibe un Serie y una Imagen y dice en qué va.
 */
final class Programador {

  /** Versión del programa que se carga. */
  static final String VERSION_PROGRAMA = "1.1";

  /** Nombre del .hex que se carga. */
  static final String ARCHIVO_HEX = "oxicorte_pa-l175_uno.hex";

  // Firma del ATmega328P.
  private static final byte[] FIRMA_328P = {0x1E, (byte)0x95, 0x0F};

  /** Marca que señala dónde va la identidad dentro del programa. */
  private static final byte[] MARCA_ID = "OXIID".getBytes(StandardCharsets.US_ASCII);

  static final int PAGINA = 128;     // tamaño de página de la flash
  static final int FLASH_MAX = 32256; // lo disponible en un 328P tras el bootloader

  // Órdenes STK500 v1.
  private static final byte GET_SYNC = 0x30, ENTER_PROGMODE = 0x50, LEAVE_PROGMODE = 0x51,
      LOAD_ADDRESS = 0x55, PROG_PAGE = 0x64, READ_PAGE = 0x74, READ_SIGN = 0x75,
      CRC_EOP = 0x20, STK_INSYNC = 0x14, STK_OK = 0x10;

  /** El puerto serie de la placa; el reset cuelga de sus líneas. Lo implementa
   *  el que lleva el puerto. */
  interface Serie {
    /** Lee un byte, o -1 si no llega en timeoutMs. */
    int leer(int timeoutMs) throws IOException;
    void escribir(byte[] datos) throws IOException;
    /** DTR/RTS del puerto: el reset del bootloader cuelga de esto. */
    void lineas(boolean dtr) throws IOException;
    void vaciar() throws IOException;
  }

  /** Por dónde va. Se avisa a cada bloque; el que llama pinta y ya. */
  interface Avance {
    void fase(String texto, int porcentaje);
  }

  private final Serie puerto;
  private final Avance avance;

  Programador(Serie puerto, Avance avance) {
    this.puerto = puerto;
    this.avance = avance;
  }

  /**
   * Carga la imagen. Reinicia la placa para entrar al bootloader. Si la firma
   * no es la de un Uno no escribe ni un byte.
   */
  void programar(Imagen img) throws IOException, InterruptedException {
    avance.fase("Reiniciando el Arduino…", 0);
    sincronizar();
    avance.fase("Comprobando la placa…", 2);
    comprobarFirma();

    orden(new byte[]{ENTER_PROGMODE, CRC_EOP}, 0);

    int paginas = (img.largo + PAGINA - 1) / PAGINA;
    for (int p = 0; p < paginas; p++) {
      avance.fase("Cargando el programa…", 3 + 67 * p / paginas);
      int dir = p * PAGINA;
      direccion(dir);
      byte[] orden = new byte[5 + PAGINA];
      orden[0] = PROG_PAGE;
      orden[1] = (byte)(PAGINA >> 8);       // tamaño de la página
      orden[2] = (byte)(PAGINA & 0xFF);
      orden[3] = 'F';                        // memoria de programa
      System.arraycopy(img.datos, dir, orden, 4, PAGINA);
      orden[4 + PAGINA] = CRC_EOP;
      orden(orden, 0);
    }

    for (int p = 0; p < paginas; p++) {
      avance.fase("Comprobando lo cargado…", 70 + 28 * p / paginas);
      int dir = p * PAGINA;
      direccion(dir);
      byte[] leido = orden(new byte[]{READ_PAGE,
          (byte)(PAGINA >> 8), (byte)(PAGINA & 0xFF), 'F', CRC_EOP}, PAGINA);
      for (int i = 0; i < PAGINA; i++)
        if (dir + i < img.largo && leido[i] != img.datos[dir + i])
          throw new IOException(String.format(Locale.ROOT,
              "lo cargado no coincide en la dirección 0x%04X: vuelve a intentarlo",
              dir + i));
    }

    orden(new byte[]{LEAVE_PROGMODE, CRC_EOP}, 0);
    avance.fase("Programa cargado", 100);
  }

  /** El bootloader sólo escucha justo tras un reset: se reinicia la placa por
   *  las líneas del puerto y se insiste hasta que responde INSYNC + OK. */
  private void sincronizar() throws IOException, InterruptedException {
    for (int intento = 0; intento < 3; intento++) {
      puerto.lineas(false);                    // el reset existe: mantenerlo un instante
      Thread.sleep(250);
      puerto.lineas(true);                     // a correr, que ya despierta solo
      Thread.sleep(50);
      puerto.vaciar();
      for (int i = 0; i < 10; i++) {           // ~2 s de insistir
        puerto.escribir(new byte[]{GET_SYNC, CRC_EOP});
        int b1 = puerto.leer(200);
        int b2 = b1 == STK_INSYNC ? puerto.leer(200) : -1;
        if (b1 == STK_INSYNC && b2 == STK_OK) { puerto.vaciar(); return; }
        puerto.vaciar();
      }
    }
    throw new IOException("el Arduino no responde. Comprueba el cable, que es un Uno R3 y que el tipo de placa (original o clon) es el correcto");
  }

  /** Si esto no es un Uno, se dice y no se toca nada. */
  private void comprobarFirma() throws IOException {
    byte[] sig = orden(new byte[]{READ_SIGN, CRC_EOP}, 3);
    if (!Arrays.equals(sig, FIRMA_328P)) {
      String firma = String.format(Locale.ROOT, "%02X %02X %02X",
          sig[0] & 0xFF, sig[1] & 0xFF, sig[2] & 0xFF);
      throw new IOException(
          "esta placa no es un Arduino Uno (ATmega328P): su firma es " + firma);
    }
  }

  /** En palabras de 16 bits, por eso de /2. */
  private void direccion(int byteDir) throws IOException {
    int palabra = byteDir / 2;
    orden(new byte[]{LOAD_ADDRESS, (byte)(palabra & 0xFF), (byte)(palabra >> 8), CRC_EOP}, 0);
  }

  /** Envía una orden, espera el "INSYNC + datos + OK" y devuelve los datos. */
  private byte[] orden(byte[] enviar, int esperados) throws IOException {
    puerto.escribir(enviar);
    int c = puerto.leer(1000);
    if (c != STK_INSYNC) throw new IOException(c >= 0
        ? "respuesta inesperada del Arduino" : "el Arduino ha dejado de responder");
    byte[] r = new byte[esperados];
    for (int i = 0; i < esperados; i++) {
      int b = puerto.leer(1000);
      if (b < 0) throw new IOException("el Arduino ha dejado de responder");
      r[i] = (byte)b;
    }
    if (puerto.leer(1000) != STK_OK)
      throw new IOException("el Arduino no confirma la orden");
    return r;
  }

  // ---- La imagen (Intel HEX) -----------------------------------------------

  /** Una imagen de un Arduino Uno, con sitio para la identidad. */
  static final class Imagen {
    final byte[] datos;   // FLASH_MAX bytes; lo que no es programa queda a 0xFF
    final int largo;      // hasta dónde hay programa de verdad
    Imagen(byte[] datos, int largo) { this.datos = datos; this.largo = largo; }
  }

  /**
   * Lee un .hex y lo monta en una imagen del tamaño exacto del Uno. Sólo trata
   * los tipos 00 (datos), 01 (fin), 02 y 04 (dirección alta); los demás se
   * ignoran.
   */
  static Imagen leerHex(InputStream fuente) throws IOException {
    byte[] datos = new byte[FLASH_MAX];
    Arrays.fill(datos, (byte)0xFF);       // flash vacía = bytes de 0xFF
    int largo = 0, base = 0;
    BufferedReader r = new BufferedReader(
        new InputStreamReader(fuente, StandardCharsets.US_ASCII));
    String linea; int numero = 0;
    lectura:
    while ((linea = r.readLine()) != null) {
      numero++;
      linea = linea.trim();
      if (linea.isEmpty()) continue;
      if (linea.charAt(0) != ':' || linea.length() < 11
          || (linea.length() - 1) % 2 != 0)
        throw new IOException("línea " + numero + " del .hex mal formada");
      byte[] reg = new byte[(linea.length() - 1) / 2];
      int suma = 0;
      for (int i = 0; i < reg.length; i++) {
        reg[i] = (byte)Integer.parseInt(linea.substring(1 + 2 * i, 3 + 2 * i), 16);
        suma += reg[i] & 0xFF;
      }
      if ((suma & 0xFF) != 0)
        throw new IOException("suma de control mal en la línea " + numero + " del .hex");
      int cuenta = reg[0] & 0xFF;
      int dir = ((reg[1] & 0xFF) << 8) | (reg[2] & 0xFF);
      int tipo = reg[3] & 0xFF;
      if (reg.length != 5 + cuenta)
        throw new IOException("longitud mal en la línea " + numero + " del .hex");
      switch (tipo) {
        case 0:   // datos
          int destino = base + dir;
          if (destino + cuenta > FLASH_MAX)
            throw new IOException("el programa no cabe en el Arduino Uno (pasa de 32256 bytes)");
          System.arraycopy(reg, 4, datos, destino, cuenta);
          largo = Math.max(largo, destino + cuenta);
          break;
        case 1:   // fin
          break lectura;
        case 2:   // dirección alta (segmentada)
          base = (((reg[4] & 0xFF) << 8) | (reg[5] & 0xFF)) << 4;
          break;
        case 4:   // dirección alta (lineal)
          base = (((reg[4] & 0xFF) << 8) | (reg[5] & 0xFF)) << 16;
          break;
        default:
          // los demás tipos se ignoran
          break;
      }
    }
    if (largo == 0) throw new IOException("el .hex está vacío");
    return new Imagen(datos, largo);
  }

  /**
   * Busca la marca de identidad y devuelve dónde empieza, o -1 si no hay
   * exactamente una.
   */
  static int buscarIdentidad(Imagen img) {
    int hueco = -1;
    for (int i = 0; i + MARCA_ID.length + 7 <= img.largo; i++) {
      boolean hit = true;
      for (int j = 0; j < MARCA_ID.length && hit; j++)
        hit = img.datos[i + j] == MARCA_ID[j];
      if (hit) {
        if (hueco >= 0) return -1;
        hueco = i;
      }
    }
    return hueco;
  }

  /**
   * Estampa el nº de serie (1..255) justo detrás de la marca de identidad.
   */
  static void ponerIdentidad(Imagen img, int serie) throws IOException {
    if (serie < 1 || serie > 255)
      throw new IOException("el nº de serie tiene que ir de 1 a 255");
    int hueco = buscarIdentidad(img);
    if (hueco < 0)
      throw new IOException("el programa no tiene la marca de identidad OXIID");
    byte[] digitos = String.format(Locale.ROOT, "%03d-%03d", serie, serie)
        .getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(digitos, 0, img.datos, hueco + MARCA_ID.length, digitos.length);
  }

  /** La MAC que le corresponde a ese número de serie. */
  static String mac(int serie) {
    return String.format(Locale.ROOT, "02:4F:58:43:00:%02X", serie);
  }
}
