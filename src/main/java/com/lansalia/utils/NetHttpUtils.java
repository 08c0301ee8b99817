/*
 * Sends requests over plain HTTP and reads the reply back as text. A caller opens a connection
 * with getconnect, then writes the body with dealdate (a JSON string) or dealdate2 (a multipart
 * form built from a map of strings and files), then calls tail. tail checks the status through
 * getInputStream, reads the reply and disconnects. The class keeps no state, and each method works
 * only on the connection passed in. dealdate and dealdate2 call connect themselves, so the
 * connection from getconnect must not already be connected when they run.
 */
package com.lansalia.utils;

import android.util.Log;

import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.Progress;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class NetHttpUtils {

    /**
     * Writes a multipart/form-data body with a fixed boundary. All String values go first in one
     * block, then each File value follows as its own part, whatever their order in the map. Values
     * of any other type are skipped in both passes. With a null or empty map nothing is written to
     * the body.
     */
    public static void dealdate2(Map<String,Object> map, String method,
                                  String charset, HttpURLConnection connection,Progress progress) throws IOException{
        connection.setRequestMethod(method);
        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setRequestProperty("user-agent", "PostmanRuntime/7.1.5");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+"---------------------------123821742118716");
        connection.setRequestProperty("Connection","keep-alive");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // A chunk length of 0 asks for the default chunk size, so the body streams out without a
        // known total length.
        connection.setChunkedStreamingMode(0);
        connection.connect();
        OutputStream out = connection.getOutputStream();


        if(map != null && !map.isEmpty()){
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            // Example: {"a":"x"} gives CRLF, then CRLF, --boundary, CRLF, the name="a" disposition
            // line, a blank line and x. The extra leading CRLF comes before the first boundary.
            StringBuilder strb = new StringBuilder();
            strb.append("\r\n");
            while(it.hasNext()){
                Map.Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object val = entry.getValue();

                if (val instanceof String){
                    strb.append("\r\n").append("--").append("---------------------------123821742118716").append("\r\n");
                    strb.append("Content-Disposition: form-data; name=\"" + key + "\"").append("\r\n\r\n");
                    strb.append(val);
                }
            }
            System.out.println(strb.toString());
            System.out.println("1\r\n2");
            System.out.println("1\r\n" +
                    "\r\n" +
                    "2");
            Log.i("sout",strb.toString());
            out.write(strb.toString().getBytes(charset));

            // This second pass over the same map handles files only. Each part header ends with
            // Content-Type audio/wav and a blank line, and the raw file bytes follow.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value= entry.getValue();
                StringBuilder  strb2= new StringBuilder();
                if (value instanceof File) {
                    strb2.append("\r\n").append("--").append("---------------------------123821742118716").append("\r\n");

                    File file = (File) value;
                    strb2.append("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"\r\n");
                    strb2.append("Content-Type:" + "audio/wav");


                    strb2.append("\r\n").append("\r\n");

                    System.out.println(strb2.toString());

                    // The file is opened before its part header is written, so a missing file
                    // throws before any of that part reaches the stream.
                    FileInputStream fileInput = new FileInputStream(file);
                    try {
                        out.write(strb2.toString().getBytes(charset));
                        DataInputStream in = new DataInputStream(fileInput);
                        byte[] bufferOut = new byte[1024];
                        int bytes = 0;
                        int bytesRead = 0;
                        while ((bytesRead = in.read(bufferOut)) != -1) {
                            out.write(bufferOut, 0, bytesRead);
                            // Counts buffer reads, not bytes.
                            bytes++;
                            if(bytes%10==0&&progress!=null){
                                // The percentage assumes every read filled the 1024-byte buffer.
                                // For a 102400-byte file, the tenth read reports
                                // 10*1024*100/102400 = 10. The long product avoids int overflow,
                                // and an empty file ends the loop at once, so no division by a
                                // zero size happens.
                                progress.notify(Long.valueOf(((long) bytes * 1024 * 100) / fileInput.getChannel().size()).intValue());
                            }
                        }
                        // Closing the wrapper also closes fileInput. The finally block still
                        // closes fileInput when a read or write throws.
                        in.close();
                    } finally {
                        fileInput.close();
                    }
                }
            }
            // The delimiter with trailing dashes closes the whole form, once, after all parts.
            out.write(("\r\n--" + "---------------------------123821742118716" + "--\r\n").getBytes());

            out.flush();
            out.close();
        }

    }
    /**
     * Sends date as a JSON body in the given charset. When date is null the request is connected
     * with no body written.
     */
    public  static void dealdate(String date, String method, String charset, HttpURLConnection connection)throws IOException{
        String l_contenttype = "application/json;charset="+charset;
        connection.setRequestMethod(method);
        connection.setConnectTimeout(Config.CONNECT_TIMEOUT);
        connection.setReadTimeout(Config.READ_TIMEOUT);
        connection.setRequestProperty("content-type", l_contenttype);
        // These calls replace the Config timeouts set just above, so 15 seconds is what applies.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setChunkedStreamingMode(0);
        connection.connect();
        if(date!=null){
            OutputStream out = connection.getOutputStream();
            out.write(date.getBytes(charset));
            out.flush();
            out.close();
        }

    }

    /**
     * Only prepares the connection and leaves it unconnected, so method and headers can still be
     * set by hooks and by dealdate or dealdate2.
     */
    public static HttpURLConnection getconnect(String l_baseurl)throws IOException{
        URL url = new URL(l_baseurl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        return connection;
    }

    public static InputStream getInputStream(HttpURLConnection conn)throws IOException{
        InputStream l_inputstream;
        // The status is tested by its first digit, so codes 100 through 399 return the reply
        // stream. A 404 or 500 disconnects and throws an IOException whose message carries the
        // code.
        String l_urlcode= conn.getResponseCode()+"";
        if(l_urlcode.startsWith("1") || l_urlcode.startsWith("2")|| l_urlcode.startsWith("3")){
            l_inputstream =conn.getInputStream();
        }else {
            conn.disconnect();
            throw new IOException("errcode"+conn.getResponseCode());
        }
        return l_inputstream;
    }

    /**
     * Must follow dealdate or dealdate2. It always decodes as UTF-8, whatever charset the request
     * used. readLine drops line ends, so a reply of {, "a":1 and } on three lines comes back as
     * {"a":1}. The finally block closes the streams and disconnects even if reading fails.
     */
    public static String tail(HttpURLConnection connection)throws IOException{
        InputStream l_inputstream = getInputStream(connection);
        String encode = "utf-8";

        InputStreamReader l_reader = new InputStreamReader(
                l_inputstream, encode);
        BufferedReader l_bufferedreader = new BufferedReader(l_reader);
        StringBuffer l_sbf_readline = new StringBuffer();
        String l_temp_str = null;
        try {
            while ((l_temp_str = l_bufferedreader.readLine()) != null) {
                l_sbf_readline.append(l_temp_str);
            }
        } finally {
            l_bufferedreader.close();
            l_reader.close();
            l_inputstream.close();
            connection.disconnect();
        }
        return l_sbf_readline.toString();
    }

}
