package com.kontakt.sdk.android.model;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.core.ContentCategory;
import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.interfaces.model.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Models from JSON and through a Parcel, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class) // models need no app start
public class ModelsTest {
    private static final UUID U1 = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    private static final UUID U2 = UUID.fromString("0b1cd2c4-96b4-4c4e-9c3b-1a2b3c4d5e6f");
    /**
     * This nested device carries one FAR content action of its own.
     */
    private static final String DEVICE = "{'uniqueId':'dev1','major':7,'venue':{'name':'Hall'},"
            + "'contentActions':[{'proximity':'FAR'}]}";
    /**
     * Here 'proximity' is the beacon's proximity UUID, while inside the actions it is a Proximity
     * name.
     */
    private static final String BEACON = "{'id':'U1','proximity':'U2','major':3,'minor':4,'txPower':5,"
            + "'interval':350,'alias':'al','name':'nm','uniqueId':'abc1','actions_count':2,'managerId':'U1',"
            + "'workingMode':'GATEWAY','wifiScanInterval':11,'bleScanDuration':12,'bleScanInterval':13,"
            + "'dataSendInterval':14,'maintenanceStart':'01:00','maintenanceEnd':'02:00','defaultSSIDAuth':'wpa',"
            + "'defaultSSIDName':'net','defaultSSIDCrypt':'aes','wifiScanCount':15,'defaultSSIDKey':'key','venue':{'id':'U2','name':'Hall','description':'d'},"
            + "'contentActions':[{'id':'U1','proximity':'NEAR','content':'http://c','contentType':'image/png',"
            + "'contentLength':9,'contentCategory':'IMAGE','device':" + DEVICE + "}],"
            + "'browserActions':[{'id':'U2','proximity':'FAR','url':'http://b','device':" + DEVICE + "}]}";
    private static final String CLOUD_CONFIG = "{'id':'U1','proximity':'U2','defaultSSIDKey':'k','uniqueId':'cfg1','major':5,'minor':6,"
            + "'txPower':2,'interval':300,'workingMode':'SCANNER','password':'pw','name':'n','wifiScanInterval':30,"
            + "'bleScanDuration':31,'bleScanInterval':32,'dataSendInterval':33,'defaultSSIDName':'s',"
            + "'defaultSSIDAuth':'a','defaultSSIDCrypt':'c'}";
    private static final String COMPANY = "{'id':'U1','name':'K','countryCode':'PL','uniqueId':'co1'}";
    private static final String CONFIG = "{'id':'U1','uniqueId':'cfg2','proximity':'U2','major':1,'minor':2,"
            + "'txPower':3,'interval':350}";

    /**
     * Fixtures use single quotes and the tokens U1 and U2 for the UUIDs. So no fixture may contain
     * a single quote or either token anywhere else.
     */
    private static JSONObject json(String s) throws JSONException {
        return new JSONObject(s.replace('\'', '"').replace("U1", U1.toString()).replace("U2", U2.toString()));
    }

