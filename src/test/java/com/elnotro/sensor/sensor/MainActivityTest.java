/*
 * Tests the device list on the main screen through App. With empty tables, each test starts with
 * only the demo sensor in the list and the preferences. The tests then add, pair, delete or
 * refresh devices through the menus and dialogs, and check the rows, toasts and SharedPreferences.
 * Adding checks the MAC and password against the sensor table, while pairing asks DeviceStandIn.
 */
package com.elnotro.sensor.sensor;

import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The demo row's texts joined as App.texts joins them: name, type, and MAC with colons.
     */
    private static final String DEMO = "Czujnik demo | Czujnik temperatury | 5C:CF:7F:B9:C3:56";
    @Rule
    public final App app = new App();

    private List<String> rows() {
        return App.texts(app.top().findViewById(R.id.listView));
    }

    private SharedPreferences pref() {
        // The app's preferences, read through the top screen; mode 0 is private.
        return app.top().getSharedPreferences("com.elnotro.sensor", 0);
    }

    /**
     * Adds through the menu's dialog, with the MAC in the first field and the password in the
     * second.
     */
    private void add(String mac, String pass) {
        app.menu("Dodaj urządzenie");
        app.type(1, mac);
        app.type(2, pass);
        app.tap("OK");
    }

    @Test
    public void firstRunStoresAndListsTheDemoSensor() {
        app.start();
        assertEquals(Collections.singletonList("[" + DEMO + "]"), rows());
        // The device list is a string set of MACs without colons.
        assertTrue(pref().getStringSet("LIST_DEVICE", null).contains("5CCF7FB9C356"));
        ImageView icon = app.top().findViewById(R.id.listView).findViewById(R.id.icon);
        assertEquals(R.drawable.icon_temp_hum2, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theNewestTemperatureShowsAndSwipeReadsItAgain() throws Exception {
        App.reading("5CCF7FB9C356", 1, 19.0, 5);
        App.reading("5CCF7FB9C356", 1, 21.57, 1);
        App.reading("5CCF7FB9C356", 2, 40, 0);
        app.start();
        // The newest type 1 reading wins: 21.57 from one minute ago shows as 21.5°C, cut rather
        // than rounded, and the humidity reading does not appear in the row.
        assertEquals(Collections.singletonList("[" + DEMO + " | 21.5°C]"), rows());
        App.reading("5CCF7FB9C356", 1, 23.0, 0);
        app.swipe();
        assertEquals(Collections.singletonList("[" + DEMO + " | 23.0°C]"), rows());
        // A swipe that cannot reach the database must still stop the spinner.
        app.withoutDatabase(app::swipe);
        assertFalse(app.refreshing());
    }

    @Test
    public void aReadingOlderThanTenMinutesShowsDashes() throws Exception {
        App.reading("5CCF7FB9C356", 1, 21.5, 11);
        app.start();
        assertEquals(Collections.singletonList("[" + DEMO + " | ---°C]"), rows());
    }

    @Test
    public void addingByMacAndPasswordStoresTheDeviceAndOpensItsSettings() throws Exception {
        App.sql("insert into sensor (mac, haslo, typ) values (?, ?, ?)", "5C:CF:7F:00:00:03", "haslo3", 1);
        app.start();
        // A lower-case MAC without colons matches the stored 5C:CF:7F:00:00:03, and the type is
        // stored under the upper-case MAC plus _TYP.
        add("5ccf7f000003", "haslo3");
        assertEquals(TempActivity.class, app.top().getClass());
        assertTrue(App.texts(app.window()).contains("Ustawienia urządzenia"));
        assertEquals("001", pref().getString("5CCF7F000003_TYP", ""));
        // The first back closes the settings dialog and the second closes the device screen.
        app.back();
        app.back();
        assertTrue(rows().contains("[Nowy czujnik | Czujnik temperatury | 5C:CF:7F:00:00:03]"));
    }

    @Test
    public void addingIsRefusedForAWrongPasswordAndForADeviceOnTheList() throws Exception {
        // Two rows in one insert take six parameters in order; the second row is the demo sensor,
        // which is already on the list.
        App.sql("insert into sensor (mac, haslo, typ) values (?, ?, ?), (?, ?, ?)",
                "5C:CF:7F:00:00:03", "haslo3", 1, "5C:CF:7F:B9:C3:56", "a", 1);
        app.start();
        add("5C:CF:7F:00:00:03", "zle");
        assertEquals("Błędny adres MAC lub hasło.", ShadowToast.getTextOfLatestToast());
        add("5C:CF:7F:B9:C3:56", "a");
        assertEquals("Urządzenie jest już dodane.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, app.top().getClass());
        assertEquals(1, rows().size());
    }

    @Test
    public void searchListsTheDevicesAndPairsOneWithItsPassword() throws Exception {
        // Two devices answer the search, each given as MAC:TYPE:PASSWORD.
        app.devices("5CCF7F1A2B3C:001:czujnik1", "5CCF7F4D5E6F:002:rgbw1");
        app.start();
        app.menu("Szukaj urządzeń");
        assertTrue(App.texts(app.window()).containsAll(Arrays.asList("[5C:CF:7F:1A:2B:3C]", "[5C:CF:7F:4D:5E:6F]")));
        app.tap("5C:CF:7F:4D:5E:6F");
        app.type(1, "rgbw1");
        app.tap("OK");
        assertTrue(rows().contains("[Nowy sterownik | Sterownik RGBW | 5C:CF:7F:4D:5E:6F]"));
        assertEquals("002", pref().getString("5CCF7F4D5E6F_TYP", ""));
    }

    @Test
    public void pairingIsRefusedForAWrongPasswordAndWhenTheDeviceDoesNotAnswer() throws Exception {
        app.devices("5CCF7F1A2B3C:001:czujnik1");
        app.start();
        app.menu("Szukaj urządzeń");
        app.tap("5C:CF:7F:1A:2B:3C");
        app.type(1, "zle");
        app.tap("OK");
        assertEquals("Błędne hasło.", ShadowToast.getTextOfLatestToast());
        app.menu("Szukaj urządzeń");
        // Closed before the tap, so nothing answers the pairing; a device that does not answer
        // gets the same toast as a wrong password, which makes two toasts.
        app.devices.close();
        app.tap("5C:CF:7F:1A:2B:3C");
        app.tap("OK");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Błędne hasło.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
    }

    @Test
    public void thePasswordLookupHandsBackThePasswordOfTheMac() throws Exception {
        App.sql("insert into sensor (mac, haslo, typ) values (?, ?, ?)", "5C:CF:7F:00:00:03", "haslo3", 1);
        app.start();
        // The lookup fills out in a background task, so settle must run before out is read.
        SqlManager lookup = SqlManager.getPassFromMac("5C:CF:7F:00:00:03");
        app.settle();
        assertEquals("haslo3", lookup.out);
    }

    @Test
    public void searchWithNoDeviceAnsweringSaysSo() throws Exception {
        app.start();
        app.menu("Szukaj urządzeń");
        assertTrue(App.texts(app.window()).get(1).startsWith("Nie znaleziono nowych urządzeń."));
    }

    @Test
    public void deleteRemovesTheDeviceFromTheListAndThePreferences() {
        app.start();
        app.menu("Usuń urządzenie");
        app.tap("Czujnik demo");
        app.tap("OK");
        assertEquals(Collections.emptyList(), rows());
        // Deleting removes the MAC from the set and also removes the device's own keys, such as
        // MAC_NAZWA.
        assertFalse(pref().getStringSet("LIST_DEVICE", null).contains("5CCF7FB9C356"));
        assertFalse(pref().contains("5CCF7FB9C356_NAZWA"));
        assertEquals("Usunięto urządzenie", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsTheAppNameAndVersion() {
        app.start();
        app.menu("Informacje");
        assertTrue(App.texts(app.window()).contains("Sensor\n\nWersja: 1.0\nwww.vendor.example\n"));
    }

    @Test
    public void tappingARowOpensTheDeviceScreen() {
        app.start();
        app.tap("Czujnik demo");
        assertEquals(TempActivity.class, app.top().getClass());
        assertTrue(App.texts(app.window()).containsAll(Arrays.asList(
                "Czujnik demo", "Lokalizacja: demo-office.example", "MAC: 5C:CF:7F:B9:C3:56")));
    }
}
