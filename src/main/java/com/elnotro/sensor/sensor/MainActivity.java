/*
 * Keeps a list of devices in SharedPreferences and shows them in a ListView; tapping a row opens
 * TempActivity or RgbwActivity depending on the device's type code. The set under "LIST_DEVICE"
 * holds one id per device, and each device's data sits under keys made of that id plus a suffix
 * such as "_PASS", "_TYP", "_NAZWA" or "_VAL". Background AsyncTasks do the slow work: ReadVal and
 * AddDevice query the SQL connection from SqlManager, while UdpSearch and UdpPass broadcast UDP
 * datagrams and wait for replies. Dialog callbacks pass input to the tasks through the shared
 * fields tmp_mac, tmp_pass and msg, which must be set before execute(). Every change to the
 * preferences is committed and then followed by loadDev, which rebuilds the parallel lists and the
 * adapter.
 */
package com.elnotro.sensor.sensor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Most state is static and is rebuilt by loadDev, so the inner listeners and tasks always read the
 * lists from the most recent load.
 */
public class MainActivity extends AppCompatActivity {
    private static ListView listView;
    /**
     * list, list_mac, list_desc, list_val and list_dev are parallel: index i in each describes the
     * same device, because loadDev fills all five in one loop.
     */
    private static ArrayList list;
    private static ArrayList list_mac;
    private static ArrayList list_desc;
    private static ArrayList list_val;
    private static List<Device> list_dev;
    /**
     * Activity context that dialogs and tasks use, including callbacks in inner classes; it is
     * assigned in onCreate before anything reads it.
     */
    private static Context t;
    /**
     * Keys for the extras that openIntent puts on the Intent it starts.
     */
    public static String NAME = "name";
    public static String MAC = "mac";
    public static String MAC2 = "mac2";
    public static String TYP = "typ";
    public static String LOK = "lok";
    public static String OP = "op";
    public static String SHOW_SETTINGS = "show_settings";
    private ProgressDialog progress;
    private static SharedPreferences pref;
    private static SharedPreferences.Editor prefEditor;
    /**
     * msg is the payload UdpPass broadcasts, and rcv is the text of the reply it receives; both
     * are filled before onPostExecute reads them.
     */
    private String msg = "";
    private String rcv = "";
    /**
     * tmp_pass and tmp_mac carry user input from dialog callbacks to the tasks and to the delete
     * confirmation; each new dialog or task overwrites them.
     */
    private String tmp_pass = "";
    private String tmp_mac = "";
    /**
     * The device that openIntent describes; getDevMac returns a fresh Device when nothing matches,
     * and callers check getMac() before using it.
     */
    private static Device sel = new Device ();
    private SwipeRefreshLayout swip;
    private Animation anim;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Sys.setActionBar(getSupportActionBar(),this);

        // Location permissions are asked for at runtime only on API 23 and newer, and only when
        // both of them are still denied; request code 100 is not handled in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }

