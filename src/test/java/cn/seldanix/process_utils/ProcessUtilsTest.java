package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessUtilsTest {
	private final Application mContext = RuntimeEnvironment.getApplication();

	@Test
	public void md5CheckOfNoStoredFileIsFalse() {
		assertFalse(MD5Util.checkMd5sum(null, "d41d8cd98f00b204e9800998ecf8427e"));
	}

	@Test
	public void assetTextOrNullWhenMissing() {
		assertTrue(DiskIOUtils.getFromAssets(mContext, "private_config.json").contains("browser_cleanup_maxver"));
		assertNull(DiskIOUtils.getFromAssets(mContext, "no_such.cfg"));
	}

	@Test
	public void deviceUuidIsKeptAcrossInstances() {
		String uuid = new DeviceUuidFactory(mContext).getDeviceUuid();
		assertEquals(36, uuid.length());
		assertEquals(uuid, new DeviceUuidFactory(mContext).getDeviceUuid());
	}

	@Test
	public void evalParamsFitInASingleQuotedLiteral() {
		assertEquals("{\"a\":\"it\\'s \\\\\\\\ \\n\\r\"}",
				JSONUtil.encodeEvalFuncParams("{\"a\":\"it's \\\\ \n\r\"}"));
	}

	@Test
	public void installNormalOpensTheSystemInstaller() throws Exception {
		File apk = new File(mContext.getCacheDir(), "update.apk");
		assertTrue(apk.createNewFile());
		assertTrue(PackageUtils.installNormal(mContext, apk.getPath()));
		Intent intent = shadowOf(mContext).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getPath(), intent.getData().getPath());
	}

	@Test
	public void unloadRecyclesUnlessToldNotTo() {
		ImageResourceManager.initial(mContext, new Handler(Looper.getMainLooper()));
		ImageResourceManager manager = ImageResourceManager.getInstance();
		FrameLayout frame = new FrameLayout(mContext);
		Bitmap shared = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

		manager.loadImageFromBitmap(frame, shared);
		manager.unloadImageWithoutRecycle(frame);
		assertEquals(0, frame.getChildCount());
		assertFalse(shared.isRecycled());

		manager.loadImageFromBitmap(frame, own);
		manager.unloadImage(frame);
		assertEquals(0, frame.getChildCount());
		assertTrue(own.isRecycled());

		manager.loadAnimationImage(frame, android.R.drawable.stat_sys_download, true);
		assertTrue(((ImageView) frame.getChildAt(0)).getDrawable() instanceof AnimationDrawable);
		manager.unloadAnimationImage(frame);
		assertEquals(0, frame.getChildCount());
	}
}
