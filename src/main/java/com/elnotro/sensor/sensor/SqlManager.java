/*
 * Looks up the password stored for a sensor MAC in a PostgreSQL table on a background thread.
 * getPassFromMac puts the query and the MAC to bind into a new task and starts it. doInBackground
 * gets the shared static connection from init, reads the first row's haslo column into out and
 * closes the result set, statement and connection. Callers read out from the returned task once it
 * has finished. It stays empty if no row matches or any step fails.
 */
package com.elnotro.sensor.sensor;

import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class SqlManager extends AsyncTask<Void, Integer, Void>{
    private static final String DB_DRIVER = "org.postgresql.Driver";
    private static Connection conn;
    private String query="";
    // value bound to the query parameter
    private String queryMac="";
    private Statement stmt = null;
    String out = "";

    /**
     * Connects only when the shared connection is null or closed, with a three-second login
     * timeout. Any failure is swallowed and the previous value, possibly null, is returned, so
     * prepareStatement in doInBackground then throws into its catch.
     */
    public static Connection init() {
        try {
            if (conn == null || conn.isClosed()) {
                Class.forName(DB_DRIVER);
                String url = System.getProperty("sensor.db.url", "jdbc:postgresql://203.0.113.10:5432/sensors");
                DriverManager.setLoginTimeout(3);
                conn = DriverManager.getConnection(url, "postgres", "<DB_PASSWORD>");
            }
        }
        catch(Exception e) {}
        return conn;
    }

    public static SqlManager getPassFromMac(String mac) {
        SqlManager m = new SqlManager();
        m.query = "SELECT haslo FROM sensor where mac=?";
        m.queryMac = mac;
        // execute hands the work to a background thread and returns at once, so out is still empty
        // when this method returns.
        m.execute();
        return m;
    }



    @Override
    protected Void doInBackground(Void... params) {
        try {
            Connection conn = init();
            PreparedStatement stmt = conn.prepareStatement(query);
            stmt.setString(1, queryMac);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()) {
                out = rs.getString("haslo");
            }
            rs.close();
            stmt.close();
            conn.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result){}



}