        t = this;
        listView = findViewById(R.id.listView);
        anim = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        // Every device entry and the FIRST_RUN flag live in this private preference file;
        // prefEditor is the single editor all methods and tasks write through.
        pref = getSharedPreferences("com.elnotro.sensor", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        progress = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until the running task dismisses it in
        // onPostExecute.
        progress.setCancelable(false);

        swip = findViewById(R.id.swiperefresh);
        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                      @Override
                                      public void onRefresh() {
                                          // ReadVal clears the refresh spinner in its
                                          // onPostExecute whether or not the query succeeded.
                                          new ReadVal().execute();
                                      }
                                  }
        );

        TextView tx = findViewById(R.id.textView2);
        tx.setTypeface(Sys.getFont(this));


        // loadDev must run before firstRun, because firstRun adds to list_set, which loadDev
        // creates; reversing the two calls would hit a null set on first launch.
        loadDev();
        firstRun();
    }

    private void firstRun()
    {
        // The default of true means a fresh install, with no key stored yet, seeds the demo entry
        // once; FIRST_RUN=false goes out in the same commit as the entry.
        Boolean first_run = pref.getBoolean("FIRST_RUN", true);
        if(first_run){

            // Seeds a demo device of type "001", so it is listed as a temperature sensor, and sets
            // _VAL_SHOW so that its cached _VAL is displayed.
            tmp_mac = "5CCF7FB9C356";
            list_set.add(tmp_mac);
            prefEditor.putStringSet("LIST_DEVICE", list_set);
            prefEditor.putString(tmp_mac+"_PASS","a");
            prefEditor.putString(tmp_mac+"_TYP","001");
            prefEditor.putString(tmp_mac+"_NAZWA","Czujnik demo");
            prefEditor.putString(tmp_mac+"_LOK","demo-office.example");
            prefEditor.putString(tmp_mac+"_OPIS","Biuro");
            prefEditor.putBoolean(tmp_mac+"_VAL_SHOW",true);

            prefEditor.putBoolean("FIRST_RUN", false);
            prefEditor.commit();

            // Reload so the seeded entry appears right away instead of after the next refresh.
            loadDev();
        }
    }

    /**
     * Working copy of the "LIST_DEVICE" set; code adds or removes ids here and then writes the
     * whole set back with putStringSet.
     */
    private static Set<String> list_set;
    private void loadDev()
    {
        list = new ArrayList();
        list_mac = new ArrayList();
        list_desc = new ArrayList();
        list_val= new ArrayList();
        list_dev = new ArrayList<Device>();
        // Copied into a new HashSet so the additions and removals made elsewhere act on this copy,
        // not on the set the preferences returned.
        list_set = new HashSet<String>(pref.getStringSet("LIST_DEVICE", new HashSet<String>()));
        if(list_set!=null)
        {
            // A HashSet has no fixed order, so row order can change between loads; clicks go
            // through list_mac and getDevMac rather than a stored index.
            List<String> l2 = new ArrayList<String>(list_set);
            for (int i = 0; i < l2.size(); i++) {
                Device d = new Device();
                d.setMac(l2.get(i));
                // list_mac holds this Sys.getRcvMac2 form of the id, while getMac keeps the stored
                // key form; getDevMac converts back with Sys.getMacX.
                d.setMac2(Sys.getRcvMac2(l2.get(i)));
                d.setPass(pref.getString(l2.get(i) + "_PASS", ""));
                d.setTyp(pref.getString(l2.get(i) + "_TYP", ""));
                d.setNazwa(pref.getString(l2.get(i) + "_NAZWA", ""));
                d.setLokalizacja(pref.getString(l2.get(i) + "_LOK", ""));
                d.setOpis(pref.getString(l2.get(i) + "_OPIS", ""));
                list_dev.add(d);
                list.add(d.getNazwa());
                list_mac.add(d.getMac2());
                // Type code "001" is described as a temperature sensor and "002" as an RGBW
                // controller; any other code gets an empty description.
                if (d.getTyp().equals("001")) list_desc.add("Czujnik temperatury");
                else if (d.getTyp().equals("002")) list_desc.add("Sterownik RGBW");
                else list_desc.add("");

                // The cached _VAL text is shown only when _VAL_SHOW is true; it defaults to false,
                // so otherwise the row gets an empty value.
                Boolean show = pref.getBoolean(d.getMac()+"_VAL_SHOW",false);
                if(show)
                {
                    list_val.add(pref.getString(d.getMac()+"_VAL",""));
                }
                else list_val.add("");
            }
            // A new adapter is built on every load, so the ListView always shows the lists just
            // rebuilt above.
            CustomListAdapter adapter = new CustomListAdapter(this, list, list_desc,list_mac,list_val);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(myListClickListener);

        }
    }

    private AdapterView.OnItemClickListener myListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView av, final View v, int position, long id) {
            v.startAnimation(anim);
            // The row position indexes list_mac, which was filled in the same loop as the rows, so
            // it names the tapped device.
            String mac = list_mac.get(position).toString();
            sel = getDevMac(mac);

            // When no device matched, getDevMac returned a fresh Device; this check treats that as
            // no selection and opens nothing.
            if(sel.getMac()!=null)
            {
                openIntent(sel.getTyp(),false);
            }

        }
    };

    /**
     * Runs on every return to the foreground, for example after TempActivity closes, so the cached
     * values and the list are refreshed.
     */
    protected void onResume() {
        super.onResume();
        new ReadVal().execute();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The cast lets the overflow menu show item icons; other Menu implementations are left as
        // they are.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_end) {
            // Ends the whole process at once, not only this activity.
            System.exit(0);
            return true;
        }
        if (id == R.id.menu_inf) {
            Sys.genInfo(this).show();
        }

        if (id == R.id.menu_szukaj) {
            new UdpSearch().execute();
        }

        // Deletion takes two dialogs, picking a device by name and then confirming, before the id
        // and all its per-device keys are removed.
        if (id == R.id.menu_usun) {
            AlertDialog.Builder builder = new AlertDialog.Builder(t);
            builder.setTitle("Wybierz urządzenie do usunięcia:");
            builder.setNegativeButton(R.string.button_anuluj, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(t, android.R.layout.select_dialog_item);
                // The adapter is filled in list_dev order, so the index "which" in the click
                // handler points back into list_dev.
                for (int i = 0; i < list_dev.size(); i++) arrayAdapter.add(list_dev.get(i).getNazwa());

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {
                    // Keeps the getMac2 form; every removal below converts it back to the stored
                    // key form with Sys.getMacX.
                    tmp_mac = list_dev.get(which).getMac2();
                    dialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(t);
                    builder.setTitle("Czy napewno usunąć urządzenie: " + list_dev.get(which).getNazwa() + "?");
                    builder.setNegativeButton(R.string.button_anuluj, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The removals are committed synchronously before loadDev reads the
                            // preferences again, so the deleted device does not reappear.
                            list_set.remove(Sys.getMacX(tmp_mac));
                            prefEditor.putStringSet("LIST_DEVICE", list_set);
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_PASS");
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_TYP");
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_NAZWA");
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_LOK");
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_OPIS");
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_VAL_SHOW");
                            prefEditor.remove(Sys.getMacX(tmp_mac) + "_VAL");
                            prefEditor.commit();
                            Sys.inf("Usunięto urządzenie: " + tmp_mac);
                            Sys.msg(t, "Usunięto urządzenie");
                            loadDev();
                        }

                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }


        // Manual add: the user types an address and a password, and AddDevice checks them against
        // the database before saving anything.
        if (id == R.id.menu_dodaj) {

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(35, 35, 35, 35);

            TextView mac_ = new TextView(this);
            mac_.setText("Adres MAC:");
            mac_.setTypeface(null, Typeface.BOLD);
            mac_.setPadding(30,0,0,0);
            mac_.setTextSize(18);
            layout.addView(mac_);

            final EditText mac = new EditText(this);
            mac.setText("");
            layout.addView(mac);

            TextView pass_ = new TextView(t);
            pass_.setText("Hasło urządzenia:");
            pass_.setTypeface(null, Typeface.BOLD);
            pass_.setPadding(30,0,0,0);
            pass_.setTextSize(18);
            layout.addView(pass_);

            final EditText pass = new EditText(t);
            pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pass.setText("");
            pass.setPadding(30, 80, 0, 0);
            layout.addView(pass);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Dodaj urządzenie");
            builder.setIcon(R.drawable.add);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The text is read when OK is clicked and handed to AddDevice through the
                    // shared fields, because doInBackground reads tmp_mac and tmp_pass.
                    tmp_mac= mac.getText().toString();
                    tmp_pass = pass.getText().toString();
                    new AddDevice().execute();
                    dialog.dismiss();

                }
            });

            builder.setNegativeButton(R.string.button_anuluj, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setView(layout);

            AlertDialog alert = builder.create();
            alert.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Truncates toward zero to one decimal rather than rounding: 21.87 becomes 218.7, then 218,
     * then 21.8, and -3.45 becomes -34.5, then -34, then -3.4.
     */
    private String toStr(double in) {
        double truncated = 1.0 * (int) (in * 10) / 10;
        String ret = "0.0";
        try {
            ret = Double.toString(truncated);
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Reports only whether Wi-Fi is switched on, not whether it is connected to a network.
     */
    private boolean getWiFiInfo() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    private void wifiOn()
    {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    /**
     * Picks the activity from the type code and copies sel's fields into extras; show_settings is
     * true only after AddDevice saves a new device. Any other code starts nothing.
     */
    private void openIntent(String typ,boolean show_settings)
    {
        if (typ.equals("001")) {
            Intent i = new Intent(t, TempActivity.class);
            i.putExtra(NAME, sel.getNazwa());
            i.putExtra(MAC, sel.getMac());
            i.putExtra(MAC2, sel.getMac2());
            i.putExtra(TYP, sel.getTyp());
            i.putExtra(LOK, sel.getLokalizacja());
            i.putExtra(OP, sel.getOpis());
            i.putExtra(SHOW_SETTINGS, show_settings);

            startActivity(i);

        } else if (typ.equals("002")) {
            Intent i = new Intent(t, RgbwActivity.class);
            i.putExtra(NAME, sel.getNazwa());
            i.putExtra(MAC, sel.getMac());
            i.putExtra(MAC2, sel.getMac2());
            i.putExtra(TYP, sel.getTyp());
            i.putExtra(LOK, sel.getLokalizacja());
            i.putExtra(OP, sel.getOpis());
            i.putExtra(SHOW_SETTINGS, show_settings);


            startActivity(i);

        }
    }

    /**
     * Linear search over list_dev comparing the Sys.getMacX form of the argument with each stored
     * getMac; a miss returns an empty Device, never null.
     */
    private Device getDevMac(String mac)
    {

        mac = Sys.getMacX(mac);
        for (int i = 0; i < list_dev.size(); i++)
        {
            if((list_dev.get(i).getMac()).equals(mac)) return list_dev.get(i);
        }
        return new Device();
    }


    /**
     * Broadcasts msg, waits up to 3 s for one reply on the server port, stores it in rcv, and
     * onPostExecute then saves the device if the reply checks out.
     */
    private class UdpPass extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Sprawdzanie hasła");
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try{
                DatagramPacket packet;
                // Sending uses an unbound socket, while the reply is read from a second socket
                // bound to Sys.getServer_port.
                DatagramSocket ds = new DatagramSocket();
                ds.setBroadcast(true);
                packet = new DatagramPacket(msg.getBytes(),
                        msg.length(), Sys.getSend_ip(), Sys.getSend_port());
                ds.send(packet);
                if(ds!=null) ds.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                byte[] lmessage = new byte[512];
                DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
                DatagramSocket socket = new DatagramSocket(Sys.getServer_port());

                // 3000 ms limit for the single reply; on a timeout the inner catch runs instead of
                // the outer one.
                socket.setSoTimeout(3000);
                try {
                    socket.receive(packet);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Setting the length to 0 makes the text below come from an empty string, so a
                    // timeout yields whatever Sys.convMsg returns for "".
                    packet.setLength(0);
                }

                rcv = Sys.convMsg(new String(lmessage, 0, packet.getLength()));
                Sys.inf(rcv);

                if(socket!=null) socket.close();
                // The extra 1 s pause keeps the progress dialog up even after a fast reply.
                Thread.sleep(1000);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                rcv = "";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            // The device is accepted only when Sys.sprMsgRcv passes and the reply text ends with
            // the password the user typed; the password itself is not sent by this task.
            if(Sys.sprMsgRcv(rcv) && rcv.endsWith(tmp_pass))
            {
                // Duplicates are found by comparing with list_mac, which holds getRcvMac2 forms;
                // in both branches the password, type and name below are overwritten.
                if(!list_mac.contains(Sys.getRcvMac2(rcv)))
                {
                    list_set.add(Sys.getMacX(tmp_mac));
                    prefEditor.putStringSet("LIST_DEVICE", list_set);
                    Sys.inf("Dodano urzadzenie: " + tmp_mac);
                }
                else
                {
                    Sys.inf("Urzadzenie juz jest na liście");
                }
                prefEditor.putString(Sys.getMacX(tmp_mac)+"_PASS", tmp_pass);
                prefEditor.putString(Sys.getMacX(tmp_mac)+"_TYP", Sys.getRcvTyp(rcv));
                prefEditor.putString(Sys.getMacX(tmp_mac)+"_NAZWA", Sys.getRcvName(rcv));
                prefEditor.commit();
                loadDev();
            }
            else
            {
                Sys.msg(t, "Błędne hasło.");
            }

        }

    }

    /**
     * Broadcasts "GET_ALL", collects every valid reply until the port is silent for 3 s, and lists
     * the found ids in a dialog that leads to password entry.
     */
    private class UdpSearch extends AsyncTask<Void, Integer, Void> {

        /**
         * Created when the task is constructed, which happens on the UI thread, and filled from
         * doInBackground as replies arrive.
         */
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(t, android.R.layout.select_dialog_item);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Wyszukiawanie urządzeń");
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try{
                String s = "GET_ALL";
                DatagramPacket packet;
                DatagramSocket ds = new DatagramSocket();
                ds.setBroadcast(true);
                packet = new DatagramPacket(s.getBytes(),
                        s.length(), Sys.getSend_ip(), Sys.getSend_port());
                ds.send(packet);
                if(ds!=null) ds.close();

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            boolean isRun = true;
            try
            {
                byte[] lmessage = new byte[512];
                DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
                DatagramSocket socket = new DatagramSocket(Sys.getServer_port());
                // collect replies until the socket times out
                while(isRun) {
                    // The timeout applies to each receive, so the loop ends 3 s after the last
                    // packet; any other exception also ends it.
                    socket.setSoTimeout(3000);
                    try {
                        socket.receive(packet);
                        String message = Sys.convMsg(new String(lmessage, 0, packet.getLength()));
                        Sys.inf(message);

                        // Only replies that pass Sys.sprMsgRcv are listed; a device that answers
                        // twice shows up twice.
                        if(Sys.sprMsgRcv(message)) arrayAdapter.add(Sys.getRcvMac2(message));

                    }catch (Exception ex)
                    {
                        isRun = false;
                    }
                }
                if(socket!=null) {
                    socket.close();
                    socket.disconnect();
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();

            // An empty adapter means no valid reply arrived before the timeout.
            if (!arrayAdapter.isEmpty())
            {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(t);

                builderSingle.setTitle("Znalezione urządzenia:");
                builderSingle.setNegativeButton(R.string.button_anuluj,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mac = arrayAdapter.getItem(which);
                        tmp_mac = mac;
                        dialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(t);
                        LinearLayout layout = new LinearLayout(t);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        builder.setTitle("Hasło:");

                        TextView opis = new TextView(t);
                        opis.setText("Podaj hasło znajdujące się na spodzie urzadzenia:");
                        opis.setTypeface(null, Typeface.BOLD);
                        opis.setPadding(30,0,0,0);
                        layout.addView(opis);

                        final EditText input = new EditText(t);
                        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input.setGravity(Gravity.LEFT);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input.setText("");
                        layout.addView(input);
                        builder.setView(layout);

                        builder.setNegativeButton(R.string.button_anuluj,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                tmp_pass= input.getText().toString();
                                dialog.dismiss();
                                // msg has to be built before UdpPass starts, because its
                                // doInBackground broadcasts msg as it stands at that moment.
                                msg = Sys.getMacX(tmp_mac) + "99=";
                                new UdpPass().execute();

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                });
                AlertDialog alert = builderSingle.create();
                alert.show();
            }
            else
            {
                Sys.msg2(t,"Nie znaleziono nowych urządzeń. Sprawdz czy urządzenie jest w trybie SET oraz czy jesteś podłączony do sieci SENSORNET.");
            }

        }

    }


    /**
     * Looks up the typed address in the sensor table, compares the stored password, and on a match
     * saves the device with its type zero-padded.
     */
    private class AddDevice extends AsyncTask<Void, Integer, Void> {
        boolean ok = false;
        String typ = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Dodawanie urządzenia");
            progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

             try {
                 // The normalised, upper-cased id is written back to tmp_mac, so onPostExecute
                 // uses it as the preference key and for the duplicate check.
                 tmp_mac = Sys.getMacX(tmp_mac).toUpperCase();
                 String tmp_mac2 = Sys.getMacX2(tmp_mac);
                 Connection cn = SqlManager.init();
                 // A parameterised query with a 3 s timeout; a missing row leaves ok false and
                 // produces the error message.
                 PreparedStatement stmt = cn.prepareStatement("select haslo,typ from sensor where mac=?");
                 stmt.setQueryTimeout(3);
                 stmt.setString(1, tmp_mac2);
                 ResultSet rs = stmt.executeQuery();

                 if (rs.next())                 {
                     // The comparison is exact; a null haslo throws, is caught below, and also
                     // leaves ok false.
                     if((rs.getString("haslo")).equals(tmp_pass)) {ok = true; typ = rs.getString("typ");}

                 }
                 rs.close();
                 stmt.close();
             }catch(Exception ex)
             {
                 ex.printStackTrace();
             }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            if(ok)
            {
                // Pads the type to three digits so it matches openIntent's codes: "1" becomes
                // "001" and "12" becomes "012"; longer or empty values are left unchanged.
                if(typ.length() == 1) typ = "00"+typ;
                else if(typ.length() == 2)typ = "0"+typ;

                // list_set holds stored key forms, the same form tmp_mac now has, so an already
                // saved device is rejected without overwriting it.
                if(!list_set.contains(tmp_mac))
                {
                    list_set.add(tmp_mac);
                    prefEditor.putStringSet("LIST_DEVICE", list_set);
                    Sys.inf("Dodano urządzenie: " + tmp_mac);

                    prefEditor.putString(tmp_mac+"_PASS", tmp_pass);
                    prefEditor.putString(tmp_mac+"_TYP", typ);
                    prefEditor.putString(tmp_mac+"_NAZWA",Sys.getName(typ));
                    prefEditor.commit();
                    loadDev();

                    // sel has to be looked up again after loadDev so openIntent sends this
                    // device's fields with show_settings set to true.
                    sel = getDevMac(tmp_mac);
                    openIntent(typ,true);
                }
                else
                {
                    Sys.inf("Urządzenie jest już dodane.");
                    Sys.msg(t, "Urządzenie jest już dodane.");
                }

            }
            else
            {
                Sys.msg(t, "Błędny adres MAC lub hasło.");
            }

        }

    }

    /**
     * Reuses one prepared statement to read each device's newest typ=1 row and caches the
     * formatted value under its "_VAL" key.
     */
    private class ReadVal extends AsyncTask<Void, Integer, Void> {
        boolean error_sql = false;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Connection cn = SqlManager.init();
                PreparedStatement stmt = cn.prepareStatement("select wartosc_d, data_czas from input_data where mac=? and typ=1 ORDER BY data_czas DESC LIMIT 1");
                stmt.setQueryTimeout(3);
                for(int i=0;i<list_dev.size();i++)
                {
                    stmt.setString(1, list_dev.get(i).getMac());
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                       String t = "";
                        // Sys.sprCzas decides from the timestamp whether the reading is used;
                        // otherwise the placeholder "---°C" is cached instead.
                        if(Sys.sprCzas(rs.getTimestamp("data_czas")))
                        {
                            t = (toStr(rs.getDouble("wartosc_d"))) + "°C";
                        }
                        else
                        {
                            t = "---°C";
                        }
                        // Only devices with a matching row are written, so the others keep
                        // whatever _VAL they had before.
                        prefEditor.putString(list_dev.get(i).getMac()+"_VAL",t);
                    }
                    rs.close();
                }
                stmt.close();
                 // An exception before this line leaves the puts pending in the shared editor, and
                 // the next commit made anywhere writes them.
                 prefEditor.commit();
            } catch (Exception ex) {
                error_sql = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is rebuilt only after a successful query, but the swipe spinner is cleared
            // in either case.
            if (!error_sql)
            {
                loadDev();
                System.out.println("Refresh device");
            }
            swip.setRefreshing(false);
        }
    }
}