    /** Writes, rewinds and reads back; the read must take exactly what was written. */
    private static <T> T parcel(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            p.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            T copy = creator.createFromParcel(parcel);
            // Nothing may be left unread, which catches a reader that takes fewer fields than were
            // written.
            assertEquals(0, parcel.dataAvail());
            return copy;
        } finally {
            // The parcel is recycled even when the read or the assertion fails.
            parcel.recycle();
        }
    }

    /**
     * This calls every public method of the interface with no arguments; a method that takes
     * parameters would make invoke throw.
     */
    private static void assertSameGetters(Class<?> type, Object a, Object b, String... skip) throws Exception {
        for (Method m : type.getMethods()) {
            if (!Arrays.asList(skip).contains(m.getName())) {
                assertEquals(m.getName(), m.invoke(a), m.invoke(b));
            }
        }
    }

    private static void assertEqualHash(Object a, Object b) {
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void modelsFromJson() throws Exception {
        CloudBeacon beacon = CloudBeacon.from(json(BEACON));
        assertEquals(U1, beacon.getId());
        assertEquals(U2, beacon.getProximityUUID());
        assertEquals(IDevice.DeviceType.CLOUD_BEACON, beacon.getDeviceType());
        assertEquals(ICloudBeacon.WorkingMode.GATEWAY, beacon.getWorkingMode());
        assertEquals("02:00", beacon.getMaintenanceEnd());
        assertEquals(15, beacon.getWifiScanCount());
        assertEquals("key", beacon.getDefaultSSIDKey());
        assertEquals(2, beacon.getActionsCount());
        assertEquals("Hall", beacon.getVenue().getName());
        ContentAction action = beacon.getContentActions().get(0);
        assertEquals("http://c", action.getContentUrl());
        assertEquals(ContentCategory.IMAGE, action.getContentCategory());
        assertEquals(Proximity.NEAR, action.getProximity());
        // The nested device is read as a plain BEACON, unlike the CLOUD_BEACON around it.
        assertEquals(IDevice.DeviceType.BEACON, action.getDevice().getDeviceType());
        assertEquals(7, action.getDevice().getMajor());
        assertEquals("http://b", beacon.getBrowserActions().get(0).getUrl());

        CloudConfig cloudConfig = CloudConfig.from(json(CLOUD_CONFIG));
        assertEquals("cfg1", cloudConfig.getDeviceUniqueId());
        assertEquals(U1, cloudConfig.getId());
        assertEquals("k", cloudConfig.getDefaultSSIDKey());
        assertEquals(U2, cloudConfig.getProximityUUID());
        assertEquals(ICloudBeacon.WorkingMode.SCANNER, cloudConfig.getWorkingMode());
        assertEquals(33, cloudConfig.getDataSendInterval());
        assertEquals("PL", Company.from(json(COMPANY)).getCountryCode());
        assertEquals(350, Config.from(json(CONFIG)).getInterval());

        // The public flag passed in also reaches the actions of the nested device.
        ContentAction publicAction = ContentAction.from(json("{'proximity':'IMMEDIATE','device':" + DEVICE + "}"), true);
        assertTrue(publicAction.isPublic());
        assertTrue(publicAction.getDevice().getContentActions().get(0).isPublic());
    }

    @Test
    public void modelsThroughParcel() throws Exception {
        CloudBeacon beacon = CloudBeacon.from(json(BEACON));
        CloudBeacon beaconCopy = parcel(beacon, CloudBeacon.CREATOR);
        assertSameGetters(ICloudBeacon.class, beacon, beaconCopy);
        assertEquals(beacon.hashCode(), beaconCopy.hashCode());
        assertEquals("d", beaconCopy.getVenue().getDescription());

        CloudConfig cloudConfig = CloudConfig.from(json(CLOUD_CONFIG));
        assertSameGetters(ICloudConfig.class, cloudConfig, parcel(cloudConfig, CloudConfig.CREATOR));
        Company company = Company.from(json(COMPANY));
        assertSameGetters(ICompany.class, company, parcel(company, Company.CREATOR));
        // The database id is not in the JSON, so it is set here to prove it survives the parcel.
        Config config = new Config.Builder().setDatabaseId(8).setDeviceUniqueId("c").setProximityUUID(U2).build();
        Config configCopy = parcel(config, Config.CREATOR);
        assertSameGetters(IConfig.class, config, configCopy);
        assertEquals(8, configCopy.getDatabaseId());
        ContentAction action = beacon.getContentActions().get(0);
        // The device is skipped because, parcelled alone, the action keeps its device but not that
        // device's own actions.
        assertSameGetters(IContentAction.class, action, parcel(action, ContentAction.CREATOR), "getDevice");
    }

    @Test
    public void missingKeysGiveDefaults() throws Exception {
        // Explicit nulls read as defaults; a null working mode becomes NONE.
        CloudBeacon beacon = CloudBeacon.from(json("{'workingMode':null,'venue':null}"));
        assertEquals(ICloudBeacon.WorkingMode.NONE, beacon.getWorkingMode());
        assertEquals(0, beacon.getMajor());
        assertNull(beacon.getProximityUUID());
        assertNull(beacon.getVenue());
        assertTrue(beacon.getContentActions().isEmpty());
        CloudConfig cloudConfig = CloudConfig.from(new JSONObject());
        assertNull(cloudConfig.getProximityUUID());
        // Unlike CloudBeacon, a missing integer here reads as -1 and a missing working mode as
        // null.
        assertEquals(-1, cloudConfig.getMajor());
        assertEquals(-1, cloudConfig.getWifiScanInterval());
        assertNull(cloudConfig.getWorkingMode());
        assertEquals(0, Config.from(new JSONObject()).getTxPower());
        assertNull(Company.from(new JSONObject()).getId());
        ContentAction action = ContentAction.from(json("{'proximity':'FAR'}"), false);
        assertEquals(ContentCategory.UNKNOWN, action.getContentCategory());
        assertNull(action.getDevice());
        assertNull(action.getContentUrl());
    }

    @Test
    public void unknownEnumNameOrMissingProximityThrows() {
        assertThrows(IllegalArgumentException.class, () -> CloudBeacon.from(json("{'workingMode':'SLEEP'}")));
        assertThrows(IllegalArgumentException.class,
                () -> CloudConfig.from(json("{'proximity':'U2','workingMode':'SLEEP'}")));
        assertThrows(IllegalArgumentException.class, () -> ContentAction.from(json("{'proximity':'CLOSE'}"), false));
        assertThrows(IllegalArgumentException.class,
                () -> ContentAction.from(json("{'proximity':'FAR','contentCategory':'GIF'}"), false));
        // A content action without a proximity cannot be read.
        assertThrows(IllegalArgumentException.class, () -> ContentAction.from(json("{}"), false));
    }

    @Test
    public void malformedProximityUuidThrows() {
        assertThrows(IllegalArgumentException.class, () -> CloudBeacon.from(json("{'proximity':'nope'}")));
        assertThrows(IllegalArgumentException.class, () -> CloudConfig.from(json("{'proximity':'nope'}")));
        assertThrows(IllegalArgumentException.class, () -> Config.from(json("{'proximity':'nope'}")));
    }

    @Test
    public void actionsAndDevicesThroughParcelWriteEachOtherOnce() throws Exception {
        ContentAction action = ContentAction.from(json("{'id':'U1','proximity':'NEAR','device':" + DEVICE + "}"), true);
        ContentAction copy = parcel(action, ContentAction.CREATOR);
        assertTrue(copy.isPublic());
        assertEquals("dev1", copy.getDevice().getUniqueId());
        assertEquals("Hall", copy.getDevice().getVenue().getName());
        // The device goes through with the action, but its own actions do not, so the pair is
        // written once.
        assertTrue(copy.getDevice().getContentActions().isEmpty());
        assertNull(parcel(ContentAction.from(json("{'proximity':'NEAR'}"), false), ContentAction.CREATOR).getDevice());

        CloudBeacon beacon = CloudBeacon.from(json(BEACON));
        CloudBeacon beaconCopy = parcel(beacon, CloudBeacon.CREATOR);
        // Through a beacon, its actions come back equal but without devices, since action equality
        // ignores the device.
        assertEquals(beacon.getContentActions(), beaconCopy.getContentActions());
        assertNull(beaconCopy.getContentActions().get(0).getDevice());
        assertEquals("http://b", beaconCopy.getBrowserActions().get(0).getUrl());
        assertNull(beaconCopy.getBrowserActions().get(0).getDevice());
        BrowserAction browserAction = beacon.getBrowserActions().get(0);
        // Parcelled on its own, a browser action does keep its device.
        assertEquals("dev1", parcel(browserAction, BrowserAction.CREATOR).getDevice().getUniqueId());
    }

    @Test
    public void equalObjectsHashAlike() {
        // Company equality ignores name and country code.
        assertEqualHash(new Company.Builder().setId(U1).setUniqueId("co").setName("A").setCountryCode("PL").build(),
                new Company.Builder().setId(U1).setUniqueId("co").setName("B").setCountryCode("DE").build());
        // Config equality ignores major and id, and CloudConfig equality ignores name and minor.
        assertEqualHash(new Config.Builder().setDeviceUniqueId("u").setMajor(1).build(),
                new Config.Builder().setDeviceUniqueId("u").setMajor(2).setId(U1).build());
        assertEqualHash(new CloudConfig.Builder().setDeviceUniqueId("u").setName("a").build(),
                new CloudConfig.Builder().setDeviceUniqueId("u").setName("b").setMinor(9).build());
        ContentAction.Builder action = new ContentAction.Builder().setId(U1).setContentLength(1)
                .setContentUrl("http://c").setContentType("text/plain");
        // Action equality ignores proximity, the public flag and the device.
        assertEqualHash(action.build(), action.setProximity(Proximity.FAR).setPublic(true)
                .setDevice(new CloudBeacon.Builder().build()).build());
    }

    @Test
    public void modelsMissingIdentityKeysAreNotEqualToFullOnes() throws Exception {
        // A model read without its identity keys must not equal one that has them.
        assertNotEquals(Company.from(json(COMPANY)), Company.from(new JSONObject()));
        assertNotEquals(Config.from(new JSONObject()), Config.from(json(CONFIG)));
        assertNotEquals(ContentAction.from(json("{'id':'U1','proximity':'NEAR','content':'http://c','contentType':'t'}"),
                false), ContentAction.from(json("{'proximity':'NEAR'}"), false));
    }
}
