package cn.seldanix.base;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetSpeedTest {
    private static float fastest(List<Float> speeds) {
        float fastest = 0;
        for (float speed : speeds) {
            fastest = Math.max(fastest, speed);
        }
        return fastest;
    }

    @Test
    public void everyRegisteredListenerGetsTheSpeedInKilobytes() throws Exception {
        final List<Float> first = new CopyOnWriteArrayList<Float>();
        final List<Float> second = new CopyOnWriteArrayList<Float>();
        final List<Float> removed = new CopyOnWriteArrayList<Float>();
        NetSpeed.OnNetSpeedRefreshListener gone = removed::add;
        ShadowTrafficStats.setTotalRxBytes(0);
        NetSpeed net_speed = NetSpeed.getInstance();
        net_speed.setOnNetSpeedRefreshListener(first::add);
        net_speed.setOnNetSpeedRefreshListener(second::add);
        net_speed.setOnNetSpeedRefreshListener(gone);
        net_speed.removeOnNetSpeedRefreshListener(gone);

        // 4 MB arrive between two one-second ticks: about 4096 KB/s in one report.
        Thread.sleep(1100);
        ShadowTrafficStats.setTotalRxBytes(4 * 1024 * 1024);
        Thread.sleep(2200);
        assertTrue(first.toString(), fastest(first) > 1300 && fastest(first) < 4200);
        assertTrue(second.toString(), fastest(second) > 1300);
        assertTrue(removed.isEmpty());
    }
}
