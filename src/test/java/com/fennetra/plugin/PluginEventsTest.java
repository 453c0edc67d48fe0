package com.fennetra.plugin;

import android.app.Application;

import com.albedor.sdk.FenneTra;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.wbtech.ums.UmsAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** Events the game's scripts send through the plugins and the SDK's statistics. */
@RunWith(RobolectricTestRunner.class)
public class PluginEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void levelIsTrackedAsALevelEvent() {
        PluginAppsFlyer.getInstance().log_level(app, "3");
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().events;
        AppsFlyerLib.Event last = events.get(events.size() - 1);
        assertEquals(AFInAppEventType.LEVEL_ACHIEVED, last.name);
        assertEquals(3, last.values.get(AFInAppEventParameterName.LEVEL));
    }

    @Test
    public void customEventReachesStatistics() {
        FenneTra.getInstance().customEvent(app, "shop_open", "gems", 5);
        UmsAgent.Event last = UmsAgent.events.get(UmsAgent.events.size() - 1);
        assertEquals("shop_open", last.name);
        assertEquals("gems", last.label);
        assertEquals(Integer.valueOf(5), last.num);
    }
}
