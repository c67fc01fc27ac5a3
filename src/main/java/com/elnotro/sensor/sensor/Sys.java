/*
 * Static helpers shared by the screens: fonts and action bar styling, toasts and dialogs, date
 * formatting and parsing of received messages. Those messages carry a 12-character MAC at the
 * start and a 3-character type code at positions 12 to 14. getSend_ip builds a broadcast address
 * from the local address that getIPAddress finds and keeps it in a static cache. The port getters
 * return fixed values, because nothing here changes them.
 */
package com.elnotro.sensor.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vstechlab.easyfonts.EasyFonts;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Sys {
    private static int server_port = 5555;
    private static int send_port = 5556;
    /**
     * Kept across calls; each successful resolve in getSend_ip overwrites it, and the fixed
     * fallback is used only while it is still null.
     */
    private static InetAddress send_ip;

    /**
     * Walks every interface and returns the first non-loopback address whose text starts with 192
     * and matches the requested family, where IPv4 means the text has no colon. It returns an
     * empty string if nothing matches or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress() && addr.getHostAddress().startsWith("192")) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // IPv6 text is returned in upper case with anything from the
                                // percent sign on removed.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static void setActionBar(ActionBar in, Context c) {
        in.setBackgroundDrawable(new ColorDrawable(c.getResources().getColor(R.color.black)));
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);

        LayoutInflater inflater = LayoutInflater.from(c);
        View customNav = inflater.inflate(R.layout.logo, null);
        in.setCustomView(customNav, lp);
        in.setDisplayShowCustomEnabled(true);
        in.setDisplayUseLogoEnabled(false);
    }

    public static Typeface getFont(Context c) {
        return EasyFonts.robotoRegular(c);
    }

    public static Typeface getFontNum(Context c) {
        return EasyFonts.caviarDreams(c);
    }
    public static void inf(String in) {

        System.out.println(new Date().toString() + " | " +in);
    }

    /**
     * True for any non-null, non-empty message; getRcvMac uses it to guard its substring call.
     */
    public static boolean sprMsgRcv(String msg) {
        if(msg!=null && !msg.isEmpty()) return true;
        else return false;
    }

    /**
     * Keeps the text before the first space, so "ABC 12" gives "ABC". A null input throws inside
     * the try, is caught and comes back as null.
     */
    public static String convMsg(String in) {
        try {
            in = in.split(" ")[0];
        }
        catch(Exception e) {
        }
        return in;
    }

    public static String getRcvMac(String msg) {
        if (sprMsgRcv(msg)) {
            // A non-empty message shorter than 12 characters makes substring throw
            // StringIndexOutOfBoundsException.
            return msg.substring(0,12);
        }
        else return "";
    }

    /**
     * Puts a colon after every second character of a 12-character MAC, so 0011AABBCCDD becomes
     * 00:11:AA:BB:CC:DD. Any other length, including the empty result for a null message, yields
     * an empty string.
     */
    public static String getRcvMac2(String msg) {
        char[] tab = getRcvMac(msg).toCharArray();
        String out = "";
        if(tab.length == 12) {
            for (int i = 0; i < tab.length; i++) {
                out += tab[i];
                if (i == 1 || i == 3 || i == 5 || i == 7 || i == 9) out += ":";
            }
        }
        else {
            out = "";
        }
        return out;
    }

    /**
     * Removes every colon and so reverses getMacX2; 00:11:AA:BB:CC:DD becomes 0011AABBCCDD.
     */
    public static String getMacX(String in) {
        String out = "";
        char[] tab = in.toCharArray();

        for(int i=0; i<tab.length; i++) {
            if(tab[i]!=':') out += tab[i];
        }
        return out;
    }

    /**
     * Same colon insertion as getRcvMac2, applied directly to an already extracted 12-character
     * string.
     */
    public static String getMacX2(String in) {
        String out = "";
        char[] tab = in.toCharArray();
        if(tab.length == 12) {
            for (int i = 0; i < tab.length; i++) {
                out += tab[i];
                if (i == 1 || i == 3 || i == 5 || i == 7 || i == 9) out += ":";
            }
        }
        else {
            out = "";
        }
        return out;
    }

    public static String getRcvTyp(String msg) {
        // No null or length check here, so msg must have at least 15 characters.
        return msg.substring(12,15);
    }

    /**
     * Moves back x calendar days from now and keeps the current time of day; a negative x moves
     * forward.
     */
    public static Date dataWstecz(int x) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, - x);
        return new Date(calendar.getTimeInMillis());
    }

    /**
     * Builds yyyy-MM-dd HH:mm:00 by hand from Date getters. getYear counts from 1900 and getMonth
     * from 0, so a month index of 8 becomes "09", and seconds are always written as 00.
     */
    public static String dateToStr(Date in) {
        //1988-08-04 14:00:00
        String out = "";
        out += Integer.toString(in.getYear() + 1900) +"-";
        if(in.getMonth()<9) out+= "0"+Integer.toString(in.getMonth() + 1) +"-";
        else out+= Integer.toString(in.getMonth() + 1) +"-";
        if(in.getDate()<10) out += "0"+Integer.toString(in.getDate()) + " ";
        else out += Integer.toString(in.getDate()) + " ";
        if(in.getHours()<10) out += "0"+Integer.toString(in.getHours()) + ":";
        else out += Integer.toString(in.getHours()) + ":";
        if(in.getMinutes()<10) out += "0"+Integer.toString(in.getMinutes()) + ":00";
        else out += Integer.toString(in.getMinutes()) + ":00";

        return out;
    }

    public static String getRcvName(String msg) {
        String s = msg.substring(12,15);
        System.out.println(s);
        // Type code "001" or "002" maps to a label through getName; any other code gives an empty
        // string.
        return getName(s);
    }

    public static String getName(String in) {
        if(in.equals("001")) return "Nowy czujnik";
        else if(in.equals("002")) return "Nowy sterownik";
        else return "";
    }

    /**
     * True when the date is less than 600000 ms (ten minutes) behind now. A future date gives a
     * negative difference and also counts, and a null date throws into the catch and gives false.
     */
    public static boolean sprCzas(Date in) {
        boolean z=false;
        try {
            Date now = new Date();
            if(now.getTime()-in.getTime()<600000) z=true;
        }
        catch (Exception e) {
        }
        return z;
    }

    /**
     * Builds the info dialog without showing it, so the caller must call show. If the package
     * lookup fails, the version line is left blank.
     */
    public static AlertDialog genInfo(Activity in) {
        AlertDialog.Builder builder = new AlertDialog.Builder(in);
        builder.setTitle("Informacje");

        String out = "";
        TextView v1 = new TextView(in);
        v1.setTypeface(Sys.getFont(in.getApplicationContext()));

        out += "Sensor\n\n";

        try {
            PackageManager manager = in.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    in.getPackageName(), 0);
            out += "Wersja: "+info.versionName+"\n";
        }
        catch(Exception e) {out += "Wersja: \n";}

        out += "www.vendor.example\n";
        v1.setText(out);

        v1.setPadding(50,30,30,30);
        v1.setTextSize(20);
        builder.setView(v1);

        builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        System.out.println("Alert info");
        return alert;
    }

    public static void msg(Context t, String s) {
        Toast.makeText(t, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Unlike genInfo, this shows the dialog right away and returns nothing.
     */
    public static void msg2(Context t, String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(t);
        builder.setTitle("Ustawienia WiFi");
        builder.setIcon(R.drawable.info);
        TextView txt = new TextView(t);
        txt.setText(s);
        txt.setTextSize(17);
        txt.setPadding(40,40,40,40);
        builder.setView(txt);


        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    public static int getServer_port() {
        return server_port;
    }

    public static int getSend_port() {
        return send_port;
    }

    public static InetAddress getSend_ip() {
        String out="";
        try {
            int count=0;
            String tmp = getIPAddress(true);
            char[] tab = tmp.toCharArray();
            for(int i=0; i<tab.length;i++) {
                if(tab[i]=='.') count++;
                if(count<3) out+=tab[i];
            }
            out+=".255";
            out = System.getProperty("sensor.send.ip", out);
            inf("IP Send: " + out);
            send_ip = InetAddress.getByName(out);
        }
        catch (Exception ex) {ex.printStackTrace();}
        if(send_ip==null) {
            try {
                send_ip = InetAddress.getByName("192.168.1.255");
            }
            catch (Exception ex) {ex.printStackTrace();}
        }
        return send_ip;
    }
}
