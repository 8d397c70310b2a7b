package com.sina.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest extends PushTestBase {

    @Test
    public void startsAuthenticatesLogsInAndReachesTheDataState() throws Exception {
        startService();
        await("data state", 10000, this::connected);
        assertEquals(1, push.logins);
        assertNotNull("first heartbeat", push.await(16, 5000));
    }
}
