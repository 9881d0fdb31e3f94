package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mirira.happysongs.ui.HomeActivity;
import com.mirira.happysongs.ui.LancherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

public class SmokeTest extends AppHost {
    @Test
    public void launches() throws Exception {
        LancherActivity l = Robolectric.buildActivity(LancherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(l).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.shop_recycler)).getAdapter().getItemCount() > 0);
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.my_recycler)).getAdapter().getItemCount() > 0);
        System.out.println("shop " + ((RecyclerView) home.findViewById(R.id.shop_recycler)).getAdapter().getItemCount());
        System.out.println("my " + ((RecyclerView) home.findViewById(R.id.my_recycler)).getAdapter().getItemCount());
    }
}
