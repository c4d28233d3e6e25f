/*
 * Turns a scan log into one of four export formats. Each convertTo method opens the output file in
 * the temporary directory, writes the format's header, reads the log as UTF-8 one line at a time,
 * parses each line into a JSONObject, and passes it to a writer that appends that record to the
 * same stream. The writers for XML, GeoJSON and GPX are public static methods of this class, while
 * KML records come from ScanResultUtil. Every record must carry BSSID, SSID, capabilities, level,
 * frequency, first_seen, last_seen and a location object. Both streams are closed through the
 * shared close helper in each finally block.
 */
package com.caldavio.wififofum;

import android.util.Log;

import com.caldavio.shared.ScanResultUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a scan log holding one JSON object per line into XML, GeoJSON, GPX or KML. The output
 * goes to the given temporary directory and is named after the log file. Each conversion returns
 * the output file's path, or null if a line could not be converted or reading or writing failed.
 */
public class ScanLogConverter {
    private static final String TAG = "ScanLogConverter";

    public static String convertToXML(File tmpDir, String filename) {
        String line = null;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        File tmpFile = null;

        try{
            // create a output file in the temp directory
            File f = new File(filename);
            // The output name is the log's own file name plus the format suffix, so a log at
            // logs/scan.log becomes scan.log.xml inside tmpDir. Any earlier export of the same log
            // is deleted first.
            tmpFile = new File(tmpDir, f.getName() + ".xml");
            if (tmpFile.exists()){
                tmpFile.delete();
            }

            // setup the streams
            fos = new FileOutputStream(tmpFile);
            // The output file is created before the input is opened, so a missing input still
            // leaves a file in tmpDir. The method returns null in that case.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));

            // build the xml header
            String xml = "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
                         "<DocumentElement>\n";
            // getBytes() without an argument encodes with the platform default charset; the same
            // holds for every write in this class.
            fos.write(xml.getBytes());

            // process the file
            while ((line = reader.readLine()) != null) {
                // A line that is not valid JSON, or a record lacking a required key, throws a
                // JSONException. Whatever has been written so far stays in the output file, but
                // the method returns null.
                JSONObject jsonObj = new JSONObject(line);
                writeJSONasXML(jsonObj, fos);
            }

            // wrap it up
            fos.write("</DocumentElement>".getBytes());

            // be nice and close up
            fos.flush();
            // Closing inside the try lets a failure while flushing or closing reach the
            // IOException handler and return null. The repeat close in finally then does nothing.
            fos.close();
            reader.close();
        } catch(JSONException e) {
            // conversion stops at the first malformed line
            return null;
        } catch(IOException ioe){
            Log.e(TAG, "IOE: " + ioe.getMessage());
            return null;
        } finally {
            close(fos);
            close(reader);
        }
        // This is reached only when no exception was thrown, so tmpFile is set here. An empty log
        // gives a document with just the header and the closing tag.
        return tmpFile.getAbsolutePath();
    }

