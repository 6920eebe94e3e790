package com.quaravia.xiuxiu.splashActivity;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void launchGoesFromSplashToHomeWithServerParams() {
        AppHost host = AppHost.start();
        assertTrue(host.top() instanceof OutActivity);
        assertEquals("1", common.paramMap.get("privacyPolicyVer"));
    }
}
