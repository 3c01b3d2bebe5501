/*
 * Sustituto de un controlador de máquina de oxicorte (no es el de verdad): un servidor HTTP que
 * contesta /ping con "OXICORTE <versión> <modelo> <serie>" y sirve en / un panel sencillo con un
 * enlace a otro host. Uso: ControladorSustituto <puerto> <modelo> <serie> [dirección]
 */
package com.zensarex.oxicorte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ControladorSustituto {

	static final String VERSION = "1.0";

	public static void main(String[] args) throws IOException {
		String dir = args.length > 3 ? args[3] : "0.0.0.0";
		HttpServer s = arrancar(dir, Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Controlador " + args[1] + " " + args[2] + " en " + dir + ":" + s.getAddress().getPort());
	}

	/** Arranca el servidor; con puerto 0 elige uno libre (se lee en getAddress()). */
	static HttpServer arrancar(String dir, int puerto, String modelo, String serie) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(dir, puerto), 0);
		s.createContext("/ping", x -> responder(x, "text/plain",
				"OXICORTE " + VERSION + " " + modelo + " " + serie + "\n"));
		s.createContext("/", x -> responder(x, "text/html", "<html><body><h1>Oxicorte " + modelo
				+ " " + serie + "</h1><p>Presión de oxígeno: 6,0 bar</p>"
				+ "<a href=\"http://manual.example/\">Manual</a></body></html>"));
		s.start();
		return s;
	}

	private static void responder(HttpExchange x, String tipo, String cuerpo) throws IOException {
		byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
		boolean existe = x.getRequestURI().getPath().equals(x.getHttpContext().getPath());
		x.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
		x.sendResponseHeaders(existe ? 200 : 404, existe ? b.length : -1);
		if (existe) try (OutputStream o = x.getResponseBody()) { o.write(b); }
		x.close();
	}
}
