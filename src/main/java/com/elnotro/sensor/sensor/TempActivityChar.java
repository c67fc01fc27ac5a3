/*
 * Draws one reading type of one device as a line chart. onCreate takes the MAC, the type and a
 * title from the launching intent, then starts ReadDataChar. Its doInBackground queries input_data
 * off the main thread and builds the chart data, and onPostExecute hands that data to the chart on
 * the main thread. mac and typ are set before the task starts, and the task only reads them.
 */
package com.elnotro.sensor.sensor;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class TempActivityChar extends AppCompatActivity {
    private String mac = "";
    private int typ;
    private LineChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_char);
        Sys.setActionBar(getSupportActionBar(), this);

        Intent intent = getIntent();
        mac = intent.getStringExtra("MAC");
        // An intent without a TYP extra charts type 1.
        typ = intent.getIntExtra("TYP", 1);

        TextView txt_nazwa = findViewById(R.id.textView);
        txt_nazwa.setText(intent.getStringExtra("NAZWA"));
        txt_nazwa.setTypeface(Sys.getFont(this));

        chart = findViewById(R.id.chart);
        new ReadDataChar().execute();
    }

    private class ReadDataChar extends AsyncTask<Void,Integer,Void> {
        LineData data;

        @Override
        protected Void doInBackground(Void... params) {
            try{
                PreparedStatement stmt = SqlManager.init().prepareStatement("select data_czas, wartosc_d from input_data " +
                        "where mac=? and typ=? order by data_czas");
                // The query gives up after 3 seconds; the failure lands in the catch, which leaves
                // data null and the chart empty.
                stmt.setQueryTimeout(3);
                stmt.setString(1, mac);
                stmt.setInt(2, typ);
                ArrayList<Entry> values = new ArrayList<Entry>();
                ArrayList<String> labels = new ArrayList<String>();
                ResultSet rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Rows come oldest first, so the x index is the row's position: rows 40, 41,
                    // 42 become entries at x 0, 1 and 2, labelled by their data_czas strings in
                    // the same order.
                    values.add(new Entry(rs.getFloat(2), values.size()));
                    labels.add(rs.getString(1));
                }
                rs.close();
                stmt.close();
                // With no rows, or after an exception, data stays null and onPostExecute leaves
                // the chart untouched.
                if(values.size()>0)
                    data = new LineData(labels, new LineDataSet(values, ""));
            }catch(Exception ex){ ex.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(data!=null)
                chart.setData(data);
        }
    }
}
