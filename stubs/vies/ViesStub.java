/*
 * Stand-in for the EU VIES checkVat SOAP service, which cannot be reached here. A plain JDK
 * program: it reads a SOAP checkVat request and answers a checkVatResponse whose valid is true
 * when the country code and VAT number are listed in the registry file, and false otherwise.
 *
 * Run: java stubs/vies/ViesStub.java [port] [registry]   (defaults: 8089, stubs/vies/registry.txt)
 * Registry: one "COUNTRYCODE VATNUMBER" a line; lines starting with # are ignored.
 */
package vies;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ViesStub {

	static final String TYPES = "urn:ec.europa.eu:taxud:vies:services:checkVat:types";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		Path registry = Paths.get(args.length > 1 ? args[1] : "stubs/vies/registry.txt");
		start(port, registry);
		System.out.println("VIES stand-in on http://localhost:" + port + "/taxation_customs/vies/services/checkVatService, registry " + registry.toAbsolutePath());
	}

	public static HttpServer start(int port, Path registry) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			int status = 200;
			try {
				Document request = parse(exchange.getRequestBody().readAllBytes());
				String country = text(request, "countryCode");
				String vat = text(request, "vatNumber");
				// Validity here is only membership in the registry file, read again on each
				// request; the public VIES service asks the member state's own database.
				boolean valid = load(registry).contains(country + " " + vat);
				// Only countryCode, vatNumber and valid are returned, unlike VIES, whose
				// checkVatResponse also carries requestDate, name and address.
				answer = envelope("<ns2:checkVatResponse xmlns:ns2=\"" + TYPES + "\">"
						+ "<ns2:countryCode>" + escape(country) + "</ns2:countryCode>"
						+ "<ns2:vatNumber>" + escape(vat) + "</ns2:vatNumber>"
						+ "<ns2:valid>" + valid + "</ns2:valid>"
						+ "</ns2:checkVatResponse>");
			} catch (Exception e) {
				status = 500;
				answer = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
						+ escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>");
			}
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	static Set<String> load(Path registry) throws IOException {
		Set<String> entries = new HashSet<>();
		for (String line : Files.readAllLines(registry, StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && !parts[0].startsWith("#")) {
				entries.add(parts[0] + " " + parts[1]);
			}
		}
		return entries;
	}

	static Document parse(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
	}

	static String text(Document document, String element) {
		if (document.getElementsByTagNameNS(TYPES, element).getLength() == 0) {
			throw new IllegalArgumentException("checkVat request without " + element);
		}
		return document.getElementsByTagNameNS(TYPES, element).item(0).getTextContent().trim();
	}

	static byte[] envelope(String body) {
		return ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
