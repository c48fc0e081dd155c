package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurrentAppVersionTest {
	@Test
	public void versionNameCarriesTheManifestMarketCode() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(1, CurrentAppVersion.getMarketCode(context));
		assertEquals("2.0.1.1", CurrentAppVersion.getVerName(context));
		assertEquals(1, CurrentAppVersion.getNumberFromVerName(context));
		assertEquals("2.0.1", CurrentAppVersion.getDisplayVerName(context));
	}
}
