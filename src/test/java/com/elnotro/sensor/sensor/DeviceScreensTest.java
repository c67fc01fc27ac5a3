/*
 * Tests the sensor, chart and RGBW screens through App, which empties input_data and sensor before
 * each test. Most tests put readings for the demo sensor into the database, open it from the main
 * list, and check the texts, toasts and chart entries shown. The WiFi tests also start
 * DeviceStandIn with the demo MAC and a network, and then poll it for what the app sent.
 */
package com.elnotro.sensor.sensor;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.animation.ScaleAnimation;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * The demo sensor's MAC as input_data stores it, without colons.
     */
    private static final String DEMO = "5CCF7FB9C356";
    @Rule
    public final App app = new App();

    private List<String> texts() {
        return App.texts(app.window());
    }

    private void demoReadings(int minutesAgo) throws Exception {
        for (int i = 0; i < 3; i++) {
            // i = 0..2 puts 20, 21 and 22 at minutesAgo + 2, + 1 and + 0, so the newest reading of
            // each type ends in 2: 22.0°C, 42% and 1012.0hPa.
            App.reading(DEMO, 1, 20.0 + i, minutesAgo + 2 - i);
            App.reading(DEMO, 2, 40 + i, minutesAgo + 2 - i);
            App.reading(DEMO, 4, 1010.0 + i, minutesAgo + 2 - i);
        }
    }

    /**
     * Reads the y values of the only data set of the chart with this id on the top screen.
     */
    private List<Float> chart(int id) {
        List<Float> values = new ArrayList<>();
        for (Entry e : ((LineChart) app.top().findViewById(id)).getData().getDataSet().getEntries()) values.add(e.getVal());
        return values;
    }

    private void openDemo() {
        app.start();
        app.tap("Czujnik demo");
    }

    private void openDemoWithDevice(String network, String pass) throws Exception {
        // The spec gives type 001, device password a, and the network and network password that
        // the device reports.
        app.devices(DEMO + ":001:a:" + network + ":" + pass);
        openDemo();
    }

    private void waitForNetwork(String network) throws Exception {
        // The device takes the new settings on another thread, so the test polls up to 50 times at
        // 100 ms, about 5 seconds, before asserting.
        for (int i = 0; i < 50 && !app.devices.devices.get(0).network.equals(network); i++) Thread.sleep(100);
        assertEquals(network, app.devices.devices.get(0).network);
    }

    @Test
    public void sensorScreenShowsTheCurrentValuesWithChartsAndTheMenuReadsAgain() throws Exception {
        demoReadings(0);
        // Ten more temperatures at 10.0, from 3 to 12 minutes ago, make 13 in all; the chart is
        // expected to hold 12, ending 10, 20, 21, 22 from oldest to newest.
        for (int i = 3; i < 13; i++) App.reading(DEMO, 1, 10.0, i);
        openDemo();
        assertTrue(texts().containsAll(Arrays.asList("22.0°C", " 42%", " 1012.0hPa")));
        List<Float> temps = chart(R.id.chart_tmp);
        assertEquals(12, temps.size());
        assertEquals(Arrays.asList(10f, 20f, 21f, 22f), temps.subList(8, 12));
        assertEquals(Arrays.asList(1010f, 1011f, 1012f), chart(R.id.chart_pres));
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.chart_hum).getVisibility());
        // A reading added after the screen opened shows only once the menu reads again.
        App.reading(DEMO, 1, 23.4, 0);
        app.menu("Odśwież");
        assertTrue(texts().contains("23.4°C"));
    }

    @Test
    public void readingsOlderThanTenMinutesShowDashesAndNoCharts() throws Exception {
        // The newest readings are 11 minutes old, past the ten-minute limit.
        demoReadings(11);
        openDemo();
        assertTrue(texts().containsAll(Arrays.asList("---°C", "---%", "---hPa")));
        assertEquals("Brak odczytu z urządzenia.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, app.top().findViewById(R.id.chart_tmp).getVisibility());
    }

    @Test
    public void noDatabaseSaysSo() throws Exception {
        // The whole opening runs against the unreachable database, so the screen's read fails.
        app.withoutDatabase(this::openDemo);
        assertTrue(ShadowToast.showedToast("Błąd odczytu danych."));
        assertTrue(texts().contains("---°C"));
    }

    @Test
    public void settingsAreSavedAndShown() {
        openDemo();
        app.menu("Ustawienia urządzenia");
        app.type(1, "Salon");
        app.type(2, "Parter");
        app.tap("OK");
        assertTrue(texts().containsAll(Arrays.asList("Salon", "Lokalizacja: Parter")));
        ArrayList<View> shown = new ArrayList<>();
        app.window().findViewsWithText(shown, "Salon", View.FIND_VIEWS_WITH_TEXT);
        // Two views show Salon after saving, and each must be shown and have a width.
        assertEquals(2, shown.size());
        for (View v : shown) assertTrue(v.isShown() && v.getWidth() > 0);
        assertEquals("Zapis OK.", ShadowToast.getTextOfLatestToast());
        app.menu("Wstecz");
        assertEquals(MainActivity.class, app.top().getClass());
        // Back on the list, the row carries the new name.
        assertTrue(texts().contains("[Salon | Czujnik temperatury | 5C:CF:7F:B9:C3:56]"));
    }

    @Test
    public void wifiSettingsAreReadFromTheDeviceAndSentBack() throws Exception {
        openDemoWithDevice("Dom", "haslo1");
        app.menu("Ustawienia WiFi");
        assertTrue(texts().containsAll(Arrays.asList("Dom", "haslo1")));
        app.type(1, "Biuro");
        app.type(2, "haslo2");
        app.tap("OK");
        waitForNetwork("Biuro");
        // The password sent with the network reached the device as well.
        assertEquals("haslo2", app.devices.devices.get(0).networkPass);
    }

    @Test
    public void wifiSettingsOfferTheNetworksThePhoneFound() throws Exception {
        openDemoWithDevice("Dom", "haslo1");
        ScanResult found = new ScanResult();
        found.SSID = "Sasiad";
        WifiManager wifi = (WifiManager) app.top().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The phone's scan results are faked and announced, and settle lets the app's receiver
        // take them before the dialog opens.
        shadowOf(wifi).setScanResults(Collections.singletonList(found));
        app.top().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.settle();
        app.menu("Ustawienia WiFi");
        // The scanned network and the device's current one both appear as rows.
        assertTrue(texts().containsAll(Arrays.asList("[Sasiad]", "[Dom]")));
        app.tap("Sasiad");
        app.tap("OK");
        waitForNetwork("Sasiad");
    }

    @Test
    public void wifiSettingsWithNoDeviceAnsweringSaySo() {
        openDemo();
        app.menu("Ustawienia WiFi");
        // With no device answering, the dialog's second text reports a failed read.
        assertTrue(texts().get(1).startsWith("Odczyt nieudany."));
    }

    @Test
    public void chartScreenShowsTheTypeThatWasTapped() throws Exception {
        demoReadings(0);
        openDemo();
        // Tapping the humidity value opens the chart of type 2, whose readings are 40 to 42.
        app.tap(" 42%");
        assertEquals(TempActivityChar.class, app.top().getClass());
        assertTrue(texts().contains("Czujnik demo"));
        assertEquals(Arrays.asList(40f, 41f, 42f), chart(R.id.chart));
        // One x label per reading.
        assertEquals(3, ((LineChart) app.top().findViewById(R.id.chart)).getData().getXVals().size());
        app.back();
        // The chart menu opens type 1, the temperatures.
        app.menu("Wykres");
        assertEquals(Arrays.asList(20f, 21f, 22f), chart(R.id.chart));
    }

    @Test
    public void sensorScreenMenuShowsInfoAndGoesBack() {
        openDemo();
        app.menu("Informacje");
        assertTrue(texts().contains("Sensor\n\nWersja: 1.0\nwww.vendor.example\n"));
        app.back();
        app.menu("Wstecz");
        assertEquals(MainActivity.class, app.top().getClass());
    }

    @Test
    public void rgbwScreenShowsTheDeviceAndItsSlidersLabels() throws Exception {
        // Adding succeeds only for a MAC and password found in the sensor table; type 2 leads to
        // RgbwActivity.
        App.sql("insert into sensor (mac, haslo, typ) values (?, ?, ?)", "5C:CF:7F:00:00:02", "haslo2", 2);
        app.start();
        app.menu("Dodaj urządzenie");
        app.type(1, "5C:CF:7F:00:00:02");
        app.type(2, "haslo2");
        app.tap("OK");
        app.back();
        app.tap("Nowy sterownik");
        assertEquals(RgbwActivity.class, app.top().getClass());
        assertTrue(texts().containsAll(Arrays.asList("Nowy sterownik", "MAC: 5C:CF:7F:00:00:02", "Jasność: 50%", "Biały: 50%")));
        assertTrue(app.top().findViewById(R.id.picker) instanceof ColorPicker);
        // The first slider sets Jasność and the second sets Biały, as the labels checked below
        // show.
        app.slide(1, 80);
        app.slide(2, 30);
        assertTrue(texts().containsAll(Arrays.asList("Jasność: 80%", "Biały: 30%")));
        ArrayList<View> button = new ArrayList<>();
        app.window().findViewsWithText(button, "Włącz", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        // A click starts a ScaleAnimation on the button.
        assertTrue(button.get(0).getAnimation() instanceof ScaleAnimation);
    }
}
