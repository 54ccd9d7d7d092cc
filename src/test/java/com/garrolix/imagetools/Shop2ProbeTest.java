package com.garrolix.imagetools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;

import com.garrolix.imagetools.activity.PCWelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.renrofen.WelcomePresenter;

@RunWith(RobolectricTestRunner.class)
public class Shop2ProbeTest {
    @Test
    public void launcher() throws Exception {
        PCApp app = (PCApp) RuntimeEnvironment.getApplication();
        TestHost.pointApp(app);
        long t0 = System.currentTimeMillis();
        PCWelcomeActivity w = Robolectric.buildActivity(PCWelcomeActivity.class).setup().get();
        boolean d = TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        System.out.println("PROBE dialog=" + d + " t=" + (System.currentTimeMillis() - t0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(com.garrolix.libs.android.plugins.R.id.accb_agree)).setChecked(true);
        dialog.findViewById(com.garrolix.libs.android.plugins.R.id.tv_agree).performClick();
        boolean f = TestHost.waitFor(w::isFinishing, 10000);
        System.out.println("PROBE finishing=" + f + " t=" + (System.currentTimeMillis() - t0) + " latest=" + ShadowDialog.getLatestDialog());
        new WelcomePresenter(app, w).loadConfig(app.getChannelId());
        boolean u = TestHost.waitFor(() -> app.getUser() != null, 10000);
        System.out.println("PROBE user=" + u + " t=" + (System.currentTimeMillis() - t0) + " cfg=" + app.getRemoteConfig() + " ch=" + pay.PaymentManager.getInstance().getChannelNames());
    }
}