    public static String convertToJSON(File tmpDir, String filename) {
        String line = null;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        File tmpFile = null;

        try{
            // create a output file in the temp directory
            File f = new File(filename);
            tmpFile = new File(tmpDir, f.getName() + ".geojson");
            if (tmpFile.exists()){
                tmpFile.delete();
            }

            // setup the streams
            fos = new FileOutputStream(tmpFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));

            // build the json header
            String json = "{ \"type\": \"FeatureCollection\", \"features\": [\n";
            fos.write(json.getBytes());

            // A separator goes before every record except the first, so three records come out as
            // A,\nB,\nC with no trailing comma and the features array stays valid JSON.
            String comma = ",\n";
            boolean first = true;

            // process the file
            while ((line = reader.readLine()) != null) {
                JSONObject jsonObj = new JSONObject(line);
                if(!first) {
                    fos.write(comma.getBytes());
                }
                first = false;
                writeJSONasJSON(jsonObj, fos);
            }

            // wrap it up
            fos.write("]}".getBytes());

            // be nice and close up
            fos.flush();
            fos.close();
            reader.close();
        } catch(JSONException e) {
            // conversion stops at the first malformed line
            return null;
        } catch(IOException ioe){
            Log.e(TAG, "IOE: " + ioe.getMessage());
            return null;
        } finally {
            close(fos);
            close(reader);
        }
        return tmpFile.getAbsolutePath();
    }

    public static String convertToGPX(File tmpDir, String filename) {
        String line = null;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        File tmpFile = null;

        try{
            // create a output file in the temp directory
            File f = new File(filename);
            tmpFile = new File(tmpDir, f.getName() + ".gpx");
            if (tmpFile.exists()){
                tmpFile.delete();
            }

            // setup the streams
            fos = new FileOutputStream(tmpFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));

            // build the xml header
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                         "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"WiFiFoFum\">\n";

            // Each record is later written as a wpt element inside this gpx root.
            fos.write(xml.getBytes());

            // process the file
            while ((line = reader.readLine()) != null) {
                JSONObject jsonObj = new JSONObject(line);
                writeJSONasGPX(jsonObj, fos);
            }

            // wrap it up
            fos.write("</gpx>".getBytes());

            // be nice and close up
            fos.flush();
            fos.close();
            reader.close();
        } catch(JSONException e) {
            // conversion stops at the first malformed line
            return null;
        } catch(IOException ioe){
            Log.e(TAG, "IOE: " + ioe.getMessage());
            return null;
        } finally {
            close(fos);
            close(reader);
        }
        return tmpFile.getAbsolutePath();
    }

    public static String convertToKML(File tmpDir, String filename) {
        String line = null;
        FileOutputStream fos = null;
        BufferedReader reader = null;
        File tmpFile = null;

        try{
            // create a output file in the temp directory
            File f = new File(filename);
            tmpFile = new File(tmpDir, f.getName() + ".kml");
            if (tmpFile.exists()){
                tmpFile.delete();
            }

            // setup the streams
            fos = new FileOutputStream(tmpFile);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));

            // build the xml header
            String kml = "";
            kml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            kml += "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n";
            kml += "<Document>\n";

            fos.write(kml.getBytes());

            // process the file
            JSONObject jsonObj;
            JSONObject jsonLoc;

            while ((line = reader.readLine()) != null) {
                jsonObj = new JSONObject(line);
                // Every record needs a location object. Without it the JSONException ends the
                // conversion, which returns null.
                jsonLoc = jsonObj.getJSONObject("location");
                // Each record's placemark text is written as returned, with no separator added.
                fos.write(ScanResultUtil.getPlacemarkXML(jsonObj, jsonLoc).getBytes());
            }

            // wrap it up
            fos.write("</Document>\n</kml>".getBytes());

            // be nice and close up
            fos.flush();
            fos.close();
            reader.close();
        } catch(JSONException e) {
            // Unlike the other three conversions, this one logs the JSON error message before
            // returning null.
            Log.e(TAG, "JSONE: " + e.getMessage());
            return null;
        } catch(IOException ioe){
            Log.e(TAG, "IOE: " + ioe.getMessage());
            return null;
        } finally {
            close(fos);
            close(reader);
        }

        return tmpFile.getAbsolutePath();
    }

    /**
     * Accepts null because a stream may not have been opened when an earlier step failed. It
     * swallows IOException so that the finally blocks never throw and never replace the method's
     * return value.
     */
    private static void close(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads every field before writing anything, so a record with a missing key throws before any
     * of its bytes reach the stream. A BSSID of aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
     */
    public static void writeJSONasXML(JSONObject json, FileOutputStream fos) throws IOException, JSONException {
        // extract the data from the JSON object
        String MAC = json.getString("BSSID").replace(":", "").toUpperCase();
        // split any "]]>" so the SSID cannot close the CDATA section
        String SSID = json.getString("SSID").replace("]]>", "]]]]><![CDATA[>");
        // Type and Security both come from the same capabilities string, through two different
        // ScanResultUtil helpers.
        String type = ScanResultUtil.getMode(json.getString("capabilities"));
        String security = ScanResultUtil.getSecurity(json.getString("capabilities"));
        int RSSI = json.getInt("level");
        // The radio frequency is mapped to a channel number by ScanResultUtil.
        int channel = ScanResultUtil.getChannel(json.getInt("frequency"));
        // first_seen and last_seen are epoch milliseconds. They are formatted in the device's
        // default time zone as year-month-day hour:minute:second followed by a numeric offset such
        // as +0100.
        Date fd = new Date(json.getLong("first_seen"));
        Date ld = new Date(json.getLong("last_seen"));
        // A new SimpleDateFormat is built on each call because instances of that class are not
        // thread-safe and must not be shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String lastSeen = sdf.format(ld);
        String firstSeen = sdf.format(fd);
        JSONObject location = json.getJSONObject("location");
        double lat = location.getDouble("latitude");
        double lon = location.getDouble("longitude");
        double alt = location.getDouble("altitude");
        double hdop = location.getDouble("horizontal_accuracy");

        // build the XML string
        String xml = "<AP>\n" +
                    "  <MAC>" + MAC + "</MAC>\n" +
                    "  <SSID><![CDATA[" + SSID + "]]></SSID>\n" +
                    "  <Type>" + type + "</Type>\n" +
                    "  <Security>" + security + "</Security>\n" +
                    "  <RSSI>" + RSSI + "</RSSI>\n" +
                    "  <Channel>" + channel + "</Channel>\n" +
                    "  <FirstSeen>" + firstSeen + "</FirstSeen>\n" +
                    "  <LastSeen>" + lastSeen + "</LastSeen>\n" +
                    "  <Lat>" + lat + "</Lat>\n" +
                    "  <Lon>" + lon + "</Lon>\n" +
                    "  <Altitude>" + alt + "</Altitude>\n" +
                    "  <HDOP>" + hdop + "</HDOP>\n" +
                    "</AP>\n";

        // Values other than the SSID are inserted as they are, with no XML escaping.
        fos.write(xml.getBytes());
    }

    /**
     * Builds one GeoJSON Feature: a Point geometry plus a properties object, written as compact
     * JSON with no trailing newline or comma. The caller adds the separators between features.
     */
    public static void writeJSONasJSON(JSONObject json, FileOutputStream fos) throws IOException, JSONException {
        JSONObject output = new JSONObject();
        JSONObject geometry = new JSONObject();
        JSONObject properties = new JSONObject();
        JSONArray coordinates = new JSONArray();
        JSONObject location = json.getJSONObject("location");

        // GeoJSON orders coordinates as longitude, latitude and then altitude, the reverse of the
        // usual spoken order. Swapping these would move every point.
        coordinates.put(location.getDouble("longitude"));
        coordinates.put(location.getDouble("latitude"));
        coordinates.put(location.getDouble("altitude"));

        geometry.put("type", "Point");
        geometry.put("coordinates", coordinates);

        Date fd = new Date(json.getLong("first_seen"));
        Date ld = new Date(json.getLong("last_seen"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String lastSeen = sdf.format(ld);
        String firstSeen = sdf.format(fd);

        properties.put("MAC", json.getString("BSSID").replace(":", "").toUpperCase());
        properties.put("SSID", json.getString("SSID"));
        properties.put("Type", ScanResultUtil.getMode(json.getString("capabilities")));
        properties.put("RSSI", json.getInt("level"));
        properties.put("Channel", ScanResultUtil.getChannel(json.getInt("frequency")));
        properties.put("FirstSeen", firstSeen);
        properties.put("LastSeen", lastSeen);
        // The location's horizontal_accuracy is stored under the name HDOP, the same label the XML
        // and GPX writers use.
        properties.put("HDOP", location.getDouble("horizontal_accuracy"));

        output.put("geometry", geometry);
        output.put("type", "Feature");
        output.put("properties", properties);

        // Nothing is written until the whole Feature is built, so a missing key leaves the stream
        // untouched for this record.
        fos.write(output.toString().getBytes());

    }

    /**
     * Produces one GPX waypoint. Latitude and longitude go in the wpt attributes, the standard GPX
     * elevation and hdop elements come next, and the scan fields go under extensions. All fields
     * are read before anything is written, so a missing key aborts the record cleanly.
     */
    public static void writeJSONasGPX(JSONObject json, FileOutputStream fos) throws IOException, JSONException {
        // extract the data from the JSON object
        String MAC = json.getString("BSSID").replace(":", "").toUpperCase();
        // split any "]]>" so the SSID cannot close the CDATA section
        String SSID = json.getString("SSID").replace("]]>", "]]]]><![CDATA[>");
        String type = ScanResultUtil.getMode(json.getString("capabilities"));
        String security = ScanResultUtil.getSecurity(json.getString("capabilities"));
        int RSSI = json.getInt("level");
        int channel = ScanResultUtil.getChannel(json.getInt("frequency"));
        Date fd = new Date(json.getLong("first_seen"));
        Date ld = new Date(json.getLong("last_seen"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String lastSeen = sdf.format(ld);
        String firstSeen = sdf.format(fd);
        JSONObject location = json.getJSONObject("location");
        double lat = location.getDouble("latitude");
        double lon = location.getDouble("longitude");
        double alt = location.getDouble("altitude");
        double hdop = location.getDouble("horizontal_accuracy");

        // build the GPX string
        String xml = "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n" +
                     "  <ele>" + alt + "</ele>\n" +
                     "  <hdop>" + hdop + "</hdop>\n" +
                     "  <extensions>\n" +
                     "    <MAC>" + MAC + "</MAC>\n" +
                     "    <SSID><![CDATA[" + SSID + "]]></SSID>\n" +
                     "    <Type>" + type + "</Type>\n" +
                     "    <Security>" + security + "</Security>\n" +
                     "    <RSSI>" + RSSI + "</RSSI>\n" +
                     "    <Channel>" + channel + "</Channel>\n" +
                     "    <FirstSeen>" + firstSeen + "</FirstSeen>\n" +
                     "    <LastSeen>" + lastSeen + "</LastSeen>\n" +
                     "  </extensions>\n" +
                     "</wpt>\n";

        // Like the XML writer, this writes one self-contained element per call and ends it with a
        // newline.
        fos.write(xml.getBytes());
    }
}
