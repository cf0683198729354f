/*
 * Tests the collectors that fill the ad request cards from Robolectric's shadow system services,
 * shared preferences and settings, which each test prepares first. The tcfConsent helper writes
 * IAB TCF keys into the app's default preferences file. Tests then compare results with purpose 1
 * refused and with no consent data at all. With purpose 1 refused, installed apps, Wi-Fi,
 * location, gender and the cell list are expected to be null while ungated fields stay filled.
 * Other tests check the hashes, the location permission and precise-location opt-in, and how the
 * telephony card splits the operator code and keeps registered cells only.
 */
package com.jalteren.meudorama.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.wortise.ads.api.submodels.UserLocation;
import com.wortise.ads.cellular.CellType;
import com.wortise.ads.network.models.CellNetworkType;

import data.collect.AppInfoCollector;
import data.collect.DeviceInfoCollector;
import data.collect.HashCalculator;
import data.collect.IdentifierCollector;
import data.collect.InstalledAppsCollector;
import data.collect.LocationCollector;
import data.collect.NetworkInfoCollector;
import data.collect.TelephonyCollector;
import data.collect.UserInfoCollector;
import data.collect.WifiInfoCollector;
import data.models.AppInfo;
import data.models.CellData;
import data.models.DeviceInfo;
import data.models.InstalledAppData;
import data.models.TelephonyData;
import data.models.UserInfoData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and shadow state written in
     * one test do not leak into the next.
     */
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Stores an IAB TCF consent the way a CMP does: GDPR applies, with purpose 1 and special feature 1 as given. */
    private void tcfConsent(boolean purposeOne, boolean preciseLocation) {
        // Per the TCF standard, position n of IABTCF_PurposeConsents is purpose n, so "0111"
        // refuses purpose 1 and "1111" grants it; the one-character special features string is
        // feature 1, precise location. commit() writes synchronously, so the next collector call
        // already reads these values.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", purposeOne ? "1111" : "0111")
                .putString("IABTCF_SpecialFeaturesOptIns", preciseLocation ? "1" : "0")
                .commit();
    }

    @Test
    public void appDeviceAndNetworkCardsComeFromTheDevice() {
        // The data state set here is what the app card's data source must report back.
        shadowOf(context.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);

        AppInfo app = AppInfoCollector.INSTANCE.collect(context);
        assertEquals("com.jalteren.meudorama", app.getBundle());
        assertEquals("1.0", app.getVersionName());
        assertEquals(Long.valueOf(1), app.getVersionCode());
        assertEquals(Integer.valueOf(TelephonyManager.DATA_CONNECTED), app.getDataSource().getState());

        DeviceInfo device = DeviceInfoCollector.INSTANCE.collect(context);
        assertEquals(Build.MODEL, device.getModelId());
        assertEquals(Build.VERSION.SDK_INT, device.getOsVersionNumber());
        // Width is compared with the display metrics rather than a fixed number, so the check
        // holds whatever screen Robolectric configures.
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, device.getScreenResolution().getWidth());
        assertEquals(Locale.getDefault().getLanguage(), device.getIsoLanguage());

        assertTrue(NetworkInfoCollector.INSTANCE.collect(context).isConnected());
    }

    @Test
    public void hashesAreHexMd5AndSha1() {
        // Expected digests of "abc" in lowercase hex with no separators: 32 characters for MD5, 40
        // for SHA-1.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashCalculator.INSTANCE.hash("abc").getMd5());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashCalculator.INSTANCE.hash("abc").getSha1());
        // A null input gives no hash object at all, and an empty list gives null rather than an
        // empty list.
        assertNull(HashCalculator.INSTANCE.hash(null));
        assertNull(HashCalculator.INSTANCE.hashAll(Collections.emptyList()));
    }

    @Test
    public void withoutConsentTheGatedCardsAreLeftOut() {
        // Purpose 1 is refused while precise location is opted in, so the location opt-in alone
        // must not let the gated cards through.
        tcfConsent(false, true);
        // A user id and a gender are both stored so the test can tell a dropped field from an
        // unset one: the id still comes through, the gender does not.
        context.getSharedPreferences("wortise_ad_settings", Context.MODE_PRIVATE).edit().putString("user_id", "u1").commit();
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit().putString("gender", "f").commit();
        // An operator name and a registered LTE cell are present, so the null cell list cannot
        // come from missing data, while the operator name is still expected.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator");
        shadowOf(context.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).build()));

        assertNull(InstalledAppsCollector.INSTANCE.collect(context));
        assertNull(WifiInfoCollector.INSTANCE.collect(context));
        // Even a location passed in directly is expected to be dropped.
        assertNull(LocationCollector.INSTANCE.collect(context, new Location(LocationManager.GPS_PROVIDER), false));
        UserInfoData user = UserInfoCollector.INSTANCE.collect(context);
        assertNull(user.getGender());
        assertEquals("u1", user.getId());
        TelephonyData telephony = TelephonyCollector.INSTANCE.collect(context);
        assertNull(telephony.getCells());
        assertEquals("Operator", telephony.getNetworkOperatorName());
    }

    @Test
    public void withConsentAppsUserAndWifiCardsAreFilled() {
        // Two packages are installed: a game with no flags and one flagged FLAG_SYSTEM; the
        // collector must list the first with category GAME and leave out the second.
        PackageInfo userApp = new PackageInfo();
        userApp.packageName = "com.example.game";
        userApp.applicationInfo = new ApplicationInfo();
        userApp.applicationInfo.packageName = userApp.packageName;
        userApp.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        PackageInfo systemApp = new PackageInfo();
        systemApp.packageName = "com.example.system";
        systemApp.applicationInfo = new ApplicationInfo();
        systemApp.applicationInfo.packageName = systemApp.packageName;
        systemApp.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(userApp);
        shadowOf(context.getPackageManager()).installPackage(systemApp);
        // Two addresses in the string set must give two hashed e-mails.
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putStringSet("email", new HashSet<>(Arrays.asList("a@b.c", "d@e.f"))).commit();
        // No TCF keys are stored in this test, yet every card is expected to be filled, so missing
        // consent data does not block them.
        Settings.Secure.putString(context.getContentResolver(), "advertising_id", "ad-id");
        // The Wi-Fi data reaches the collectors through the active network's capabilities: Wi-Fi
        // transport plus this WifiInfo as transport info; its SSID and frequency must come back in
        // the cards.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setFrequency(5180);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(wifi);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Both the Wi-Fi and the identifier cards read the same active network set up above.
        List<InstalledAppData> apps = InstalledAppsCollector.INSTANCE.collect(context);
        assertTrue(apps.stream().anyMatch(app -> app.getBundle().equals("com.example.game")
                && app.getCategory() == com.wortise.ads.api.submodels.UserAppCategory.GAME));
        assertTrue(apps.stream().noneMatch(app -> app.getBundle().equals("com.example.system")));
        assertEquals(2, UserInfoCollector.INSTANCE.collect(context).getHashedEmail().size());
        assertEquals(Integer.valueOf(5180), WifiInfoCollector.INSTANCE.collect(context).getFrequency());
        assertEquals("ad-id", IdentifierCollector.INSTANCE.collect(context).getAdvertisingId());
        // Only containment is checked, so any wrapping the SSID gets on the way is accepted.
        assertTrue(IdentifierCollector.INSTANCE.collect(context).getWifiInfo().getSsid().contains("home"));
    }

    @Test
    public void locationNeedsPermissionAndPreciseLocationConsent() {
        // A last known GPS fix exists, but without the fine location permission the collector must
        // still return null.
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(-23.5);
        last.setLongitude(-46.6);
        last.setTime(1000);
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        assertNull(LocationCollector.INSTANCE.collect(context, null, false));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With null as the location argument the collector falls back to the last known fix:
        // latitude -23.5 and the 1000 ms time come from it.
        UserLocation location = LocationCollector.INSTANCE.collect(context, null, false);
        assertEquals(-23.5, location.getLatitude(), 0);
        assertEquals(1000, location.getDate().getTime());

        // Purpose 1 granted but precise location refused, so even a passed-in location is dropped
        // although the permission is held.
        tcfConsent(true, false);
        assertNull(LocationCollector.INSTANCE.collect(context, last, false));
    }

    @Test
    public void telephonyCardSplitsTheOperatorAndReadsRegisteredCells() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // The operator code 310260 is expected to split into a three-digit MCC, 310, and the rest,
        // 260, as MNC.
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The registered cell carries connection status, identity and signal values that must each
        // map into the cell card, e.g. PRIMARY_SERVING into the SDK's CellConnection.
        CellInfo registered = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(42).setMcc("310").setMnc("260").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssnr(12).build())
                .build();
        // The unregistered neighbour must be dropped, so the cell list ends up with one entry.
        CellInfo neighbour = CellInfoLteBuilder.newBuilder().setRegistered(false).build();
        shadowOf(telephony).setAllCellInfo(Arrays.asList(registered, neighbour));

        TelephonyData data = TelephonyCollector.INSTANCE.collect(context);
        assertEquals("310", data.getMcc());
        assertEquals("260", data.getMnc());
        assertEquals(CellNetworkType.LTE, data.getNetworkType());
        assertEquals(1, data.getCells().size());
        CellData cell = data.getCells().get(0);
        assertEquals(CellType.LTE, cell.getType());
        assertEquals(com.wortise.ads.cellular.CellConnection.PRIMARY_SERVING, cell.getConnection());
        // Identity values are keyed by field name, so ci 42 from the builder is read back under
        // "ci".
        assertEquals(42, cell.getIdentity().getValues().get("ci"));
        assertEquals(Integer.valueOf(-90), cell.getSignalStrength().getRsrp());
        assertEquals(Integer.valueOf(12), cell.getSignalStrength().getRssnr());
    }
}
