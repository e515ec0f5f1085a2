/*
 * Checks that an intent naming the app's package plus ".wxapi.WXEntryActivity" resolves through
 * the manifest to WXEntryActivity, so the class is registered under that exact name, and that the
 * entry is exported, which lets another app start it by class name.
 */
package cn.taltalin.ai.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatStartsTheExportedCallbackByClassName() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(context.getPackageName(),
                context.getPackageName() + ".wxapi.WXEntryActivity");

        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WXEntryActivity.class.getName(), info.activityInfo.name);
        assertTrue(info.activityInfo.exported);
        // setup() drives the activity through create, start and resume, so an exception in any of
        // those steps fails the test.
        assertEquals(WXEntryActivity.class, Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().getClass());
    }
}
