package com.quadator.kneura;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void launcherOpensSplashThenMainScreen() throws Exception {
        harness = new AppHarness();
        AirFlyMainActivity main = harness.launch();
        assertNotNull(main.findViewById(R.id.device_list));
        assertFalse(main.isFinishing());
    }
}
