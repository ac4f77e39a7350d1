/*
 * Checks that the manifest exports WXPayEntryActivity, and that the activity finishes as soon as
 * it is created, with RESULT_CANCELED as its result.
 */
package net.garlenix.www.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @Test
    public void theExportedPayEntryAnswersUnpaid() throws Exception {
        ComponentName name = new ComponentName("net.garlenix.www", "net.garlenix.www.wxapi.WXPayEntryActivity");
        // getActivityInfo throws NameNotFoundException for an activity the manifest does not
        // declare, so that case fails here too.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
        // setup runs create, start and resume, so the activity has already decided to finish by
        // now.
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
