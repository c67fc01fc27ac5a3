/*
 * Shows the latest temperature, humidity and pressure readings of one sensor device from a SQL
 * database, with small line charts of recent averages. It also edits per-device display settings
 * in SharedPreferences and reads or writes the device's WiFi credentials over UDP broadcast.
 * onCreate takes the device identity from the launching Intent, wires the views, then runs
 * ReadData followed by ReadDataChar; swipe, the refresh menu item and onResume run the same pair
 * again. Because AsyncTask.execute() runs tasks one after another, ReadDataChar's background step
 * sees the error_sql and data_odcz values ReadData has just set. For WiFi, the menu starts
 * ReadWiFi, which on success opens openSet2, whose OK button runs SaveWiFi; show_wifi_set guards
 * against overlapping reads and refreshes.
 */
package com.elnotro.sensor.sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TempActivity extends AppCompatActivity {
    /**
     * Static references reassigned on every onCreate; the async tasks write into them from
     * onPostExecute on the UI thread.
     */
    public static TextView txt_temp;
    public static TextView txt_hum;
    public static TextView txt_pres;
    public static TextView txt_nazwa;
    public static TextView txt_lok;
    public static TextView txt_info;
    public static TextView txt_info2;

    /**
     * Filled from the launching Intent; mac is the query parameter for every SQL read and the
     * prefix of every preference key, while mac2 is only displayed.
     */
    public String name = "";
    public String mac = "";
    public String mac2 = "";
    /**
     * Concatenated after mac into every UDP message sent to the device.
     */
    public String typ = "";
    public String lokal = "";
    public String op = "";
    /**
     * Carries the checkbox state from the openSet dialog to Save, which stores it under
     * mac+"_VAL_SHOW".
     */
    public boolean show_val = false;

    /**
     * Set in onCreate and used by the tasks and click handlers as the context for messages and
     * intents.
     */
    private static Context t;

    private SwipeRefreshLayout swip;
    private Animation anim;
    /**
     * Shared preferences store; all keys written here are prefixed with the device mac so several
     * devices can coexist.
     */
    private static SharedPreferences pref;
    private static SharedPreferences.Editor prefEditor;
    private boolean show_settings;
    private LineChart chart_temp;
    private LineChart chart_hum;
    private LineChart chart_pres;

    /**
     * One dialog shared by every task, so whichever task finishes first dismisses it even if
     * another is still running.
     */
    ProgressDialog progress;

    public String wifi_nazwa = "";
    public String wifi_pass ="";

    WifiScanReceiver wifiReciever;
    private WifiManager mainWifi;
    private List<ScanResult> scanList;
    /**
     * SSIDs collected from scan broadcasts without duplicates; an empty list makes openSet2 show a
     * free-text field instead of a spinner.
     */
    private ArrayList<CharSequence> wifiList;
    /**
     * Time of the newest temperature row, set by ReadData and passed to Sys.sprCzas to decide
     * whether the readings and charts are shown.
     */
    private Timestamp data_odcz;

    private String temp = "";
    private String humi = "";
    private String pres = "";

    /**
     * Numeric readings; all three being zero is treated as "no reading" and replaced by
     * placeholders.
     */
    private double d_temp = 0;
    private double d_humi = 0;
    private double d_pres = 0;
    private boolean read_dane= false;
    /**
     * True while a WiFi dialog is open or ReadData is running; onResume then skips its refresh and
     * the WiFi menu item is ignored.
     */
    private boolean show_wifi_set = false;
    /**
     * Set when any ReadData query throws; later queries in the same run are skipped and
     * ReadDataChar draws no charts.
     */
    private boolean error_sql = false;

    /**
     * Whether the next ReadData/ReadDataChar pair shows the progress dialog; swipe and onResume
     * clear it, and ReadDataChar's onPostExecute sets it back to true.
     */
    private boolean show_progres = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
        t = this;
        Sys.setActionBar(getSupportActionBar(), this);

        wifiReciever = new WifiScanReceiver();

        // Registered before the scan starts so its results reach WifiScanReceiver and fill
        // wifiList for the WiFi dialog.
        registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mainWifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        mainWifi.startScan();
        wifiList = new ArrayList<>();

        pref = this.getSharedPreferences("com.elnotro.sensor", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        anim= AnimationUtils.loadAnimation(this, R.anim.anim_scale);
        swip = findViewById(R.id.swiperefresh);
        swip.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe gesture shows its own spinner, so the progress dialog is
                        // suppressed; ReadDataChar's onPostExecute stops the spinner.
                        show_progres = false;

                       new ReadData().execute();
                       new ReadDataChar().execute();

                    }
                }
        );

        Intent intent = getIntent();
        name = intent.getStringExtra(MainActivity.NAME);
        mac = intent.getStringExtra(MainActivity.MAC);
        mac2 = intent.getStringExtra(MainActivity.MAC2);
        typ = intent.getStringExtra(MainActivity.TYP);
        lokal = intent.getStringExtra(MainActivity.LOK);
        op = intent.getStringExtra(MainActivity.OP);

        show_settings = intent.getBooleanExtra(MainActivity.SHOW_SETTINGS, false);

        txt_nazwa = findViewById(R.id.textView);
        txt_nazwa.setText(name);
        txt_nazwa.setTypeface(Sys.getFont(this));
        txt_lok = findViewById(R.id.textView2);
        txt_lok.setTypeface(Sys.getFont(this));
        // An empty location clears the label instead of showing the prefix alone.
        if(lokal.equals("")) txt_lok.setText(""); else txt_lok.setText("Lokalizacja: "+lokal);

        txt_temp = findViewById(R.id.text_temp);
        txt_temp.setTypeface(Sys.getFontNum(this));
        txt_hum = findViewById(R.id.text_hum);
        txt_hum.setTypeface(Sys.getFontNum(this));
        txt_pres = findViewById(R.id.text_pres);
        txt_pres.setTypeface(Sys.getFontNum(this));

        txt_info = findViewById(R.id.text_info);
        txt_info.setTypeface(Sys.getFont(this));
        txt_info.setText("MAC: "+mac2);
        txt_info2= findViewById(R.id.text_info2);
        txt_info2.setTypeface(Sys.getFont(this));
        txt_info2.setText("Odczyt: ");

        TextView txt_temp2 = findViewById(R.id.text_temp2);
        txt_temp2.setTypeface(Sys.getFont(this));
        TextView txt_hum2 = findViewById(R.id.text_hum2);
        txt_hum2.setTypeface(Sys.getFont(this));
        TextView txt_pres2 = findViewById(R.id.text_pres2);
        txt_pres2.setTypeface(Sys.getFont(this));

        chart_temp= findViewById(R.id.chart_tmp);
        // Charts stay hidden until ReadDataChar delivers data for them; setVisChart strips each
        // one down to a bare line.
        chart_temp.setVisibility(View.GONE);
        setVisChart(chart_temp);
        chart_hum = findViewById(R.id.chart_hum);
        chart_hum.setVisibility(View.GONE);
        setVisChart(chart_hum);
        chart_pres = findViewById(R.id.chart_pres);
        chart_pres.setVisibility(View.GONE);
        setVisChart(chart_pres);

        progress = new ProgressDialog(this);
        // Back press cannot close it; only the tasks dismiss it.
        progress.setCancelable(false);

        new ReadData().execute();
        new ReadDataChar().execute();

        // When launched with SHOW_SETTINGS the settings dialog opens immediately, on top of the
        // data load already started.
        if(show_settings){
            openSet();
        }
    }
    /**
     * Returns 0 for input that Double.parseDouble rejects, so callers never see an exception.
     */
    private double toDbl(String in){
        double x=0;
        try{ x = Double.parseDouble(in);  }catch(Exception ex){ }
        return x;
    }
    /**
     * Truncates toward zero to one decimal through an int cast: 21.37 becomes 213.7, then 213,
     * then 21.3; -5.67 becomes -5.6.
     */
    private String toStr(double in){
        double y = 1.0*((int)(in*10)) / 10;
        String s="0.0";
        try{
            s=Double.toString(y);
        }catch (Exception e){};
        return s;
    }
    /**
     * Drops the fraction through an int cast, e.g. 55.8 gives "55".
     */
    private String toStr2(double in){
        int x=(int) in;
        String s="0";
        try{
            s=Integer.toString(x);
        }catch (Exception e){};
        return s;
    }

    /**
     * Opens the chart screen for type 1, the temperature series read by ReadData; showChar2 and
     * showChar3 use 2 (humidity) and 4 (pressure).
     */
    public void showChar(View v){
            v.startAnimation(anim);
            Intent i = new Intent(t, TempActivityChar.class);
            i.putExtra("NAZWA", name);
            i.putExtra("MAC", mac);
            i.putExtra("TYP", 1);
            startActivity(i);
    }
    public void showChar2(View v){
        v.startAnimation(anim);
        Intent i = new Intent(t, TempActivityChar.class);
        i.putExtra("NAZWA", name);
        i.putExtra("MAC", mac);
        i.putExtra("TYP", 2);
        startActivity(i);
    }
    public void showChar3(View v){
        v.startAnimation(anim);
        Intent i = new Intent(t, TempActivityChar.class);
        i.putExtra("NAZWA", name);
        i.putExtra("MAC", mac);
        i.putExtra("TYP", 4);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.temp_menu, menu);
        // Casting to MenuBuilder makes icons visible for items in the overflow menu.
        if(menu instanceof MenuBuilder){
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume so the receiver is only active while the
        // activity is in the foreground.
        unregisterReceiver(wifiReciever);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        super.onResume();
        // No refresh while the WiFi dialog is open or ReadData is still running; otherwise data is
        // reloaded without the progress dialog.
        if(!show_wifi_set){
            show_progres = false;
            new ReadData().execute();
            new ReadDataChar().execute();
        }
    }

    /**
     * Builds the device-settings dialog in code with length limits of 12, 15 and 30 characters; OK
     * copies the edits into the fields and starts Save, while Cancel discards them.
     */
    private void openSet(){
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(35,35,35,35);

        TextView nazwa_ = new TextView(TempActivity.this);
        nazwa_.setText("Nazwa:");
        nazwa_.setTextSize(18);
        nazwa_.setTypeface(null, Typeface.BOLD);
        nazwa_.setPadding(30,0,0,0);
        layout.addView(nazwa_);

        final EditText nazwa = new EditText(this);
        nazwa.setText(name);

        nazwa.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(12) });
        layout.addView(nazwa);

        TextView lok_ = new TextView(TempActivity.this);
        lok_.setText("Lokalizacja:");
        lok_.setTypeface(null, Typeface.BOLD);
        lok_.setPadding(30,0,0,0);
        lok_.setTextSize(18);
        layout.addView(lok_);

        final EditText lok = new EditText(this);
        lok.setText(lokal);
        lok.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15) });
        layout.addView(lok);

        TextView opis_ = new TextView(TempActivity.this);
        opis_.setText("Opis:");
        opis_.setTypeface(null, Typeface.BOLD);
        opis_.setPadding(30,0,0,0);
        opis_.setTextSize(18);
        layout.addView(opis_);

        final EditText opis = new EditText(this);
        opis.setText(op);
        opis.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });
        layout.addView(opis);

        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText("Pokaż aktulaną wartość na liście urządzeń");
        // Initial state comes from the stored flag for this device, defaulting to unchecked.
        checkBox.setChecked(pref.getBoolean(mac+"_VAL_SHOW",false));
        checkBox.setPadding(30,0,0,0);
        layout.addView(checkBox);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ustawienia urządzenia");
        builder.setIcon(R.drawable.settings);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                name=nazwa.getText().toString();
                lokal = lok.getText().toString();
                op = opis.getText().toString();
                show_val = checkBox.isChecked();

                dialog.dismiss();
                new Save().execute();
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

    private void openSet2(){
        // Set before the dialog is built so the menu cannot start another ReadWiFi and onResume
        // skips refreshing; both buttons clear it.
        show_wifi_set = true;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView nazwa_ = new TextView(t);
        nazwa_.setPadding(30, 0, 0, 0);
        nazwa_.setText("Nazwa sieci:");
        nazwa_.setTypeface(null, Typeface.BOLD);
        layout.addView(nazwa_);

        final EditText nazwa = new EditText(t);
        final Spinner sp = new Spinner(t);

        // With no scanned networks the name is typed by hand; otherwise it is picked from a
        // spinner.
        if(wifiList.isEmpty()){
            nazwa.setText(wifi_nazwa);
            nazwa.setPadding(30, 0, 0, 0);
            layout.addView(nazwa);
        }else{
            // The name reported by the device is added if the scan did not see it, so it can still
            // be preselected: a device reporting "Home" with a scan of only "Office" gives
            // [Office, Home] with Home selected.
            if(!wifiList.contains(wifi_nazwa))
                wifiList.add(wifi_nazwa);

            ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, wifiList);
            sp.setAdapter(arrayAdapter);
            for(int i=0; i<wifiList.size(); i++){
                if(wifiList.get(i).equals(wifi_nazwa))
                    sp.setSelection(i, true);
            }
            layout.addView(sp);
        }

        TextView pass_ = new TextView(t);
        pass_.setText("Hasło do sieci:");
        pass_.setTypeface(null, Typeface.BOLD);
        pass_.setPadding(30,0,0,0);
        layout.addView(pass_);

        final EditText pass = new EditText(t);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setText(wifi_pass);
        pass.setPadding(30,0,0,0);
        layout.addView(pass);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ustawienia WiFi");
        builder.setIcon(R.drawable.wifi);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reads the name from whichever widget the same isEmpty check chose when the
                // dialog was built.
                if(wifiList.isEmpty()){
                    wifi_nazwa = nazwa.getText().toString();
                }else{
                    wifi_nazwa = sp.getSelectedItem().toString();
                }
                wifi_pass = pass.getText().toString();

                dialog.dismiss();
                new SaveWiFi().execute();
                // Cleared after SaveWiFi is started, allowing refreshes and WiFi reads again.
                show_wifi_set = false;
            }
        });
        builder.setNegativeButton(R.string.button_anuluj, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                show_wifi_set = false;
            }
        });
        builder.setView(layout);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_inf) {
            Sys.genInfo(this).show();
        }
        // Unlike swipe, this refresh keeps show_progres, normally true, so the progress dialog is
        // shown.
        if (id == R.id.menu_odswiez) {
            new ReadData().execute();
            new ReadDataChar().execute();
        }
        if (id == R.id.menu_ustawienia) {
            openSet();
        }
        if (id == R.id.menu_ustawienia2) {
            // Ignored while a WiFi dialog is open or ReadData is running, so only one read reaches
            // the device at a time.
            if(!show_wifi_set)
                new ReadWiFi().execute();
        }
        if(id==R.id.menu_wyk){
            // Same as showChar: opens the temperature chart.
            Intent i = new Intent(t, TempActivityChar.class);
            i.putExtra("NAZWA", name);
            i.putExtra("MAC", mac);
            i.putExtra("TYP", 1);
            startActivity(i);
        }
        if (id==R.id.menu_back){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Pads to two digits: 7 gives "07", 12 gives "12".
     */
    public String zero(int in){
        return in<10 ? "0"+Integer.toString(in):Integer.toString(in);
    }

    /**
     * Turns the chart into a plain sparkline: axis lines only, no labels, grid, legend or
     * description, and all touch, drag and zoom disabled.
     */
    private void setVisChart(LineChart in){
        in.getXAxis().setDrawAxisLine(true);
        in.getXAxis().setDrawGridLines(false);
        in.getXAxis().setDrawLabels(false);
        in.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        in.getAxisLeft().setDrawAxisLine(true);
        in.getAxisLeft().setDrawLabels(false);
        in.getAxisLeft().setDrawGridLines(false);

        in.getAxisRight().setDrawAxisLine(false);
        in.getAxisRight().setDrawLabels(false);
        in.getAxisRight().setDrawGridLines(false);

        in.setDrawBorders(false);
        in.setDrawGridBackground(false);
        in.setDrawMarkerViews(false);
        in.getLegend().setEnabled(false);
        in.setDescription("");
        in.setDrawGridBackground(false);
        in.setNoDataText("");

        in.setClickable(false);
        in.setTouchEnabled(false);
        in.setDragEnabled(false);
        in.setScaleEnabled(false);
        in.setPinchZoom(false);
        in.setDoubleTapToZoomEnabled(false);
    }
    // The device MAC is bound as the single query parameter
    private String genSql(int typ){
        // The inner query takes the 12 newest timestamp groups in descending order and the outer
        // query reverses them, so the chart runs oldest to newest; column 1 is the label, column 2
        // the averaged value.
        return "select * from (select data_czas,  avg(wartosc_d), data_czas from input_data where typ="+typ+" and mac=? " +
                "group by 1,3 order by 3 desc LIMIT 12) newest order by 3;";
    }

    private class ReadData extends AsyncTask<Void,Integer,Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(show_progres){
                progress.setMessage("Odczyt danych");
                progress.show();
            }
            // Blocks WiFi reads and onResume refreshes until onPostExecute clears the flag.
            show_wifi_set = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset on each run so one failure does not hide later successful reads.
            error_sql = false;
            try {
                // Reads the newest temperature and its time; with no row, temp and data_odcz keep
                // the values from an earlier run, or their initial empty string and null.
                PreparedStatement stmt = SqlManager.init().prepareStatement("select wartosc_d, data_czas from input_data where " +
                        "mac=? and typ=1 ORDER BY data_czas DESC LIMIT 1");
                // Each query gives up after 3 seconds; the exception sets error_sql.
                stmt.setQueryTimeout(3);
                stmt.setString(1, mac);
                ResultSet rs = stmt.executeQuery();
                if(rs.next()){
                    d_temp =rs.getDouble("wartosc_d");
                    temp = toStr(d_temp)+"\u00b0C";
                    data_odcz = rs.getTimestamp("data_czas");
                }
                stmt.close();
                rs.close();
            } catch (Exception e) {
                error_sql = true;
            }
            try {
                // Skipped once an earlier query failed, so a lost connection costs one timeout,
                // not three.
                if(!error_sql){
                    PreparedStatement stmt = SqlManager.init().prepareStatement("select wartosc_d from input_data where " +
                            "mac=? and typ=2 ORDER BY data_czas DESC LIMIT 1");
                    stmt.setQueryTimeout(3);
                    stmt.setString(1, mac);
                    ResultSet rs = stmt.executeQuery();
                    if(rs.next()){
                        d_humi = rs.getDouble("wartosc_d");
                        // Humidity is shown as a whole number with a leading space, e.g. 55.8
                        // gives " 55%".
                        humi = " "+toStr2(d_humi)+"%";
                    }

                    stmt.close();
                    rs.close();
                }
            } catch (Exception e) {
                error_sql = true;
            }
            try {
                if(!error_sql){
                    PreparedStatement stmt = SqlManager.init().prepareStatement("select wartosc_d from input_data where " +
                            "mac=? and typ=4 ORDER BY data_czas DESC LIMIT 1");
                    stmt.setQueryTimeout(3);
                    stmt.setString(1, mac);
                    ResultSet rs = stmt.executeQuery();
                    if(rs.next()){
                        d_pres = rs.getDouble("wartosc_d");
                        // Pressure keeps one truncated decimal, e.g. 1013.27 gives " 1013.2hPa".
                        pres = " "+toStr(d_pres)+"hPa";
                    }
                    stmt.close();
                    rs.close();
                }
            } catch (Exception e) {
                error_sql = true;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            // When Sys.sprCzas rejects the reading time, the values are zeroed so the placeholders
            // below are shown.
            if(!Sys.sprCzas(data_odcz)){
                d_temp =0;
                d_humi = 0;
                d_pres = 0;
                Sys.msg(t, "Brak odczytu z urządzenia.");
            }
            // Placeholders replace all three values when none is nonzero; only a real reading
            // updates the cached temperature under mac+"_VAL".
            if(d_temp==0 && d_humi==0 && d_pres==0){
                temp = "---\u00b0C";
                humi = "---%";
                pres = "---hPa";
            }else {
                prefEditor.putString(mac + "_VAL", temp);
                prefEditor.commit();
            }
            txt_temp.setText(temp);
            txt_hum.setText(humi);
            txt_pres.setText(pres);

            String o = "Odczyt: ";
            // Builds the reading time from Date getters, adding 1900 to the year and 1 to the
            // zero-based month; the hour is not padded, so 9 h 5 min gives "9:05".
            if(data_odcz!=null){
                o = o+ Integer.toString(data_odcz.getYear()+1900)+"-";
                o = o+ zero(data_odcz.getMonth()+1)+"-";
                o = o+ zero(data_odcz.getDate())+" ";
                o = o+ Integer.toString(data_odcz.getHours())+":";
                o = o+ zero(data_odcz.getMinutes())+":";
                o = o+ zero(data_odcz.getSeconds());
            }
            txt_info2.setText(o);
            if(error_sql)
                Sys.msg(t,"Błąd odczytu danych.");
            // Releases the guard set in onPreExecute.
            show_wifi_set = false;
        }
    }

    private class ReadDataChar extends AsyncTask<Void,Integer,Void> {
        LineData data_tmp;
        LineData data_hum;
        LineData data_pres;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(show_progres){
                progress.setMessage("Odczyt danych");
                progress.show();
            }
        }

        /**
         * Runs one chart query and stores the result in the LineData field matching typ;
         * exceptions are printed and leave that field null, so its chart is hidden.
         */
        private void gen(int typ){
            try{
                PreparedStatement stmt = SqlManager.init().prepareStatement(genSql(typ));
                ArrayList<Entry> values = new ArrayList<Entry>();
                ArrayList<String> labels = new ArrayList<String>();

                stmt.setString(1, mac);
                ResultSet rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Each point's x index is the 1-based row number, with the timestamp text as
                    // its label.
                    values.add(new Entry(rs.getFloat(2), rs.getRow()));
                    labels.add(rs.getString(1));
                }
                rs.close();
                stmt.close();

                // Short series are padded to three points by repeating the last value: two rows
                // get a copy of row 2 at index 3, one row gets copies at 2 and 3.
                if(values.size()==2){
                    values.add(new Entry(values.get(1).getVal(), 3));
                    labels.add(labels.get(1));
                }
                if(values.size()==1){
                    values.add(new Entry(values.get(0).getVal(), 2));
                    labels.add(labels.get(0));
                    values.add(new Entry(values.get(0).getVal(), 3));
                    labels.add(labels.get(0));
                }

                LineDataSet set1 = new LineDataSet(values, "");
                set1.setDrawCubic(true);
                set1.setDrawCircles(false);
                set1.setLabel("");
                set1.setDrawValues(false);

                // No rows leaves the LineData null, so onPostExecute hides that chart.
                if(values.size()>0){
                    if(typ==1)
                        data_tmp = new LineData(labels, set1);
                    else if(typ==2)
                        data_hum = new LineData(labels, set1);
                    else if(typ==4)
                        data_pres = new LineData(labels, set1);
                }
            }catch(Exception ex){ ex.printStackTrace(); }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Charts are built only when ReadData's queries succeeded and Sys.sprCzas accepts
                // the reading time.
                if(!error_sql){
                    if(Sys.sprCzas(data_odcz)){
                        gen(1);
                        gen(2);
                        gen(4);
                    }
                }
            }catch(Exception ex){ ex.printStackTrace(); }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Each chart is shown only when its data arrived and is hidden otherwise, so stale
            // charts disappear.
            if(data_tmp!=null){
                chart_temp.setData(data_tmp);
                chart_temp.setVisibility(View.VISIBLE);
            }else{
                chart_temp.setVisibility(View.GONE);
            }
            if(data_hum!=null){
                chart_hum.setData(data_hum);
                chart_hum.setVisibility(View.VISIBLE);
            }else{
                chart_hum.setVisibility(View.GONE);
            }
            if(data_pres!=null){
                chart_pres.setData(data_pres);
                chart_pres.setVisibility(View.VISIBLE);
            }else{
                chart_pres.setVisibility(View.GONE);
            }
            // Ends the refresh cycle: dismisses the dialog, re-enables it for the next run and
            // stops the swipe spinner.
            progress.dismiss();
            show_progres = true;
            swip.setRefreshing(false);
        }
    }


    private class Save extends AsyncTask<Void,Integer,Void> {
        boolean ok = true;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Zapis");
            progress.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Keys are prefixed with the device mac; commit writes synchronously, which is
                // acceptable on this background thread.
                prefEditor.putString(mac+"_NAZWA", name);
                prefEditor.putString(mac+"_LOK", lokal);
                prefEditor.putString(mac+"_OPIS", op);
                prefEditor.putBoolean(mac+"_VAL_SHOW", show_val);
                prefEditor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                ok=false;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            if(ok){
                // The label and action bar title show the new name only after the write succeeded.
                txt_nazwa.setText(name);
                getSupportActionBar().setTitle(name);

                if(lokal.equals("")) txt_lok.setText(""); else txt_lok.setText("Lokalizacja: "+lokal);
                Sys.msg(t,"Zapis OK.");
            }else{
                Sys.msg(t, "Zapis nieudany.");
            }
        }
    }
    private class SaveWiFi extends AsyncTask<Void,Integer,Void> {
        boolean ok = true;
        DatagramSocket ds;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Zapis ustawień WiFi");
            progress.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Network name and password go to the device as two separate broadcast packets
                String s = mac+typ+"98x="+wifi_nazwa;
                ds = new DatagramSocket();
                ds.setBroadcast(true);
                byte[] b = s.getBytes();
                DatagramPacket p = new DatagramPacket(b, b.length, Sys.getSend_ip(), Sys.getSend_port());
                ds.send(p);
                s=mac+typ+"97x="+wifi_pass;
                byte[] b1 = s.getBytes();
                DatagramPacket p1 = new DatagramPacket(b1, b1.length, Sys.getSend_ip(), Sys.getSend_port());
                ds.send(p1);

                // The socket is closed on both the success and failure paths; any exception
                // reports the save as failed.
                if(ds!=null){
                    ds.close();
                    ds.disconnect();
                }
            } catch (Exception ex) {
                if(ds!=null){
                    ds.close();
                    ds.disconnect();
                }
                ok=false;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            if(ok){
                Sys.msg2(t, "Ustawienia WiFi zostały zapisasne. Urządzenie spróbuje połączyć się z wybraną siecią WiFi.");
            }else{
                Sys.msg(t, "Zapis nieudany.");
            }
        }
    }
    private class ReadWiFi extends AsyncTask<Void,Integer,Void> {
        boolean ok = true;
        DatagramSocket socket;
        DatagramSocket ds;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setMessage("Odczyt ustawień WiFi.");
            progress.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Asks the device for its network name and then its password, each reply being
                // awaited before the next request.
                String s = mac+typ+"98=";
                ds = new DatagramSocket();
                ds.setBroadcast(true);
                byte[] lmessage = new byte[512];
                DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);

                // The reply socket is bound before the request is sent so the answer is not
                // missed; a 2-second receive timeout throws and marks the read as failed.
                socket = new DatagramSocket(Sys.getServer_port());
                socket.setSoTimeout(2000);

                DatagramPacket p = new DatagramPacket(s.getBytes(), s.length(), Sys.getSend_ip(), Sys.getSend_port());
                ds.send(p);

                socket.receive(packet);
                // The first 18 characters of the reply are dropped and the rest goes through
                // Sys.convMsg; a reply shorter than 18 characters throws and fails the read.
                wifi_nazwa = new String(lmessage, 0, packet.getLength()).substring(18);
                wifi_nazwa = Sys.convMsg(wifi_nazwa);

                s=mac+typ+"97=";
                DatagramPacket p1 = new DatagramPacket(s.getBytes(), s.length(), Sys.getSend_ip(), Sys.getSend_port());
                ds.send(p1);
                // Reuses the same 512-byte buffer for the second reply, so the password must be
                // decoded before any further receive.
                socket.receive(packet);
                wifi_pass = new String(lmessage, 0, packet.getLength()).substring(18);
                wifi_pass = Sys.convMsg(wifi_pass);

                if(ds!=null)
                    ds.close();
                if(socket!=null){
                    socket.close();
                    socket.disconnect();
                }
            } catch (Exception ex) {
                if(ds!=null)
                    ds.close();
                if(socket!=null){
                    socket.close();
                    socket.disconnect();
                }
                ok=false;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progress.dismiss();
            if(ok){
                // The dialog opens only after both values arrived, prefilled with them.
                openSet2();
            }else{
                Sys.msg2(t, "Odczyt nieudany. Sprawdz czy urządzenie jest w trybie SET oraz czy jesteś podłączony do sieci VIBOO.");
            }
        }
    }

    /**
     * Appends each scanned SSID not already in wifiList; the list is never cleared, so it grows
     * across scans.
     */
    class WifiScanReceiver extends BroadcastReceiver {
        @SuppressLint("UseValueOf")
        public void onReceive(Context c, Intent intent) {
            scanList = mainWifi.getScanResults();
            System.out.println("WifiScanReceiver");
            for(int i = 0; i < scanList.size(); i++){
                if(!wifiList.contains(scanList.get(i).SSID))
                    wifiList.add(scanList.get(i).SSID);
            }
        }}
}
