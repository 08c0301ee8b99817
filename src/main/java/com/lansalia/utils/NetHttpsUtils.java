/*
 * Sends requests over HTTPS and reads the reply as text, mirroring the plain HTTP helper step for
 * step. A caller gets a connection from getconnect, which installs a socket factory from a freshly
 * built TLS context. It then writes a JSON body with dealdate or a multipart form with dealdate2,
 * and finishes with tail, which checks the status through getInputStream, reads the whole reply
 * and disconnects. No fields are kept, so calls share nothing but the connection object handed
 * between them, and connect happens inside dealdate or dealdate2.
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
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class NetHttpsUtils {

    /**
     * Builds a multipart/form-data body around one fixed boundary. String entries are written
     * first as a single block, then every File entry streams as its own part, so map order only
     * matters within each kind. Entries of other types are ignored, and a null or empty map writes
     * no body at all.
     */
    public static void dealdate2(Map<String,Object> map, String method,
                                  String charset, HttpsURLConnection connection,Progress progress) throws IOException{
        connection.setRequestMethod(method);
        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setRequestProperty("user-agent", "PostmanRuntime/7.1.5");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+"---------------------------123821742118716");
        connection.setRequestProperty("Connection","keep-alive");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setChunkedStreamingMode(0);
        connection.connect();
        OutputStream out = connection.getOutputStream();


        if(map != null && !map.isEmpty()){
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            StringBuilder strb = new StringBuilder();
            // The body opens with a CRLF before the first boundary line. For {"k":"v"} the block
            // is CRLF, CRLF, --boundary, CRLF, the name="k" line, a blank line, v.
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
            Log.i("sout",strb.toString());
            out.write(strb.toString().getBytes(charset));

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value= entry.getValue();
                StringBuilder  strb2= new StringBuilder();
                // Each file part gets a filename from File.getName and a fixed audio/wav content
                // type. The blank line after the headers separates them from the raw bytes.
                if (value instanceof File) {
                    strb2.append("\r\n").append("--").append("---------------------------123821742118716").append("\r\n");

                    File file = (File) value;
                    strb2.append("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + file.getName() + "\"\r\n");
                    strb2.append("Content-Type:" + "audio/wav").append("\r\n")
                            .append("\r\n");
                    // Opening the file first means a missing file fails before its part header is
                    // sent.
                    FileInputStream fileInput = new FileInputStream(file);
                    try {
                        out.write(strb2.toString().getBytes(charset));
                        DataInputStream in = new DataInputStream(fileInput);
                        byte[] bufferOut = new byte[1024];
                        int bytes = 0;
                        int bytesRead = 0;
                        while ((bytesRead = in.read(bufferOut)) != -1) {
                            out.write(bufferOut, 0, bytesRead);
                            // This counter counts reads of up to 1024 bytes, not bytes themselves.
                            bytes++;
                            if(bytes%10==0&&progress!=null){
                                // Reports every tenth read, taking each read as a full 1024 bytes.
                                // For a 204800-byte file, read 20 gives 20*1024*100/204800 = 10
                                // percent. Widening to long keeps the product from overflowing,
                                // and a zero-length file never enters the loop.
                                progress.notify(Long.valueOf(((long) bytes * 1024 * 100)/fileInput.getChannel().size()).intValue());
                            }
                        }
                        // Closing the DataInputStream closes the file stream under it. The finally
                        // block covers the case where copying throws.
                        in.close();
                    } finally {
                        fileInput.close();
                    }
                }
            }
            // The final delimiter with two trailing dashes ends the form after the last part.
            out.write(("\r\n--" + "---------------------------123821742118716" + "--\r\n").getBytes());

            out.flush();
            out.close();
        }

    }
    /**
     * Posts date as JSON, with the charset also named in the content-type header. A null date
     * connects without writing a body.
     */
    public  static void dealdate(String date, String method, String charset,HttpsURLConnection connection)throws IOException{
        String l_contenttype = "application/json;charset="+charset;
        connection.setConnectTimeout(Config.CONNECT_TIMEOUT);
        connection.setReadTimeout(Config.READ_TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("content-type", l_contenttype);
        // Set after the Config timeouts, so 15 seconds is what takes effect.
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
     * The connection is returned unconnected, so the caller and the hooks can still set the method
     * and headers. Each call builds a new TLS context through getSSLFactory.
     */
    public static HttpsURLConnection getconnect(String l_baseurl)throws NoSuchAlgorithmException, KeyManagementException, IOException{
        URL url = new URL(l_baseurl);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(getSSLFactory());
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Every call makes a separate TLS context, so nothing is shared between connections.
     */
    public static SSLSocketFactory getSSLFactory()throws NoSuchAlgorithmException, KeyManagementException {
        // null trust managers: the platform's default certificate checks apply
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is configured here. A new SecureRandom
        // seeds each context.
        sslContext.init(null, null, new SecureRandom());
        return sslContext.getSocketFactory();
    }
    /**
     * Call only after a body writer has connected. The reply is decoded as UTF-8 no matter the
     * request charset, and line breaks are dropped by readLine. The finally block releases the
     * streams and disconnects even on a read error.
     */
    public static String tail(HttpsURLConnection connection)throws IOException{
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
    public static InputStream getInputStream(HttpsURLConnection conn)throws IOException{
        InputStream l_inputstream;
        // Only the first digit of the status is checked, so 100 to 399 pass. Anything else, such
        // as 401, disconnects and raises an IOException carrying the code.
        String l_urlcode= conn.getResponseCode()+"";
        if(l_urlcode.startsWith("1") || l_urlcode.startsWith("2")|| l_urlcode.startsWith("3")){
            l_inputstream =conn.getInputStream();
        }else {
            conn.disconnect();
            throw new IOException("errcode"+conn.getResponseCode());
        }
        return l_inputstream;
    }
}
