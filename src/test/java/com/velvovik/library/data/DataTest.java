/*
 * Checks the parsing of server responses, given as Bundles with an int "code" and a string
 * "response", and checks that several Parcelables survive being written to and read back from a
 * Parcel. Bodies that are not JSON objects, and bundles without a body, give null. Error fields
 * are read for a 403 but not for a 200 with the same body. roundTrip writes a value, rewinds,
 * reads a copy and fails if any bytes are left unread, which catches a reader that skips a field
 * the writer wrote.
 */
package com.velvovik.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.DeviceListData2;
import com.velvovik.cloud.data.Dialog2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server responses and the Parcelables passed between screens. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Builds the Bundle shape that ResponseData, DeviceListData and DeviceListData2 all read: the
     * HTTP code plus the raw body text.
     */
    private static Bundle response(int code, String body) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("response", body);
        return bundle;
    }

    @Test
    public void aResponseThatIsNoJsonObjectGivesNull() {
        assertNull(ResponseData.create(response(200, "[1, 2]")));
        assertNull(ResponseData.create(response(502, "<html>Bad gateway</html>")));
        // An empty Bundle has neither code nor body and must also give null rather than throw.
        assertNull(ResponseData.create(new Bundle()));
    }

    @Test
    public void onlyAFailedResponseCarriesItsErrorCodeAndMessage() {
        String body = "{\"error_code\": 40301, \"error_msg\": \"no access\"}";
        ResponseData failed = ResponseData.create(response(403, body));
        assertEquals(403, failed.getCode());
        assertEquals(40301, failed.getErrorCode());
        assertEquals("no access", failed.getErrorMsg());

        ResponseData ok = ResponseData.create(response(200, body));
        assertEquals(200, ok.getCode());
        // The same body under 200 gives 0 and null, so only a failed response reads its error code
        // and message.
        assertEquals(0, ok.getErrorCode());
        assertNull(ok.getErrorMsg());
    }

    @Test
    public void aDeviceListAnswerWithNoDevicesGivesAnEmptyList() {
        // Bodies without any device list give empty lists, not null, so callers can iterate over
        // them directly.
        assertTrue(DeviceListData.create(response(200, "{}")).getList().isEmpty());
        assertTrue(DeviceListData2.parse(response(200, "{}")).getDevices().isEmpty());
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end; without rewinding, createFromParcel would
            // read past the data.
            parcel.setDataPosition(0);
            T copy = creator.createFromParcel(parcel);
            // A nonzero count means createFromParcel read fewer bytes than writeToParcel wrote,
            // which would shift any value stored after this one.
            assertEquals("bytes left unread", 0, parcel.dataAvail());
            return copy;
        } finally {
            // recycle runs in finally, so the Parcel is released even when an assertion fails.
            parcel.recycle();
        }
    }

    @Test
    public void eachMountPermissionComesBackFromTheParcelAsTheOneItWas() {
        // Each permission name is round-tripped on its own and then all together; passing the name
        // as the message shows which permission came back different.
        String[] names = {"file_upload", "ent_group", "ent_org", "ent_member", "org_delete", "org_member",
                "org_upgrade", "org_admin", "org_quit", "file_read", "file_write", "file_preview", "file_delete",
                "file_recycle", "file_delete_com", "file_history", "file_discuss", "file_link"};
        for (String name : names) {
            MountPropertyData one = MountPropertyData.fromPermissions(name);
            assertEquals(name, one, roundTrip(one, MountPropertyData.CREATOR));
        }
        MountPropertyData all = MountPropertyData.fromPermissions(names);
        assertEquals(all, roundTrip(all, MountPropertyData.CREATOR));
    }

    @Test
    public void aRemindComesBackFromTheParcelWithNameAndType() throws Exception {
        RemindData remind = RemindData.fromJson(new JSONObject("{\"member_name\": \"Ann Lee\"}"));
        // remindType is set after fromJson, so the copy proves the parcel carries a field that the
        // JSON never set.
        remind.remindType = 3;
        RemindData copy = roundTrip(remind, RemindData.CREATOR);
        assertEquals("Ann Lee", copy.memberName);
        assertEquals(3, copy.remindType);
    }

    @Test
    public void aPinnedMutedChatStaysPinnedAndMutedAfterTheParcel() {
        Dialog2 dialog = new Dialog2();
        // "top" and "not_disturb" both set to 1 make the chat pinned and muted; the copy must keep
        // both flags after the parcel.
        dialog.setSettingsJson("{\"top\": 1, \"not_disturb\": 1}");
        Dialog2 copy = roundTrip(dialog, Dialog2.CREATOR);
        assertTrue("pinned", copy.isTop());
        assertTrue("muted", copy.isMuted());
    }
}
