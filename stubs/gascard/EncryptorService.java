package gascard;

import com.android.xf.CodeFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Stand-in for the card encryptor web service (SOAP 1.2 over HTTP, on this machine's loopback
 * only): xfExtAuth, xfWriteCalMac and xfDebitGenMac computed with the keys of GasCardKeys. Each
 * answer holds the hex result and its length in hex digits; a request it can't serve gets a SOAP
 * fault. Start: java -cp target/classes gascard.EncryptorService [port]
 */
public class EncryptorService {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/service/", EncryptorService::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Encryptor service on http://127.0.0.1:" + server.getAddress().getPort()
				+ " (-Dxf.encryptor.base=http://127.0.0.1:" + server.getAddress().getPort() + ")");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] reply;
		try {
			SoapSerializationEnvelope request = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			request.parse(exchange.getRequestBody());
			SoapObject call = (SoapObject) request.bodyIn;
			String result = answer(call);
			SoapSerializationEnvelope response = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			response.bodyOut = new SoapObject(call.getNamespace(), call.getName() + "Response")
					.addProperty("pResult", result).addProperty("iResultLen", result.length());
			reply = response.write();
		} catch (Exception e) {
			status = 400;
			reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + SoapSerializationEnvelope.ENV
					+ "\"><v:Body><v:Fault><v:Code><v:Value>v:Sender</v:Value></v:Code><v:Reason><v:Text xml:lang=\"en\">"
					+ SoapSerializationEnvelope.escape(String.valueOf(e.getMessage()))
					+ "</v:Text></v:Reason></v:Fault></v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml;charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The hex result of one call; IllegalArgumentException when the request can't be served. */
	static String answer(SoapObject call) {
		byte[] key = GasCardKeys.cardKey(call.getPropertyAsString("pKid"), call.getPropertyAsString("pDvsfData"));
		byte[] random = CodeFormat.hexStr2ByteArr(call.getPropertyAsString("pRandom"));
		switch (call.getName()) {
			case "xfExtAuth":
				// external authentication cryptogram: the card's challenge under its key
				return CodeFormat.byteArr2HexStr(GasCardKeys.encrypt(key, random));
			case "xfWriteCalMac":
				// MAC of a secured command, its challenge (4 bytes + 00000000) as initial vector
				return CodeFormat.byteArr2HexStr(GasCardKeys.mac(key, random, macData(call)));
			case "xfDebitGenMac":
				// MAC under the session key that the card derives from its random and counter
				byte[] sessionKey = GasCardKeys.encrypt(key, CodeFormat.hexStr2ByteArr(call.getPropertyAsString("pSessionData")));
				return CodeFormat.byteArr2HexStr(GasCardKeys.mac(sessionKey, random, macData(call)));
			default:
				throw new IllegalArgumentException("Unknown method " + call.getName());
		}
	}

	private static byte[] macData(SoapObject call) {
		return CodeFormat.hexStr2ByteArr(call.getPropertyAsString("pMacData")
				.substring(0, Integer.parseInt(call.getPropertyAsString("iMacDataLen"))));
	}
}
