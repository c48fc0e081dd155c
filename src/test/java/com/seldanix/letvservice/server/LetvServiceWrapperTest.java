package com.seldanix.letvservice.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LetvServiceWrapperTest {
	@Test
	public void bindReturnsTheLetvBinder() {
		LetvServiceWrapper service = Robolectric.buildService(LetvServiceWrapper.class).create().get();
		IBinder binder = service.onBind(new Intent());
		assertNotNull(binder);
		assertEquals("com.seldanix.letvserviceproxy.LetvServiceProxy", binder.getClass().getName());
	}
}
