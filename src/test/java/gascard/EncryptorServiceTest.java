package gascard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.xf.CodeFormat;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** The card and the encryptor service check each other, over SOAP on the loopback. */
public class EncryptorServiceTest {

	private static final String APPLY = "1020304050607080";
	private static final String TERMINAL = "000000000001";
	private static final String NOW = "20250301120000";

	private HttpServer server;
	private SimulatedGasCard card;

	@Before
	public void setUp() throws IOException {
		server = EncryptorService.start(0);
		card = new SimulatedGasCard(APPLY, "00001234", 500);
		card.reset();
		assertEquals("9000", send("00A40400055846474153"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void externalAuthenticationOpensTheUserFiles() throws IOException {
		String file15 = data(send("00B095001E"));
		assertEquals("40", file15.substring(16, 18));
		assertEquals(APPLY, file15.substring(24, 40));
		assertEquals("6982", send("00B08A002C"));
		send("0084000008");
		assertEquals("6300", send("0082008208" + "0000000000000000"));
		authenticate();
		assertEquals("00001234", data(send("00B08A002C")).substring(26, 34));
	}

	@Test
	public void securedWriteNeedsTheServiceMac() throws IOException {
		authenticate();
		assertEquals("6982", send("00D68A0002AAAA"));
		String command = "04D68A0006AAAA";
		assertEquals("9000", send(command + writeMac(command)));
		assertEquals("AAAA", card.readFile(0x0A).substring(0, 4));
		// the MAC covers the data
		String mac = writeMac("04D68A0006BBBB");
		assertEquals("6988", send("04D68A0006CCCC" + mac));
		assertEquals("AAAA", card.readFile(0x0A).substring(0, 4));
		// 8C is written plain once authenticated
		assertEquals("9000", send("00D68C3B075A5A5A5A5A5A5A"));
		assertEquals("5A5A5A5A5A5A5A", card.readFile(0x0C).substring(118, 132));
	}

	@Test
	public void loadChecksMac1AndMac2() throws IOException {
		String initLoad = "805000020B01" + "00000064" + TERMINAL;
		assertEquals("6982", send(initLoad));
		assertEquals("63C2", send("00200000081111111111111111"));
		assertEquals("9000", send("00200000080000000000000000"));
		String init = data(send(initLoad));
		String session = init.substring(16, 24) + init.substring(8, 12) + "8000";
		String mac1 = debitGenMac(GasCardKeys.CREDITLOAD, session, init.substring(0, 8) + "00000064" + "02" + TERMINAL);
		assertEquals(init.substring(24, 32), mac1);
		String mac2 = debitGenMac(GasCardKeys.CREDITLOAD, session, "00000064" + "02" + TERMINAL + NOW);
		// MAC2 covers the date and time; a refused credit ends the transaction
		assertEquals("9302", send("805200000B" + "20250301120001" + mac2));
		assertEquals("6985", send("805200000B" + NOW + mac2));
		assertEquals(500, card.getBalance());

		init = data(send(initLoad));
		session = init.substring(16, 24) + init.substring(8, 12) + "8000";
		mac2 = debitGenMac(GasCardKeys.CREDITLOAD, session, "00000064" + "02" + TERMINAL + NOW);
		assertEquals(8, data(send("805200000B" + NOW + mac2)).length());
		assertEquals("00000258", data(send("805C000204")));
	}

	@Test
	public void purchaseChecksMac1AndAnswersMac2() throws IOException {
		assertEquals("9401", send("805001020B01" + "000001F5" + TERMINAL));
		String init = data(send("805001020B01" + "000001F4" + TERMINAL));
		String session = init.substring(22, 30) + init.substring(8, 12) + "0001";
		String mac1 = debitGenMac(GasCardKeys.DEBITPURCHASE, session, "000001F4" + "06" + TERMINAL + NOW);
		assertEquals("9302", send("805401000F" + "00000001" + NOW + "00000000"));
		assertEquals(500, card.getBalance());

		init = data(send("805001020B01" + "000001F4" + TERMINAL));
		session = init.substring(22, 30) + init.substring(8, 12) + "0001";
		mac1 = debitGenMac(GasCardKeys.DEBITPURCHASE, session, "000001F4" + "06" + TERMINAL + NOW);
		String debit = data(send("805401000F" + "00000001" + NOW + mac1));
		assertEquals(debitGenMac(GasCardKeys.DEBITPURCHASE, session, "000001F4"), debit.substring(8, 16));
		assertEquals(0, card.getBalance());
	}

	@Test
	public void serviceErrorsReachTheCaller() throws IOException {
		try {
			soap("xfExtAuth", "000079500100000901000000000", "pRandom", "0011223344556677");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown key id"));
		}
		server.stop(0);
		try {
			soap("xfExtAuth", GasCardKeys.keyId(GasCardKeys.UPLOAD_EXTER), "pRandom", "0011223344556677");
			fail();
		} catch (IOException expected) {
			// nothing listens any more
		}
	}

	private void authenticate() throws IOException {
		String random = data(send("0084000008"));
		String cryptogram = soap("xfExtAuth", GasCardKeys.keyId(GasCardKeys.UPLOAD_EXTER), "pRandom", random);
		assertEquals("9000", send("0082008208" + cryptogram));
	}

	private String writeMac(String command) throws IOException {
		String random = data(send("0084000004")) + "00000000";
		return soap("xfWriteCalMac", GasCardKeys.keyId(GasCardKeys.SAFE),
				"iMacDataLen", command.length(), "pMacData", command, "pRandom", random);
	}

	private String debitGenMac(String suffix, String session, String macData) throws IOException {
		return soap("xfDebitGenMac", GasCardKeys.keyId(suffix), "pSessionData", session,
				"iMacDataLen", macData.length(), "pMacData", macData, "pRandom", "0000000000000000");
	}

	/** A call as DL_CPU_Command and DL_CPU_SaleExec make it; answers the hex result. */
	private String soap(String method, String keyId, Object... properties) throws IOException {
		String namespace = method.equals("xfDebitGenMac") ? "http://service.encryptor.example/" : "http://service.vendor.example/";
		SoapObject call = new SoapObject(namespace, method);
		call.addProperty("pSysCode", "YOUR_SYS_CODE");
		call.addProperty("pKid", keyId);
		call.addProperty("pDvsfData", APPLY);
		for (int i = 0; i < properties.length; i += 2) {
			call.addProperty((String) properties[i], properties[i + 1]);
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		envelope.bodyOut = call;
		envelope.dotNet = false;
		String path = method.equals("xfDebitGenMac") ? "/service/cardEncryptor?wsdl" : "/service/encryptor?wsdl";
		new HttpTransportSE("http://127.0.0.1:" + server.getAddress().getPort() + path, 7000).call(null, envelope);
		Vector<?> response = (Vector<?>) envelope.getResponse();
		assertEquals(String.valueOf(response.get(0).toString().length()), response.get(1).toString());
		return response.get(0).toString();
	}

	private String send(String apdu) {
		return CodeFormat.byteArr2HexStr(card.transmit(CodeFormat.hexStr2ByteArr(apdu)));
	}

	private static String data(String response) {
		assertTrue(response, response.endsWith("9000"));
		return response.substring(0, response.length() - 4);
	}
}
