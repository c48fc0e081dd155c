package org.chromium.userlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLogTest {
    private static List<JSONObject> records(Context context, String scope) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        File file = new File(context.getFilesDir(), UserLog.LOG_FILE_NAME);
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                JSONObject record = new JSONObject(line);
                if (record.getString("Scope").equals(scope)) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    @Test
    public void messagesAreStoredWithTheDeviceFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new UserLog(context, "TV-A", 0, "uuid-1", "2.0.1.1");

        UserLog.packUserLogMessage(UserLog.USER_ACTION_BROWSE_WEB, 2.5f, "scope-1",
                "Title", "", false);
        assertTrue(records(context, "scope-1").isEmpty());

        UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX, 3.0f, "scope-1",
                "main", null, true);
        List<JSONObject> stored = records(context, "scope-1");
        assertEquals(2, stored.size());
        JSONObject first = stored.get(0);
        assertEquals(UserLog.USER_ACTION_BROWSE_WEB, first.getInt("Action"));
        assertEquals(2.5, first.getDouble("Value"), 0);
        assertEquals("Title", first.getString("Context"));
        assertEquals("TV-A", first.getString("Device"));
        assertEquals("uuid-1", first.getString("Uuid"));
        assertEquals("2.0.1.1", first.getString("Ver"));
        assertTrue(first.getLong("Time") > 0);
        assertEquals(UserLog.USER_ACTION_EXIT_SELDANIX, stored.get(1).getInt("Action"));
        assertEquals("", stored.get(1).getString("Details"));
    }
}
