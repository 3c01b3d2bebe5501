/*
 * Tests, without Android, how Programador reads Intel HEX text and stamps a series into the image.
 * The bundled asset must hold a single OXIID mark, and the series is written after it. An image
 * with two marks, and malformed HEX text, are both rejected with IOException.
 */
package com.zensarex.oxicorte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ProgramadorTest {

	private static Programador.Imagen hex(String texto) throws IOException {
		return Programador.leerHex(new ByteArrayInputStream(texto.getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void laImagenDelAssetLlevaLaSerieTrasLaMarca() throws IOException {
		Programador.Imagen img;
		try (InputStream in = new FileInputStream("src/main/assets/" + Programador.ARCHIVO_HEX)) {
			img = Programador.leerHex(in);
		}
		int hueco = Programador.buscarIdentidad(img);
		assertTrue(hueco >= 0);
		Programador.ponerIdentidad(img, 7);
		// Series 7 is written zero-padded, twice, as 12 ASCII bytes starting at the mark.
		assertEquals("OXIID007-007", new String(img.datos, hueco, 12, StandardCharsets.US_ASCII));
		assertEquals("02:4F:58:43:00:07", Programador.mac(7));
	}

	@Test
	public void sinMarcaOConDosNoSeEstampa() throws IOException {
		// "OXIID" + 7 bytes reservados, dos veces
		Programador.Imagen doble = hex(":0C0000004F584949440000000000000077\n"
				+ ":0C0010004F584949440000000000000067\n:00000001FF\n");
		// With two marks the position is ambiguous, so the search gives -1 and stamping fails with
		// a message naming the mark.
		assertEquals(-1, Programador.buscarIdentidad(doble));
		try { Programador.ponerIdentidad(doble, 1); fail(); }
		catch (IOException e) { assertTrue(e.getMessage().contains("OXIID")); }
	}

	@Test
	public void hexMalFormadoSeRechaza() {
		// Each line is malformed in a different way: a wrong checksum, a missing start colon, an
		// image with only the end record, and a record shorter than its byte count.
		String[] malos = {":0100000000FE\n", "0100000000FF\n", ":00000001FF\n",
				":0200000001FD\n"};
		for (String m : malos) {
			try { hex(m); fail(m); } catch (IOException e) { /* esperado */ }
		}
	}
}
