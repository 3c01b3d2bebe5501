/*
 * Sustituto del servidor de actualizaciones (no es el de verdad): sirve en /version.json la versión
 * publicada de un APK que se le da (calcula él su SHA-256 y su tamaño al arrancar) y el APK mismo,
 * leído del disco en cada descarga. Uso:
 * ServidorActualizaciones <puerto> <apk> <codigo> <minimo> [version] [notas]
 */
package com.zensarex.oxicorte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ServidorActualizaciones {

	public static void main(String[] args) throws Exception {
		HttpServer s = arrancar(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]), args.length > 4 ? args[4] : args[2], args.length > 5 ? args[5] : "");
		System.out.println("Actualizaciones en http://127.0.0.1:" + s.getAddress().getPort() + "/version.json");
	}

	static HttpServer arrancar(int puerto, File apk, int codigo, int minimo, String version, String notas)
			throws IOException, NoSuchAlgorithmException {
		byte[] datos = Files.readAllBytes(apk.toPath());
		StringBuilder sha = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) sha.append(String.format("%02x", b));
		String nombre = "oxicorte-" + version + ".apk";
		String json = "{\"codigo\":" + codigo + ",\"version\":\"" + texto(version) + "\",\"apk\":\"apks/" + nombre
				+ "\",\"sha256\":\"" + sha + "\",\"tamano\":" + datos.length + ",\"notas\":\"" + texto(notas)
				+ "\",\"minimo\":" + minimo + "}";
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		s.createContext("/", x -> {
			String ruta = x.getRequestURI().getPath();
			if (ruta.equals("/version.json")) responder(x, "application/json", json.getBytes(StandardCharsets.UTF_8));
			else if (ruta.equals("/apks/" + nombre)) responder(x, "application/vnd.android.package-archive",
					Files.readAllBytes(apk.toPath()));
			else responder(x, "text/plain", null);
		});
		s.start();
		return s;
	}

	private static String texto(String t) {
		return t.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void responder(HttpExchange x, String tipo, byte[] cuerpo) throws IOException {
		x.getResponseHeaders().set("Content-Type", tipo);
		x.sendResponseHeaders(cuerpo == null ? 404 : 200, cuerpo == null ? -1 : cuerpo.length);
		if (cuerpo != null) try (OutputStream o = x.getResponseBody()) { o.write(cuerpo); }
		x.close();
	}
}
