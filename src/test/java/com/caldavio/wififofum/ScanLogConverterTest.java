/*
 * Feeds a two-line JSON scan log through each ScanLogConverter export, XML, GeoJSON, GPX and KML,
 * and checks the text of the file produced. Each converter takes an output folder and the log path
 * and returns the written file's path. It returns null when a line fails to parse or the log can't
 * be read. The two lines cover a WPA2 infrastructure network at 2.4 GHz and an open ad-hoc one at
 * 5 GHz.
 */
package com.caldavio.wififofum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanLogConverterTest {
	/**
	 * The SSID ends in "]]>", so the XML and KML output must split the CDATA section; the é checks
	 * UTF-8 handling.
	 */
	private static final String HOME = "{\"BSSID\":\"00:1a:2b:3c:4d:5e\",\"SSID\":\"Caf\u00e9]]>\","
			+ "\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\",\"level\":-50,\"frequency\":2437,"
			+ "\"first_seen\":1700000000000,\"last_seen\":1700000100000,\"location\":{\"latitude\":51.5,"
			+ "\"longitude\":-0.12,\"altitude\":30.0,\"horizontal_accuracy\":8.0}}";
	private static final String PEER = "{\"BSSID\":\"aa:bb:cc:dd:ee:ff\",\"SSID\":\"Peer\","
			+ "\"capabilities\":\"[IBSS]\",\"level\":-70,\"frequency\":5180,"
			+ "\"first_seen\":1700000000000,\"last_seen\":1700000000000,\"location\":{\"latitude\":48.8,"
			+ "\"longitude\":2.35,\"altitude\":0.0,\"horizontal_accuracy\":20.0}}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String log;

	@Before
	public void writeLog() throws Exception {
		// A fresh log is written before each test inside the rule's temporary folder, which JUnit
		// deletes afterwards.
		log = writeFile("scans.log", HOME + "\n" + PEER + "\n");
	}

	private String writeFile(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void convertsToXml() throws Exception {
		String xml = read(ScanLogConverter.convertToXML(folder.getRoot(), log));
		assertTrue(xml.startsWith("<?xml"));
		// Colons are removed from the BSSID and its letters upper-cased, 2437 MHz becomes channel
		// 6, and the ]]> in the SSID is broken as ]]]]><![CDATA[> so the CDATA stays valid.
		assertTrue(xml.contains("<MAC>001A2B3C4D5E</MAC>\n  <SSID><![CDATA[Caf\u00e9]]]]><![CDATA[>]]></SSID>\n"
				+ "  <Type>Infrastructure</Type>\n  <Security>WPA2</Security>\n  <RSSI>-50</RSSI>\n"
				+ "  <Channel>6</Channel>"));
		// [IBSS] marks the peer as Ad-hoc, no security token gives Open, and 5180 MHz becomes
		// channel 36, since (5180 − 5000) / 5 = 36.
		assertTrue(xml.contains("<Type>Ad-hoc</Type>\n  <Security>Open</Security>\n  <RSSI>-70</RSSI>\n"
				+ "  <Channel>36</Channel>"));
		assertTrue(xml.contains("<Lat>48.8</Lat>\n  <Lon>2.35</Lon>\n  <Altitude>0.0</Altitude>\n  <HDOP>20.0</HDOP>"));
		assertTrue(xml.endsWith("</DocumentElement>"));
	}

	@Test
	public void convertsToGeoJson() throws Exception {
		String path = ScanLogConverter.convertToJSON(folder.getRoot(), log);
		assertTrue(path.endsWith("scans.log.geojson"));
		JSONArray features = new JSONObject(read(path)).getJSONArray("features");
		assertEquals(2, features.length());
		JSONObject home = features.getJSONObject(0);
		// GeoJSON puts longitude first, then latitude and altitude, and the altitude 30.0 comes
		// out as 30.
		assertEquals("[-0.12,51.5,30]", home.getJSONObject("geometry").getJSONArray("coordinates").toString());
		JSONObject properties = home.getJSONObject("properties");
		assertEquals("001A2B3C4D5E", properties.getString("MAC"));
		assertEquals("Caf\u00e9]]>", properties.getString("SSID"));
		assertEquals(6, properties.getInt("Channel"));
	}

	@Test
	public void convertsToGpx() throws Exception {
		String gpx = read(ScanLogConverter.convertToGPX(folder.getRoot(), log));
		assertTrue(gpx.contains("<wpt lat=\"51.5\" lon=\"-0.12\">\n  <ele>30.0</ele>\n  <hdop>8.0</hdop>"));
		assertTrue(gpx.contains("<MAC>AABBCCDDEEFF</MAC>"));
		assertTrue(gpx.contains("<Security>WPA2</Security>"));
		assertTrue(gpx.endsWith("</gpx>"));
	}

	@Test
	public void convertsToKml() throws Exception {
		String kml = read(ScanLogConverter.convertToKML(folder.getRoot(), log));
		// Splitting on the tag and subtracting one counts the placemarks, one for each log line.
		assertEquals(2, kml.split("<Placemark>").length - 1);
		assertTrue(kml.contains("<name><![CDATA[Caf\u00e9]]]]><![CDATA[>]]></name>"));
		assertTrue(kml.contains("<coordinates>2.35,48.8,0.0</coordinates>"));
		assertTrue(kml.contains("Channel: 36"));
		assertTrue(kml.endsWith("</Document>\n</kml>"));
	}

	@Test
	public void aLineThatCannotBeConvertedOrALogThatCannotBeReadGivesNoFile() throws Exception {
		// One unparseable line between two good ones is enough to make every converter return
		// null.
		String broken = writeFile("broken.log", HOME + "\nnot json\n" + PEER + "\n");
		assertNull(ScanLogConverter.convertToXML(folder.getRoot(), broken));
		assertNull(ScanLogConverter.convertToJSON(folder.getRoot(), broken));
		assertNull(ScanLogConverter.convertToGPX(folder.getRoot(), broken));
		assertNull(ScanLogConverter.convertToKML(folder.getRoot(), broken));

		String missing = new File(folder.getRoot(), "missing.log").getPath();
		assertNull(ScanLogConverter.convertToXML(folder.getRoot(), missing));
		assertNull(ScanLogConverter.convertToKML(folder.getRoot(), missing));
	}
}
