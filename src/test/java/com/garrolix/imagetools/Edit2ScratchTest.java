package com.garrolix.imagetools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.alibaba.fastjson.JSON;
import com.garrolix.imagetools.activity.PCCropActivity;
import com.garrolix.imagetools.activity.PCMainActivity;
import com.garrolix.imagetools.activity.PCWelcomeActivity;

import net.renrofen.WelcomePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class Edit2ScratchTest {
    @Test
    public void launcher() throws Exception {
        PCApp app = (PCApp) RuntimeEnvironment.getApplication();
        ApiServer api = TestHost.pointApp(app);
        PCWelcomeActivity w = Robolectric.buildActivity(PCWelcomeActivity.class).create().get();
        System.out.println("EDIT2 dialog after create=" + ShadowDialog.getLatestDialog());
        new WelcomePresenter(app, w).loadConfig(1);
        Intent[] next = new Intent[1];
        boolean ok = TestHost.waitFor(() -> (next[0] = shadowOf(w).getNextStartedActivity()) != null, 15000);
        System.out.println("EDIT2 ok=" + ok + " next=" + next[0] + " user=" + app.isUserMissing() + " cfg=" + app.getRemoteConfig() + " kefu=" + app.isKefuEnabled());
        PCMainActivity main = Robolectric.buildActivity(PCMainActivity.class, next[0]).setup().get();
        GridView grid = main.findViewById(R.id.gridView);
        ListAdapter a = grid.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object e = a.getItem(i);
            System.out.println("EDIT2 tile " + i + " " + JSON.toJSONString(e));
        }
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        File f = new File(app.getFilesDir(), "p.jpg");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        grid.performItemClick(grid.getChildAt(0), 2, 2);
        TestHost.waitFor(() -> false, 500);
        Intent pick = shadowOf(main).getNextStartedActivity();
        System.out.println("EDIT2 pick=" + pick + " extras=" + (pick == null ? null : pick.getExtras()) + " toast=" + ShadowToast.getTextOfLatestToast());
    }
}
