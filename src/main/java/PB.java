/*
 * An applet that opens a raw socket to a device, sends a hand-built HTTP GET with Basic
 * credentials asking for the playback mode of channel `cid`, and checks that the reply status is
 * 200. A worker thread then reads binary records, decodes each one into a text string and stores
 * it in static fields that getMode reports on each poll. init reads the parameters and resolves
 * the host, start launches the worker, and stop and destroy end it. The static fields are shared
 * by every instance in the same JVM.
 */
import biz.source_code.base64Coder.Base64Coder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class PB extends JApplet implements Runnable {

    private static final long serialVersionUID = 1L;
    
    /**
     * When true, init uses the fixed values below instead of applet parameters.
     */
    private boolean HARD_CODE_TEST_FLAG = false;
    /**
     * run keeps looping only while this still refers to the running thread, so setting it to null
     * ends the reconnect loop.
     */
    private Thread thread;
    private InetAddress address;

    /**
     * Holds the last decoded string and stays empty until the first SetMode call.
     */
    private static String GetModeInfo = "";
    /**
     * SetMode increments cnt and getMode increments callCount, so a poller can tell new data from
     * repeated polling.
     */
    private static int cnt = 0;
    private static int callCount = 0;
    /**
     * Set true once a 200 reply arrives and cleared by stop; the read loop checks it after each
     * record.
     */
    private static boolean m_run = false;

    private String deviceUrl = "";
    private int port = 80;
    private String username = "";
    private String userpass = "";
    private String cid = "";

    private Socket socket = null;
    private DataInputStream is;
    private DataOutputStream os;

    private static final String HTTP_HEADER = " HTTP/1.1\r\n" +
            "Accept: */* \r\n" +
            "Accept-Language: zh-tw\r\n" +
            "Accept-Encoding: gzip, deflate\r\n" +
            "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n" +
            "Connection: Keep-Alive\r\n";

    /**
     * If the "port" parameter is missing or not numeric, parseInt throws here. If the host can't
     * be resolved, address stays null and run's first use of it throws into run's catch.
     */
    public void init(){
        Log("PB init()");

        // IP, port, username, password
        if(HARD_CODE_TEST_FLAG){
            deviceUrl = "192.168.5.250";
            port = 80;
            username = "admin";
            userpass = "admin";
        }else{
            deviceUrl = getParameter("deviceip");
            port = Integer.parseInt(getParameter("port"));
            username = getParameter("username");
            userpass = getParameter("userpass");
            cid = getParameter("cid");
        }

        try {
            address = InetAddress.getByName(deviceUrl);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new worker and replaces the thread field.
     */
    public void start(){
        Log("PB start()");
        thread = new Thread(this);
        thread.start();
    }

    public void run(){

        int readLen = 0;
        final int BUFFER_LEN = 1024;

        byte[] buffer = new byte[BUFFER_LEN];
        StringBuffer sb = new StringBuffer();

        Log("thread.run()");

        try{
            // When the device closes the stream, this loop opens a fresh connection and logs in
            // again.
            while(thread == Thread.currentThread()){
                Log("m_start address = " + address.toString());
                socket = new Socket(address, port);
                Log("m_start socket =========> " + socket.toString());
                is = new DataInputStream(socket.getInputStream());
                os = new DataOutputStream(socket.getOutputStream());
                Log("socket Connection... " + address.toString());

                // Login
                String auth = "Authorization: Basic " + Base64Coder.encodeString(username + ":" + userpass) + "\r\n\r\n";
                String strLogin = "Get /cgi-bin/power/Playback.cgi?action=get_mode&cid=" + cid;
                Log("strLogin=" + strLogin);
                strLogin += "  HTTP/1.1"+"\r\n";
                strLogin += "Accept: */* \r\n";
                strLogin += "Accept-Language: zh-tw\r\n";
                strLogin += "Accept-Encoding: gzip, deflate\r\n";
                strLogin += "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n";
                strLogin += "Connection: Keep-Alive\r\n";
                strLogin += auth;
                os.write(strLogin.getBytes());
                os.flush();

                // Only this single read, up to 1024 bytes, is taken as the reply.
                readLen = is.read(buffer, 0, BUFFER_LEN);
                if (readLen == -1) {
                    is.close();
                    os.close();
                    Log("No support. => read = null");
                    throw new Exception();
                }
                sb = new StringBuffer();
                for (int i = 0; i < readLen; i++) {
                    sb.append((char) buffer[i]);
                }

                // In a status line such as "HTTP/1.1 401 Unauthorized", characters 9 to 11 give
                // "401". Any code other than 200 throws and ends the worker.
                if (!sb.toString().substring(9, 12).equals("200")) {
                    is.close();
                    os.close();
                    Log("Bad support. socket response id=>" + sb.toString().substring(9, 12));
                    throw new Exception();
                }

                Log("OK, Listening...");
                m_run = true;

                // Each read is decoded on its own from offset 0. A read shorter than 40 bytes
                // publishes only "readLen=N".
                do {
                    readLen = is.read(buffer, 0, BUFFER_LEN);
                    if (readLen != -1) {
                        String modeInfo = "readLen="+readLen;
                        // Record of little-endian ints: mode, resolution, date, time, two speeds
                        if(readLen >= 40) {
                            int p = 0;
                            // Builds the int low byte first, so bytes 07 00 00 00 give 7. Masking
                            // with 0xFF stops negative bytes from sign-extending.
                            int MODE = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                            // A mode above 255 is treated as bad data: it publishes "256_0_0_0"
                            // and logs the raw bytes.
                            if(MODE > 255){
                                modeInfo = "256_0_0_0";
                                sb = new StringBuffer();
                                for (int i = 0; i < readLen; i++) {
                                    sb.append((char) buffer[i]);
                                }
                                Log("ERROR data!!!\n"+sb.toString());
                            }else{
                                int RESO = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int YEAR = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int MONT = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int DAY = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int HOUR = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int MIN = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int SEC = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int SPE1 = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                int SPE2 = (buffer[p++]&0xFF) | ((buffer[p++]&0xFF)<<8) | ((buffer[p++]&0xFF)<<16) | ((buffer[p++]&0xFF)<<24);
                                // Mode 7 reports the second speed field and every other mode
                                // reports the first.
                                int SPEED = MODE==7 ? SPE2 : SPE1;
                                // Builds MODE_RESO_Y/M/D HH:MM:SS_SPEED. For example, hour 9,
                                // minute 5 and second 30 give "09:05:30".
                                modeInfo = MODE+"_"+RESO+"_"+YEAR+"/"+MONT+"/"+DAY+" "+getTwo(HOUR)+":"+getTwo(MIN)+":"+getTwo(SEC)+"_"+SPEED;
                            }
                        }
                        this.SetMode(modeInfo);
                        // The half-second pause limits how often the published string changes.
                        Thread.sleep(500);
                    }
                }while(m_run && readLen != -1);
                // Reached when the stream ends or stop clears m_run; the outer loop then
                // reconnects if the thread field is unchanged.
                is.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12".
     */
    private String getTwo(int value){
        return value<10? "0"+value :""+value;
    }

    private void Log(String message){
        System.out.println(message);
    }

    /**
     * Closing the socket makes a read that is blocked in run throw, so the worker exits through
     * its catch instead of waiting for more data.
     */
    public void stop(){
        m_run = false;
        thread = null;
        Log("PB stop()");
        try {
            if(socket != null && socket.isConnected()){
                socket.close();
                Log("socket.close()");
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * invokeAndWait blocks until the content pane is cleared on the Swing event thread. Any
     * exception, including an interruption, is only logged.
     */
    public void destroy(){
        Log("PB destroy()");
        try {
            thread = null;
            System.gc();

            // Run in Swing EDT.
            SwingUtilities.invokeAndWait(new Runnable(){
                public void run(){
                    getContentPane().removeAll();
                }
            });
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    /**
     * Before any data arrives it returns a "255_0_0_0" placeholder with the cid in parentheses;
     * afterwards the cid is in square brackets. For example, "readLen=12" with cnt 3 and callCount
     * 5 gives "readLen=12_3_5 [cid=…]".
     */
    public String getMode(){
        callCount++;
        if(GetModeInfo.equals("")){
            return "255_0_0_0_"+cnt+"_"+callCount+" (cid="+ cid +")";
        }else
            return GetModeInfo+"_"+cnt+"_"+callCount+" [cid="+ cid +"]";
    }

    /**
     * Called from the worker thread for each read it decodes.
     */
    private void SetMode(String s){
        cnt++;
        GetModeInfo = s;
        Log("GetModeInfo = "+GetModeInfo);
    }
}
